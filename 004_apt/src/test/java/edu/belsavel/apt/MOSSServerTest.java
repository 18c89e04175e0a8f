package edu.belsavel.apt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The MOSS service through its client against the started server, which runs stubs/moss/run_percy.
 */
public class MOSSServerTest {

    /** A circular orbit of 2 au in the ecliptic, at its node at the epoch, for a year. */
    private static final String CIRCLE = "# test orbit\nTARGET = Circle\nEPOCH = 2451545\nA = 2\nEC = 0\nIN = 0\n"
            + "OM = 0\nW = 0\nMA = 0\nSTART = 2451545\nSTOP = 2451905\nSTEP = 30\n";

    @BeforeClass
    public static void startServer() throws Exception {
        ServerProcess.ensureServer();
    }

    @Test
    public void runMOSSReturnsTheProductsOfTheInput() {
        char[][] lProducts = APTServers.moss(false).runMOSS("circle.prc", CIRCLE.toCharArray());
        assertEquals(3, lProducts.length);
        // In the order the service reads them: the position history, the windows, the ephemeris.
        assertTrue(new String(lProducts[0]).startsWith("# Circle heliocentric ecliptic position"));
        assertTrue(new String(lProducts[1]).startsWith("# Circle windows"));
        assertTrue(new String(lProducts[2]).startsWith("# Circle geocentric equatorial position"));
    }

    @Test
    public void badInputAndEscapingNamesFail() throws Exception {
        String lLog = "server-" + ServerProcess.PORT + ".log";
        try {
            assertNull(APTServers.moss(false).runMOSS("bad.prc", "A = two\n".toCharArray()));
            assertTrue(ServerProcess.log(lLog).contains("<output>: error: line 1: A is not a number: two"));
            assertTrue(ServerProcess.log(lLog).contains("Error: MOSS exit code 1"));
            APTServers.setOnLine(true);

            assertNull(APTServers.moss(false).runMOSS("../escape.prc", CIRCLE.toCharArray()));
            assertTrue(ServerProcess.log(lLog).contains("Error: Invalid file name: ../escape.prc."));
            assertEquals(0, new File("stubs/moss").list((d, n) -> n.startsWith("escape")).length);
        } finally {
            APTServers.setOnLine(true);
        }
    }
}
