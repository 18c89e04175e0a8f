/*
 * Checks the HST opportunity and status clients against the running server and the records in its
 * databases. It also checks, in-process, that each JDBC statement a lookup creates ends up closed.
 * Results are flattened into joined strings or lists before comparison, so one assertion covers
 * several fields. The recording helper wraps a Connection in a dynamic proxy that forwards every
 * call and collects any Statement returned. The statement-closing test inspects that collection
 * after driving each lookup.
 */
package edu.belsavel.apt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.belsavel.apt.hst.OpportunityClient;
import edu.belsavel.apt.hst.OpportunityServer;
import edu.belsavel.apt.hst.OpportunityServerImpl;
import edu.belsavel.apt.hst.StatusClient;
import edu.belsavel.apt.hst.StatusServerImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The HST parallel-opportunity and status services through their clients against the started
 * server and the ASSIST and PMDB stand-ins (stubs/db/assist.sql, pmdb.sql).
 */
public class HstStatusTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ServerProcess.ensureServer();
    }

    /**
     * Keeps the collection's iteration order, so the list assertions below also check the order in
     * which opportunities come back.
     */
    private static List<String> ids(Collection<Map<String, String>> iOpportunities) {
        List<String> lIds = new ArrayList<>();
        iOpportunities.forEach(o -> lIds.add(o.get(OpportunityServer.ID)));
        return lIds;
    }

    @Test
    public void opportunitiesOfTheBaselineOrAGivenParSet() {
        OpportunityClient lClient = APTServers.opportunity(false);
        Collection<Map<String, String>> lCycle31 = lClient.findOpportunities(31);
        assertEquals(1, lCycle31.size());
        Map<String, String> lOpp = lCycle31.iterator().next();
        // Joining with "|" fixes the id, description, coordinates and visibility pad in a single
        // comparison.
        assertEquals("OPP-A|NGC 1234 outskirts|10.5|-20.25|0", String.join("|", lOpp.get(OpportunityServer.ID),
                lOpp.get(OpportunityServer.DESCRIPTION), lOpp.get(OpportunityServer.RA), lOpp.get(OpportunityServer.DEC),
                lOpp.get(OpportunityServer.VISIBILITY_PAD)));
        // Orbit 2 is not available: 0 visibility and no readouts.
        assertEquals("40:0:35", lOpp.get(OpportunityServer.VISIBILITIES));
        // Readouts are grouped per orbit with ":" and the ranges within an orbit with ";", so the
        // empty middle group lines up with the 0 visibility of orbit 2.
        assertEquals("100-200;300-400::50-60", lOpp.get(OpportunityServer.READOUTS));
        // Passing null instead of a cycle widens the result to two opportunities.
        assertEquals(List.of("OPP-A", "OPP-B"), ids(lClient.findOpportunities(null)));
        // Setting apt.par_set_id changes the answer for cycle 31 from one opportunity to two. The
        // finally block clears it so that later tests see the baseline again.
        System.setProperty("apt.par_set_id", "1");
        try {
            assertEquals(List.of("OPP-A", "OPP-E"), ids(lClient.findOpportunities(31)));
        } finally {
            System.clearProperty("apt.par_set_id");
        }
    }

    @Test
    public void assignedOpportunityWithTheMatchedOrbits() {
        Map<String, String> lOpp = APTServers.opportunity(false).getAssignedOpportunity("IBX101010");
        assertEquals("OPP-D 45:20 10-20:5-15", String.join(" ", lOpp.get(OpportunityServer.ID),
                lOpp.get(OpportunityServer.VISIBILITIES), lOpp.get(OpportunityServer.READOUTS)));
        // An unknown dataset name gives an empty map, not null.
        assertTrue(APTServers.opportunity(false).getAssignedOpportunity("IBX999999").isEmpty());
    }

    @Test
    public void statusOfEachVisitOfAProposal() {
        String[] lResult = APTServers.hstStatus(false).lookupAllSuStatusForProp(15000, 13);
        Map<String, String> lStatus = new TreeMap<>();
        // The array is flat, with three entries per visit: visit number, status and message.
        // Stepping by 3 keeps the number and status, and the TreeMap sorts by visit number so the
        // string is stable.
        for (int i = 0; i < lResult.length; i += 3) {
            lStatus.put(lResult[i], lResult[i + 1]);
        }
        assertEquals("{01=EXECUTION_IMMINENT, 02=BASELINED, 03=RESERVED, 04=ABOUT_TO_SCHEDULE, 05=FLIGHT_READY, "
                + "06=EXECUTED, 07=EXECUTED, 08=WITHDRAWN, 09=IN_PREPARATION, 10=IN_PREPARATION, 11=ERROR, 12=UNKNOWN, 13=ERROR}",
                lStatus.toString());
        // Each visit in ERROR keeps its own message.
        assertTrue(String.join(" ", lResult).contains("11 ERROR Tried to get Su-Status for Su_ID: 1500011 but got unrecognized Status: ON HOLD"));
        assertTrue(String.join(" ", lResult).contains("13 ERROR java.text.ParseException: Unparseable date: \"next week\""));
    }

    @Test
    public void statusTimeRollAndUsageOfVisits() {
        // Each row holds, in order, a status word, a start time, a roll and a usage class, one row
        // per requested id in request order. The ids "4" (no leading zero) and "123" come back as
        // all-null rows, so ids are matched as given and not padded.
        String[][] lStatus = APTServers.hstStatus(false).lookupMultipleStatus(15000, new String[]{"01", "02", "4", "06", "10", "123"});
        // Scheduling visits about to execute or on the flight calendar read as scheduled; a start
        // time of 0 is no time; the roll is only given past status 2.
        assertEquals("scheduled", lStatus[0][0]);
        assertEquals("123.5", lStatus[0][2]);
        assertEquals("scheduled", lStatus[1][0]);
        assertNull(lStatus[1][2]);
        assertArrayEquals(new String[]{null, null, null, null}, lStatus[2]);
        assertArrayEquals(new String[]{"completed", "1400000000", "45.25", "SPECIAL"}, lStatus[3]);
        assertArrayEquals(new String[]{"implementation", null, null, "CALIBRATION"}, lStatus[4]);
        assertArrayEquals(new String[]{null, null, null, null}, lStatus[5]);
    }

    @Test
    public void cycleEditAllocationSizeAndCoordinator() {
        StatusClient lClient = APTServers.hstStatus(false);
        assertEquals(Integer.valueOf(31), lClient.lookupCycleNumberFromDB(15000));
        assertEquals(Integer.valueOf(4), lClient.lookupBelsaVelEditNumberFromDB(15000));
        assertNull(lClient.lookupCycleNumberFromDB(15002));
        // A proposal missing from the database reads as null for the cycle but as -1 for the edit
        // number.
        assertEquals(Integer.valueOf(-1), lClient.lookupBelsaVelEditNumberFromDB(15002));
        // Estimated less charged orbits; without charges, repeat plus calibration orbits.
        assertArrayEquals(new int[]{20, 2, 5, 13}, lClient.lookupTACAllocation(15000));
        // In both rows the first element equals the sum of the other three: 2+5+13=20 and 0+1+5=6.
        assertArrayEquals(new int[]{6, 0, 1, 5}, lClient.lookupTACAllocation(15001));
        // An unknown proposal gives null rather than an array of zeros.
        assertNull(lClient.lookupTACAllocation(99999));
        // 15000 and 15001 descend from 14000 of the cycle before.
        assertEquals(22, lClient.getOrbitsForProposalAndThisCycleRelatives(15000));
        assertEquals(5, lClient.getOrbitsForProposalAndThisCycleRelatives(14000));
        // Only the Nora Quinn who is a program coordinator.
        assertEquals("quinn-pc@lakeside.example", lClient.lookupPCAddress(15000));
        // A proposal without a coordinator gives null.
        assertNull(lClient.lookupPCAddress(15002));
    }

    /** A connection that adds each statement made on it to iStatements. */
    static Connection recording(Connection iConnection, List<Statement> iStatements) {
        // The handler forwards every call, close included, to the real connection by reflection
        // and only inspects return values. Any method returning a Statement, including prepared
        // and callable ones, is therefore recorded.
        return (Connection) Proxy.newProxyInstance(HstStatusTest.class.getClassLoader(), new Class<?>[]{Connection.class}, (p, m, a) -> {
            Object lResult = m.invoke(iConnection, a);
            if (lResult instanceof Statement) {
                iStatements.add((Statement) lResult);
            }
            return lResult;
        });
    }

    /** In process, on connections that record the statements made on them. */
    @Test
    public void lookupsCloseTheirStatements() throws Exception {
        Properties lProps = new Properties();
        lProps.load(HstStatusTest.class.getResourceAsStream("/APTServer.properties"));
        List<Statement> lStatements = new ArrayList<>();
        // The double-brace subclass runs its initializer after the superclass constructor, so it
        // can reach the connection fields. The lookup with no ids runs before the fields are read
        // and wrapped, so they must hold connections by then, and its own statements go
        // unrecorded.
        StatusServerImpl lStatus = new StatusServerImpl(lProps) {{
            lookupMultipleStatus(15000, new String[0]);
            fAssistConnection = recording(fAssistConnection, lStatements);
            fSogsConnection = recording(fSogsConnection, lStatements);
        }};
        lStatus.lookupAllSuStatusForProp(15000);
        lStatus.lookupMultipleStatus(15000, new String[]{"01"});
        lStatus.lookupPCAddress(15000);
        OpportunityServerImpl lOpp = new OpportunityServerImpl(lProps);
        // This call runs on the unwrapped connection; only the assigned-opportunity lookup after
        // the swap is recorded.
        lOpp.findOpportunities(31, null);
        // fConnection is private, so it is read and replaced through reflection after
        // setAccessible.
        Field lConnection = OpportunityServerImpl.class.getDeclaredField("fConnection");
        lConnection.setAccessible(true);
        lConnection.set(lOpp, recording((Connection) lConnection.get(lOpp), lStatements));
        lOpp.getAssignedOpportunity("IBX101010", null);
        // Statement.isClosed stays callable after close, so each recorded statement can be checked
        // once its lookup has finished.
        for (Statement lStatement : lStatements) {
            assertTrue(lStatement.isClosed());
        }
    }
}
