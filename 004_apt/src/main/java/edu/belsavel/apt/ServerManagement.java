/*
 * Command-line tool that finds and controls APT servers by probing every port from
 * ConnectionManager's minimum to its maximum on its host. Each probe sends a serialized request
 * object over HTTP. main dispatches on the first argument to list, status, ping, stop or nextPort.
 * Each helper may set the shared static exitStatus, which main passes to System.exit. A
 * versionInfo probe maps versions to port and note, ping finds a free test port, and stop shuts
 * one down.
 */
package edu.belsavel.apt;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

public class ServerManagement {

    private static final Logger logger = Logger.getLogger(ServerManagement.class.getName());

    /**
     * 0 means success, 1 means a failed stop or no free port, and 2 means status found the version
     * not running.
     */
    private static int exitStatus = 0;

    private static void listServers() {

        HashMap<String, String[]> lRunning = findRunningServers();

        String lFormat = "    %4s  %-8s  %-5s  %s";
        System.out.println(String.format(lFormat, "Live", "Version", "Port", "Note"));
        System.out.println("    ----  --------  -----  -------");
        // Rows come in HashMap key order, not sorted by version or port.
        for (String version : lRunning.keySet()) {
            // A row is marked LIVE when its port string equals the configured live port.
            boolean live = lRunning.get(version)[0].equals(String.valueOf(ConnectionManager.getPortLive()));
            System.out.println(String.format(lFormat, live ? "LIVE" : "", version, lRunning.get(version)[0], lRunning.get(version)[1]));
        }
    }

    private static void serverStatus(String iVersion) {
        Optional<String> lPort = findServerPortForVersion(iVersion);
        System.out.println(String.format("Server %s is %s", iVersion, lPort.isPresent() ? "alive" : "dead"));
        // Alive gives 0 and dead gives 2, so shell scripts can test the result.
        exitStatus = lPort.isPresent() ? 0 : 2;
    }

    private static void stopServer(String iVersion) {
        Optional<String> lPort = findServerPortForVersion(iVersion);
        if (lPort.isPresent()) {
            // The port string is parsed back to an Integer, and the stop reply is ignored.
            sendRequest("stop", Integer.valueOf(lPort.get()));
        } else {
            logger.log(Level.WARNING, "Server version {0} is not running and cannot therefore be stopped.", iVersion);
            exitStatus = 1;
        }

    }

    private static void findNextTestPort() {
        for (int lPort = ConnectionManager.getPortMin(); lPort <= ConnectionManager.getPortMax(); lPort++) {
            // The live port is never offered as a test port.
            if (lPort == ConnectionManager.getPortLive()) continue;
            AptClient.APTResponse lResponse = sendRequest("ping", lPort);
            // A null reply means the connection was refused and nothing listens there. For
            // example, with ports 8000 to 8003, live 8000, 8001 answering and 8002 refused, the
            // tool prints 8002.
            if (lResponse == null) {
                System.out.println(lPort);
                return;
            }
        }
        // Reached only when every non-live port in the range answered or errored.
        logger.log(Level.WARNING, "Couldn't find open port between {0} and {1}.", new Object[]{ConnectionManager.getPortMin(), ConnectionManager.getPortMax()});
        exitStatus = 1;
    }

    private static Optional<String> findServerPortForVersion(String iVersion) {

        // Find a server that matches the given iVersion
        HashMap<String, String[]> lRunning = findRunningServers();
        String[] lServer = lRunning.get(iVersion);

        // Element 0 of the map value is the port string, and element 1 is the note.
        return lServer != null ? Optional.of(lServer[0]) : Optional.empty();
    }

    /**
     * @return The communication port identifiers for active APT servers.
     * The map has keys that are versions and values that hold the port and the note.
     */
    private static HashMap<String, String[]> findRunningServers() {

        final HashMap<String, String[]> lRunning = new HashMap<>();
        // Ports are probed in parallel. The HashMap is not thread-safe, so each put synchronizes
        // on it, and forEach completes before the map is returned.
        IntStream.rangeClosed(ConnectionManager.getPortMin(), ConnectionManager.getPortMax()).parallel().forEach(p -> {
            AptClient.APTResponse lResponse = sendRequest("versionInfo", p);
            // Replies carrying an error are left out, including those sendRequest builds for
            // servers that answered badly.
            if (lResponse != null && lResponse.getError() == null) {
                String[] versionInfo = (String[]) lResponse.getResponse();
                // versionInfo[0] becomes the key and versionInfo[1] the note. If two ports report
                // the same version, the later put wins, and which one that is depends on thread
                // timing.
                String[] serverStatus = new String[]{Integer.toString(p), versionInfo[1]};
                synchronized (lRunning) {
                    lRunning.put(versionInfo[0], serverStatus);
                }
            }
        });
        return lRunning;
    }

    private static AptClient.APTResponse sendRequest(String iRequestMethod, Integer iPort) {
        AptClient.APTResponse lResponse = null;
        try {
            URLConnection conn = new URL("http://" + ConnectionManager.getHost() + ":" + iPort + "/aptServer").openConnection();
            // Enabling output makes the HTTP connection send the request as a POST body.
            conn.setDoOutput(true);
            AptClient.APTRequest lRequest = new AptClient.APTRequest(iRequestMethod);

            // The request stream is closed before the response is read, so the whole request is
            // written before the server's reply is awaited.
            try (ObjectOutputStream objOut = new ObjectOutputStream(conn.getOutputStream())) {
                objOut.writeObject(lRequest);
                objOut.flush();
            }

            try (ObjectInputStream objIn = new ObjectInputStream(conn.getInputStream())) {
                lResponse = (AptClient.APTResponse) objIn.readObject();
            }
        } catch (ConnectException ex) {
            // Nothing listens on the port.
        } catch (Exception ex) {
            // A server that answers wrongly still holds its port.
            logger.log(Level.WARNING, "Server on port " + iPort + " failed to answer", ex);
            // This made-up reply tells "port occupied but misbehaving" apart from a free port,
            // which returns null.
            lResponse = new AptClient.APTResponse();
            lResponse.setError(ex.toString());
        }

        return lResponse;
    }

    private static void showUsage() {
        System.out.println("Usage: servers <command> [version]");
        System.out.println("");
        System.out.println("   Commands:");
        System.out.println("      list               lists the registered servers");
        System.out.println("      status  [version]  pings the server, exit status = 2 if down");
        System.out.println("      ping    [email]    pings the server, sending to email if it fails");
        System.out.println("      stop    [version]  stops the server of the given version");
        System.out.println("      nextPort           prints the next port available for a test server");
    }

    public static void main(String[] iArgs){

        try {

            if (iArgs.length == 0) {
                showUsage();
            } else {

                // Commands match case-insensitively.
                String lCommand = iArgs[0];                            

                if ("list".equalsIgnoreCase(lCommand)) {
                    listServers();
                } else if ("status".equalsIgnoreCase(lCommand)) {
                    // status, ping and stop read iArgs[1]; with no second argument the resulting
                    // exception reaches the catch below.
                    serverStatus(iArgs[1]);
                } else if ("ping".equalsIgnoreCase(lCommand)) {
                    ServerMonitor.pingLiveServer(iArgs[1]);
                } else if ("stop".equalsIgnoreCase(lCommand)) {
                    stopServer(iArgs[1]);
                } else if ("nextPort".equalsIgnoreCase(lCommand)) {
                    findNextTestPort();
                } else {
                    showUsage();
                }

            }

        } catch (Exception ex) {
            // The exception is only logged, and exitStatus keeps whatever value a helper set, 0 by
            // default.
            logger.log(Level.SEVERE, null, ex);
        }

        // System.exit ends the JVM with the collected status, even if other non-daemon threads are
        // still running.
        System.exit(exitStatus);

    }

}
