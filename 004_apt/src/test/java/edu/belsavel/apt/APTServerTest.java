/*
 * Tests the APT server over HTTP and the ServerManagement command-line tool, using a server set up
 * once before the class runs and a second server started on another port. Most tests call the
 * server through APTServers.sAPTServerClient, while others run ServerManagement or the server as
 * child processes and check their exit codes and logs. setTestSwitchesModeAndName restores the
 * server's test mode in its finally block, so the other tests see the mode unchanged.
 */
package edu.belsavel.apt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The APT server program and its client, over HTTP, and the ServerManagement tool.
 */
public class APTServerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ServerProcess.ensureServer();
    }

    /**
     * Sends one request naming the method, its arguments and their parameter types, and returns
     * the object the server answered with.
     */
    private static Object call(String iMethod, Object[] iArgs, Class<?>[] iTypes) {
        return APTServers.sAPTServerClient.sendRequest(new AptClient.APTRequest(iMethod, iArgs, iTypes), true).getResponse();
    }

    @Test
    public void clientReachesServer() {
        assertTrue(APTServers.sAPTServerClient.ping());
        assertEquals(Integer.valueOf(30), APTServers.sAPTServerClient.version());
        assertArrayEquals(new String[]{"30", "Local deployment"}, APTServers.sAPTServerClient.versionInfo());
    }

    @Test
    public void secondStartOnSamePortExits() throws Exception {
        // The tests' server already holds PORT, so a second start there must exit with code 1; the
        // log pattern allows commas in the port number, such as 8,080.
        assertEquals(1, ServerProcess.run("edu.belsavel.apt.APTServerImpl", ServerProcess.PORT, "second-start.log"));
        assertTrue(ServerProcess.log("second-start.log").matches("(?s).*SEVERE: Port [0-9,]+ in use.*"));
    }

    @Test
    public void setTestSwitchesModeAndName() {
        // Saved so the finally block can put both the remote and the local server back in this
        // mode.
        boolean lWas = (Boolean) call("isTest", new Object[]{}, new Class<?>[]{});
        APTServerImpl lLocal = APTServers.getAPTServer();
        try {
            call("setTest", new Object[]{false}, new Class<?>[]{boolean.class});
            assertFalse((Boolean) call("isTest", new Object[]{}, new Class<?>[]{}));
            call("setTest", new Object[]{true}, new Class<?>[]{boolean.class});
            assertTrue((Boolean) call("isTest", new Object[]{}, new Class<?>[]{}));

            // The name, and the registry entry under it, follow the mode.
            lLocal.localService(new AptClient.APTRequest("setTest", new Object[]{false}, new Class<?>[]{boolean.class}));
            assertEquals("APT Server:30", APTServerImpl.getServerName());
            assertTrue(lLocal.getServerRegistry(null).containsKey("APT Server:30"));
            lLocal.localService(new AptClient.APTRequest("setTest", new Object[]{true}, new Class<?>[]{boolean.class}));
            assertEquals("APT Server:30:Test", APTServerImpl.getServerName());
            assertTrue(lLocal.getServerRegistry(null).containsKey("APT Server:30:Test"));
            // Switching to test mode must also drop the entry under the non-test name.
            assertFalse(lLocal.getServerRegistry(null).containsKey("APT Server:30"));
        } finally {
            call("setTest", new Object[]{lWas}, new Class<?>[]{boolean.class});
            lLocal.setTest(lWas);
        }
    }

    /** Runs "servers <args>" over a port range of three from the tests' server, which is the live one. */
    private static int servers(String iLog, String... iArgs) throws Exception {
        String[] lArgs = new String[iArgs.length + 3];
        lArgs[0] = "-Daptserver.server.port.live=" + ServerProcess.PORT;
        lArgs[1] = "-Daptserver.server.port.min=" + ServerProcess.PORT;
        // With PORT 8000, the live port is 8000, min is 8000 and max is 8002.
        lArgs[2] = "-Daptserver.server.port.max=" + (ServerProcess.PORT + 2);
        System.arraycopy(iArgs, 0, lArgs, 3, iArgs.length);
        return ServerProcess.run("edu.belsavel.apt.ServerManagement", ServerProcess.PORT, iLog, lArgs);
    }

    @Test
    public void serverManagementCommands() throws Exception {
        assertEquals(0, servers("list.log", "list"));
        assertTrue(ServerProcess.log("list.log").matches("(?s).*LIVE\\s+30\\s+" + ServerProcess.PORT + "\\s+Local deployment.*"));
        assertEquals(0, servers("status.log", "status", "30"));
        // An unknown version makes status exit with code 2.
        assertEquals(2, servers("status.log", "status", "29"));
        assertEquals(0, servers("next.log", "nextPort"));
        // With the live server on PORT, the port reported next is PORT + 1.
        assertEquals(String.valueOf(ServerProcess.PORT + 1), ServerProcess.log("next.log").trim());
        // An unknown command, or no command at all, still exits 0 and prints the usage line.
        assertEquals(0, servers("usage.log", "bogus"));
        assertTrue(ServerProcess.log("usage.log").contains("Usage: servers <command> [version]"));
        assertEquals(0, servers("usage.log"));
        assertTrue(ServerProcess.log("usage.log").contains("Usage: servers <command> [version]"));
    }

    @Test
    public void stopEndsTheServerAfterItsDelay() throws Exception {
        // The top port of the range, run as version 31 so that stop targets it and not the tests'
        // server.
        int lPort = ServerProcess.PORT + 2;
        Process lServer = ServerProcess.start("edu.belsavel.apt.APTServerImpl", lPort, "stopped.log", "-Daptserver.version=31");
        ServerProcess.awaitServer(lPort);
        assertEquals(0, servers("stop.log", "stop", "31"));
        // The server must still be running after 30 seconds, then exit with code 0 within the next
        // 60.
        assertFalse(lServer.waitFor(30, TimeUnit.SECONDS));
        assertTrue(lServer.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, lServer.exitValue());
    }

    @Test
    public void failedCallGoesOfflineAndPingBringsItBack() throws Exception {
        ConnectionManager.showPopupOnError(false);
        AptClient<APTServerImpl> lUnknown = new AptClient<APTServerImpl>("Unknown", 5000, true) {
            @Override
            protected APTServerImpl getServer() {
                return null;
            }
        };
        // A marker entry, so the empty registry checked below shows that the failed call cleared
        // it.
        ConnectionManager.getRegistry().put("marker", null);
        lUnknown.sendRequest(new AptClient.APTRequest("ping"));
        assertFalse(ConnectionManager.isOnLine());
        assertTrue(ConnectionManager.getRegistry().isEmpty());
        APTServers.monitorConnection();
        // Polls up to 50 times, once every 100 ms (about 5 seconds), for the connection to come
        // back.
        for (int i = 0; i < 50 && !ConnectionManager.isOnLine(); i++) {
            Thread.sleep(100);
        }
        assertTrue(ConnectionManager.isOnLine());
    }
}
