/*
 * Checks the JWST status and parallel-slot clients against the running server and its program
 * database. It then tries three other ways of reaching a server: in-process through
 * setLocalServer, through client properties that name another database, and through a fresh class
 * loader that initializes the client classes without timeout properties. Tests that change system
 * properties clone them first and put the clone back in finally. The closing test subclasses
 * StatusServerImpl so that each connection it obtains is wrapped by HstStatusTest.recording, then
 * checks every recorded statement is closed.
 */
package edu.belsavel.apt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.belsavel.apt.jwst.StatusClient;
import edu.belsavel.apt.jwst.StatusServer;
import edu.belsavel.apt.jwst.StatusServer.JwstVisitStatus;
import edu.belsavel.apt.jwst.StatusServerImpl;
import edu.belsavel.utilities.SystemProperties;

import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

import org.h2.tools.RunScript;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The JWST status and pure-parallel slot services through their clients against the started
 * server and the PPS stand-in (stubs/db/pps.sql); the same served in-process, and by the server
 * instance of a client's own properties.
 */
public class JwstStatusTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ServerProcess.ensureServer();
    }

    @Test
    public void visitStatusesAndStructures() {
        StatusClient lClient = APTServers.jwstStatus(false);
        // The program has 8 visits, one more than the structure lookup below returns, because that
        // lookup omits a visit without pointings.
        assertEquals(8, lClient.lookupVisitStatuses(1234).size());
        assertEquals(JwstVisitStatus.FLIGHT_READY, lClient.lookupVisitStatus(1234, "01234002001"));
        // An id unknown to the database still gets an entry, UNKNOWN, rather than being dropped.
        // The TreeMap sorts by id so the string is stable.
        assertEquals("{01234001002=COMPLETED, 01234009001=UNKNOWN}", new TreeMap<>(lClient.lookupVisitStatuses(1234,
                new ArrayList<>(List.of("01234001002", "01234009001")))).toString());
        // Pointings are the science exposures of the first visit file; a visit without any is left out.
        Map<String, StatusServer.JwstVisitStatusAndStructure> lStructures = lClient.lookupVisitStatusAndStructures(1234);
        assertEquals(7, lStructures.size());
        assertEquals(JwstVisitStatus.SCHEDULED, lStructures.get("01234001001").getStatus());
        // The first visit's first visit file holds three science exposures.
        assertEquals(Integer.valueOf(3), lStructures.get("01234001001").getNumberOfPointings());
        assertFalse(lStructures.containsKey("01234004001"));
    }

    @Test
    public void programTrackLinksPermissionsAndOverheads() throws Exception {
        StatusClient lClient = APTServers.jwstStatus(false);
        assertEquals(3, lClient.lookupCycleNumber(1234));
        assertEquals(7, lClient.lookupBelsaVelEditNumber(1234));
        StatusServer.JwstProgramTrack lTrack = lClient.lookupProgramTrack(1234);
        // Only approved repeats count.
        assertEquals("3 7 25.5 1.5 10.0 2.5", lTrack.CycleNumber + " " + lTrack.EditNumber + " " + lTrack.ExternalAllocation
                + " " + lTrack.InternalAllocation + " " + lTrack.ParallelAllocation + " " + lTrack.RepeatAllocation);
        // An unknown program gives null, not a track of zeros.
        assertNull(lClient.lookupProgramTrack(9999));
        assertEquals(List.of("L1", "L2"), lClient.lookupLinkIds(1234));
        List<StatusClient.JwstDbLimitedAccessParameter> lPermissions = lClient.lookupLimitedAccessPermissions(1234);
        assertEquals(2, lPermissions.size());
        // Each permission is printed as entity, parameter and value; the first one applies at
        // program level.
        assertEquals("program exclusive_access_period 12", lPermissions.get(0).entity + " " + lPermissions.get(0).parameter + " " + lPermissions.get(0).value);
        Map<String, StatusServer.JwstVisitOverheads> lOverheads = lClient.lookupOverheadsForVisits(new ArrayList<>(List.of("01234002001", "01234009001")));
        StatusServer.JwstVisitOverheads lVisit = lOverheads.get("01234002001");
        // The scheduling duration here is science plus overhead plus slew: 5000+1200+700=6900.
        assertEquals("5000 1200 700 6900 7200 400 60", lVisit.ScienceDuration + " " + lVisit.OverheadDuration + " " + lVisit.SlewDuration + " "
                + lVisit.SchedulingDuration + " " + lVisit.ChargedDuration + " " + lVisit.InitialOverheadDuration + " " + lVisit.RealtimeHandoffDuration);
        // A visit without overhead data is absent from the map, so get returns null.
        assertNull(lOverheads.get("01234009001"));
        assertEquals("{01234002001=42.5, 01234003001=130.25}", new TreeMap<>(lClient.lookupMsaSelectedAngles(1234)).toString());
    }

    @Test
    public void gtoTimeSourcesAndCoordinatorFromProper() {
        StatusClient lClient = APTServers.jwstStatus(false);
        // Benefactor 0 is the investigator's own time.
        TreeSet<String> lSources = new TreeSet<>();
        // The TreeSet sorts the "id name" strings so the reply's order does not matter. The source
        // 1003 is the investigator's own time.
        lClient.lookupGtoAuthorized(1003).forEach(s -> lSources.add(s.UniqueID + " " + s.Name));
        assertEquals("[1001 Dr. Maria Alvarez, 1003 Dr. Emily Chen]", lSources.toString());
        assertEquals("okafor-pc@lakeside.example", lClient.lookupPCAddress(1234));
        // A program without a coordinator gives null.
        assertNull(lClient.lookupPCAddress(2345));
    }

    @Test
    public void pureParallelSlotAssignments() {
        // Only visits with an assignment appear, each mapped to its integer value. The TreeMap
        // makes the order stable.
        assertEquals("{01234003001=4321, 01234005001=4400}", new TreeMap<>(APTServers.jwstParallel(false).findPureParallelSlotAssignments()).toString());
    }

    @Test
    public void servedInProcess() {
        // The clone is put back in finally, which undoes whatever loading the server properties
        // added to the system properties.
        Properties lSystem = (Properties) System.getProperties().clone();
        SystemProperties.loadSystemProperties("/APTServer.properties");
        // In-process serving is switched off again before the properties are restored, so later
        // tests go back to the remote server.
        APTServers.setLocalServer(true);
        try {
            assertEquals(7, APTServers.jwstStatus(false).lookupBelsaVelEditNumber(1234));
        } finally {
            APTServers.setLocalServer(false);
            System.setProperties(lSystem);
        }
    }

    @Test
    public void clientPropertiesChooseTheDatabase() throws Exception {
        // A copy of the PPS database, under another name, where program 1234 is of cycle 4.
        Properties lServer = new Properties();
        try (InputStream lStream = getClass().getResourceAsStream("/APTServer.properties")) {
            lServer.load(lStream);
        }
        // Filling the {server} and {database} placeholders of the configured URL puts the copy on
        // the same database server under the name pps_copy.
        String lUrl = lServer.getProperty("apt.db.url").replace("{server}", lServer.getProperty("apt.db.pps.server")).replace("{database}", "pps_copy");
        // Running the same script builds a full copy. The update then changes the cycle of program
        // 1234 in the copy only.
        try (Connection lConnection = DriverManager.getConnection(lUrl, "sa", ""); FileReader lScript = new FileReader("stubs/db/pps.sql")) {
            RunScript.execute(lConnection, lScript);
            lConnection.createStatement().executeUpdate("update program_track set observing_cycle = 4 where program = 1234");
        }
        Properties lProps = new Properties();
        // The client built from these properties reads cycle 4 from the copy, while the default
        // client below still reads 3 from the original.
        lProps.setProperty("apt.db.pps", "pps_copy");
        assertEquals(4, APTServers.jwstStatus(lProps, false).lookupProgramTrack(1234).CycleNumber);
        assertEquals(3, APTServers.jwstStatus(false).lookupProgramTrack(1234).CycleNumber);
    }

    @Test
    public void clientsLoadWithoutTimeoutSettings() throws Exception {
        Properties lSystem = (Properties) System.getProperties().clone();
        // Both timeout keys are removed so the client classes must initialize without them.
        List.of("apt.status.timeout", "apt.status.visit.timeout").forEach(System::clearProperty);
        List<URL> lPath = new ArrayList<>();
        // The surefire class path is used when present, with java.class.path as the fallback.
        for (String lEntry : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator)) {
            lPath.add(new File(lEntry).toURI().toURL());
        }
        // A loader of its own, so that the class initializes here whatever ran before.
        try (URLClassLoader lLoader = new URLClassLoader(lPath.toArray(new URL[0]), null)) {
            // A null parent means the classes are defined afresh from the listed URLs. Passing
            // true runs their static initializers, so a failing initializer surfaces here as an
            // ExceptionInInitializerError.
            Class.forName(StatusClient.class.getName(), true, lLoader);
            Class.forName(edu.belsavel.apt.hst.StatusClient.class.getName(), true, lLoader);
        } finally {
            // Restores the cleared timeout keys and anything the initializers set.
            System.setProperties(lSystem);
        }
    }

    @Test
    public void lookupsCloseTheirStatements() throws Exception {
        Properties lServer = new Properties();
        try (InputStream lStream = getClass().getResourceAsStream("/APTServer.properties")) {
            lServer.load(lStream);
        }
        List<Statement> lStatements = new ArrayList<>();
        // Overriding getDBConnection wraps every connection the server obtains, wherever the
        // lookup asks for one.
        StatusServerImpl lStatus = new StatusServerImpl(lServer) {
            @Override
            protected Connection getDBConnection() {
                return HstStatusTest.recording(super.getDBConnection(), lStatements);
            }
        };
        assertEquals(3, lStatus.lookupProgramTrack(1234).CycleNumber);
        // One program-track lookup must create exactly two statements, and each one must be
        // closed.
        assertEquals(2, lStatements.size());
        for (Statement lStatement : lStatements) {
            assertTrue(lStatement.isClosed());
        }
    }
}
