/*
 * Exercises the Horizons name lookup and the orbital-element query through a client on the shared
 * running server. It then checks that a server object built in this JVM reports an unreachable
 * host as an IOException. The first two tests rely on ensureServer having run. The third overrides
 * the host and port system properties only for its own duration and puts each one back afterwards.
 */
package edu.belsavel.apt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.belsavel.apt.horizons.HorizonsClient;
import edu.belsavel.apt.horizons.HorizonsServerImpl;
import edu.belsavel.apt.horizons.client.HorizonsSpkId;
import edu.belsavel.apt.horizons.client.HorizonsTelnetClient.HorizonsMinorBodyType;
import edu.belsavel.apt.horizons.client.HorizonsTelnetClient.HorizonsOrbitalElements;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Horizons service through its client against the started server and the Horizons stand-in
 * (stubs/horizons, started by stubs/start.sh).
 */
public class HorizonsServerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once before any test of the class, so every test can assume a listening server.
        ServerProcess.ensureServer();
    }

    @Test
    public void lookupGivesTheMatchingBodies() {
        HorizonsClient lClient = APTServers.horizons(false);
        List<HorizonsSpkId> lTempel = lClient.queryHorizonsCgi("Tempel");
        // Each match is rendered as id, name, designation and aliases joined by single spaces, and
        // matches are joined by ";". An empty alias list therefore leaves a trailing space, as in
        // "9P " here.
        assertEquals("1000093 9P/Tempel 1 9P ;1000094 10P/Tempel 2 10P ", lTempel.stream()
                .map(i -> i.getSpkId() + " " + i.getObjectName() + " " + i.getDesignation() + " " + i.getAliases())
                .collect(Collectors.joining(";")));
        List<HorizonsSpkId> lCeres = lClient.queryHorizonsCgi("ceres");
        assertEquals(1, lCeres.size());
        assertEquals("A899 OF, 1943 XB", lCeres.get(0).getAliases());
        // An unknown name gives an empty list rather than null or an exception.
        assertTrue(lClient.queryHorizonsCgi("Nosuchbody").isEmpty());
    }

    @Test
    public void telnetGivesTheElementsOfAnAsteroidOrAComet() {
        Map<HorizonsOrbitalElements, String> lCeres = APTServers.horizons(false).queryHorizonsTelnet("2000001", HorizonsMinorBodyType.ASTEROID);
        // There must be an entry for every constant of HorizonsOrbitalElements, so a new constant
        // in that enum needs a matching value in the reply.
        assertEquals(HorizonsOrbitalElements.values().length, lCeres.size());
        // Values arrive as strings, and the 1e-12 tolerance means the parsed number must match the
        // written one exactly.
        assertEquals(2.7675, Double.parseDouble(lCeres.get(HorizonsOrbitalElements.A)), 1e-12);
        assertEquals(73.42, Double.parseDouble(lCeres.get(HorizonsOrbitalElements.W)), 1e-12);
        // A comet is asked for its closest apparition.
        Map<HorizonsOrbitalElements, String> lTempel = APTServers.horizons(false).queryHorizonsTelnet("9P", HorizonsMinorBodyType.COMET);
        assertEquals(0.5096, Double.parseDouble(lTempel.get(HorizonsOrbitalElements.EC)), 1e-12);
    }

    @Test
    public void horizonsDownIsAConnectionFailure() throws Exception {
        String[] lKeys = {"apt.horizons.host", "apt.horizons.port", "apt.horizons.telnet.port"};
        String[] lWere = new String[lKeys.length];
        int lClosed;
        // Binding port 0 lets the operating system pick a free port; closing it at once leaves a
        // port that nothing is listening on.
        try (ServerSocket lSocket = new ServerSocket(0)) {
            lClosed = lSocket.getLocalPort();
        }
        try {
            for (int i = 0; i < lKeys.length; i++) {
                // Index 0 is the host key and gets the loopback address; both port keys get the
                // closed port. setProperty returns the previous value, which is kept for the
                // finally block.
                lWere[i] = System.setProperty(lKeys[i], i == 0 ? "127.0.0.1" : String.valueOf(lClosed));
            }
            // Built directly rather than through APTServers, so it runs in this JVM and reads the
            // overridden properties.
            HorizonsServerImpl lServer = new HorizonsServerImpl(null);
            try {
                lServer.queryHorizonsCgi("Ceres");
                fail();
            } catch (IOException e) {
                // The CGI path raises its own message naming the host and port, while the telnet
                // path below only has to carry the refusal text.
                assertTrue(e.getMessage().startsWith("Horizons could not be reached at 127.0.0.1:" + lClosed));
            }
            try {
                lServer.queryHorizonsTelnet("2000001", HorizonsMinorBodyType.ASTEROID);
                fail();
            } catch (IOException e) {
                assertTrue(e.getMessage().contains("Connection refused"));
            }
        } finally {
            for (int i = 0; i < lKeys.length; i++) {
                // A saved null means the key was absent before, so it is cleared rather than set
                // to a value.
                if (lWere[i] == null) {
                    System.clearProperty(lKeys[i]);
                } else {
                    System.setProperty(lKeys[i], lWere[i]);
                }
            }
        }
    }
}
