/*
 * Runs proposal-ID and submission-counter calls against the shared APT server process and an H2
 * database that this JVM serves over TCP on a free port. startServers starts the server, makes a
 * temporary base directory, picks a port, starts H2 and loads stubs/db/aptdb.sql into it; stopDb
 * stops H2 after all tests. sDb is shared state: one test stops and restarts H2 mid-run and must
 * leave it running for the others. startDb can run again because the port and directory stay in
 * static fields.
 */
package edu.belsavel.apt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.belsavel.apt.APTServers.Mission;
import edu.belsavel.apt.APTServers.Phase;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Properties;
import java.util.Random;

import org.h2.tools.RunScript;
import org.h2.tools.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Proposal IDs and submission counters from the APTDB database, through the clients of APTServers
 * and the started server; and the database going away, on an APTDB stand-in of this test's own.
 */
public class ProposalIDTest {

    /**
     * Sender address passed with every getNextProposalID call; the tests check only the IDs
     * returned.
     */
    private static final String EMAIL = "pi@mail.example";

    /**
     * Base directory of H2's database files; keeping it lets a later startDb reopen the same data.
     */
    private static File sDir;
    /**
     * Port the OS picked for a ServerSocket on port 0; the socket is closed again so H2 can bind
     * the port.
     */
    private static int sDbPort;
    /**
     * Running H2 TCP server, replaced on each startDb call.
     */
    private static Server sDb;

    @BeforeClass
    public static void startServers() throws Exception {
        // The APT server process is started at most once per JVM (ensureServer checks its static
        // field), so other test classes reuse it.
        ServerProcess.ensureServer();
        sDir = Files.createTempDirectory("aptdb").toFile();
        // Try-with-resources closes the probe socket before H2 starts, which frees the port.
        try (ServerSocket lSocket = new ServerSocket(0)) {
            sDbPort = lSocket.getLocalPort();
        }
        // H2 must be listening before RunScript connects through dbUrl; -ifNotExists in startDb
        // lets that remote connection create the aptdb database.
        startDb();
        // Runs the script as user sa with an empty password; the final false makes it stop at the
        // first failing statement.
        RunScript.execute(dbUrl(), "sa", "", "stubs/db/aptdb.sql", StandardCharsets.UTF_8, false);
    }

    @AfterClass
    public static void stopDb() {
        // Only H2 is stopped here; the APT server process is ended by the shutdown hook that
        // ensureServer registers.
        sDb.stop();
    }

    private static void startDb() throws Exception {
        // Binds H2 to sDbPort and stores its files under sDir.
        sDb = Server.createTcpServer("-tcpPort", String.valueOf(sDbPort), "-baseDir", sDir.getPath(), "-ifNotExists").start();
    }

    private static String dbUrl() {
        // MODE=MSSQLServer makes H2 accept SQL Server syntax; the name aptdb is the database the
        // script fills.
        return "jdbc:h2:tcp://127.0.0.1:" + sDbPort + "/aptdb;MODE=MSSQLServer";
    }

    @Test
    public void idsComeInTurnFromFourIndependentCounters() {
        // Four clients, one for each pair of mission and second argument; the test expects each to
        // have a counter of its own.
        APTIDClient[] lClients = {APTServers.id(Mission.HST, false, false), APTServers.id(Mission.HST, true, false),
            APTServers.id(Mission.JWST, false, false), APTServers.id(Mission.JWST, true, false)};
        // Saves the current IDs so the finally block can put the shared database back as it was.
        int[] lWas = new int[lClients.length];
        for (int i = 0; i < lClients.length; i++) {
            lWas[i] = lClients[i].getCurrentProposalID();
        }
        try {
            for (int i = 0; i < lClients.length; i++) {
                // The bases are 80000, 81000, 82000 and 83000, so a counter shared by two clients
                // would show up as a wrong value below.
                lClients[i].setCurrentProposalID(80000 + 1000 * i);
            }
            for (int i = 0; i < lClients.length; i++) {
                int lBase = 80000 + 1000 * i;
                assertEquals(lBase, lClients[i].getCurrentProposalID());
                // getNextProposalID returns the current value and then advances it: with i = 1 the
                // base is 81000, the two calls return "81000" and "81001", and the current ID
                // becomes 81002.
                assertEquals(String.valueOf(lBase), lClients[i].getNextProposalID(EMAIL, "127.0.0.1"));
                assertEquals(String.valueOf(lBase + 1), lClients[i].getNextProposalID(EMAIL, "127.0.0.1"));
            }
            for (int i = 0; i < lClients.length; i++) {
                // Checked only after all four clients have run, which shows that no client moved
                // another client's counter.
                assertEquals(80000 + 1000 * i + 2, lClients[i].getCurrentProposalID());
            }
        } finally {
            for (int i = 0; i < lClients.length; i++) {
                lClients[i].setCurrentProposalID(lWas[i]);
            }
        }
    }

    @Test
    public void submissionCountersRiseToHigherDefaultsPerMissionPhaseAndMode() {
        // A random ID from 100000 to 899999, so that repeated runs on the same database rarely
        // find counters already stored for it.
        String lId = String.valueOf(100000 + new Random().nextInt(800000));
        APTSubmissionClient lClient = APTServers.submission(Mission.HST, Phase.PHASEI, false, false);
        // Null defaults only read the counters; an ID with nothing stored yields zeros.
        assertArrayEquals(new int[]{0, 0}, lClient.getSubmissionCounters(lId, null));
        // Higher defaults are stored, each counter keeping the higher of the two; lower ones are not.
        assertArrayEquals(new int[]{2, 2}, lClient.getSubmissionCounters(lId, new int[]{2, 2}));
        // Element-wise maximum: stored {2, 2} and defaults {1, 3} give {2, 3}.
        assertArrayEquals(new int[]{2, 3}, lClient.getSubmissionCounters(lId, new int[]{1, 3}));
        assertArrayEquals(new int[]{2, 3}, lClient.getSubmissionCounters(lId, new int[]{1, 1}));
        // HST keeps counters per phase and mode, JWST per mode only: its Phase II raises Phase I's.
        assertArrayEquals(new int[]{0, 0}, APTServers.submission(Mission.HST, Phase.PHASEII, false, false).getSubmissionCounters(lId, null));
        // Stores {4, 5} for JWST Phase II with the third argument true; the next line reads them
        // back through Phase I.
        APTServers.submission(Mission.JWST, Phase.PHASEII, true, false).getSubmissionCounters(lId, new int[]{4, 5});
        assertArrayEquals(new int[]{4, 5}, APTServers.submission(Mission.JWST, Phase.PHASEI, true, false).getSubmissionCounters(lId, null));
        // The same ID with the third argument false reads zeros, so that argument selects a
        // separate set of counters.
        assertArrayEquals(new int[]{0, 0}, APTServers.submission(Mission.JWST, Phase.PHASEI, false, false).getSubmissionCounters(lId, null));
    }

    @Test
    public void idCallFailsWhileTheDatabaseIsDownAndWorksWhenItIsBack() throws Exception {
        // Registry map shared with APTServers; the client added here is removed in the finally
        // block.
        HashMap<AptClient, String> lRegistry = APTServers.getClientRegistry();
        Properties lProps = new Properties();
        lProps.setProperty("apt.db.aptdb.server", "127.0.0.1:" + sDbPort);
        // Anonymous subclass whose getPropertiesForServer returns lProps, which point at this
        // test's H2 port.
        APTIDClient lClient = new APTIDClient(Mission.HST, true) {
            @Override
            protected Properties getPropertiesForServer() {
                return lProps;
            }
        };
        lRegistry.put(lClient, APTServers.hstTestIDServerName);
        try {
            int lNext = lClient.getCurrentProposalID();
            assertEquals(String.valueOf(lNext), lClient.getNextProposalID(EMAIL, "127.0.0.1"));
            // With H2 stopped, the next call returns null, ConnectionManager reports off line, and
            // the server log holds the SQL exception.
            sDb.stop();
            assertNull(lClient.getNextProposalID(EMAIL, "127.0.0.1"));
            assertFalse(ConnectionManager.isOnLine());
            assertTrue(ServerProcess.log("server-" + ServerProcess.PORT + ".log")
                    .contains("ServletException: SQL Exception getting next ID"));
            startDb();
            // The test sets the on-line flag back itself before calling again.
            ConnectionManager.setOnLine(true);
            // The failed call used up no ID: the counter goes on at lNext + 1.
            assertEquals(String.valueOf(lNext + 1), lClient.getNextProposalID(EMAIL, "127.0.0.1"));
        } finally {
            lRegistry.remove(lClient);
            ConnectionManager.setOnLine(true);
            // H2 is still down only if an assertion failed in between; restarting it here keeps it
            // running for later tests.
            if (!sDb.isRunning(false)) {
                startDb();
            }
        }
    }

    @Test
    public void hstIdServerMainRunsAgainstTheStandIn() throws Exception {
        // Runs HstIDServerImpl's main in its own JVM against this H2 and expects exit status 0;
        // the URL keeps its {server} and {database} templates, and the database name and server
        // are given as separate properties.
        assertEquals(0, ServerProcess.run("edu.belsavel.apt.hst.HstIDServerImpl", ServerProcess.PORT, "hst-id-main.log",
                "-Dapt.db.url=jdbc:h2:tcp://{server}/{database};MODE=MSSQLServer", "-Dapt.db.aptdb=aptdb",
                "-Dapt.db.aptdb.server=127.0.0.1:" + sDbPort, "-Dapt.db.aptdb.user=sa"));
        // Keeps only the lines starting with "ID: ": the multiline pattern deletes every other
        // line together with its line break.
        String lIds = ServerProcess.log("hst-id-main.log").replaceAll("(?m)^(?!ID: ).*\\R", "");
        // Skips the four characters of "ID: " and parses up to the first newline.
        int lFirst = Integer.parseInt(lIds.substring(4, lIds.indexOf('\n')));
        // %1$d and %2$d repeat the first and second arguments, so with a first ID of 5 the
        // expected text is ID: 5, 5, 6, 6, 7, each line ended by the platform separator that %n
        // gives.
        assertEquals(String.format("ID: %d%nID: %1$d%nID: %d%nID: %2$d%nID: %d%n", lFirst, lFirst + 1, lFirst + 2), lIds);
        try (Connection lConnection = DriverManager.getConnection(dbUrl(), "sa", "");
             ResultSet lNext = lConnection.createStatement().executeQuery("select next_test_id from hst_proposal_id")) {
            assertTrue(lNext.next());
            assertEquals(9000, lNext.getInt(1));
        }
    }
}
