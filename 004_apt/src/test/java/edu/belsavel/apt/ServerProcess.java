package edu.belsavel.apt;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a program of this project (the APT server, ServerManagement) in a JVM of its own, as a
 * user runs it, with the test class path. The shared server listens on the tests' port.
 */
final class ServerProcess {

    static final int PORT = Integer.getInteger("aptserver.server.port");

    /** Where the programs' output goes (the build directory). */
    static final String LOG_DIR = System.getProperty("test.log.dir", "target");

    private static Process sServer;

    private ServerProcess() {
    }

    /** Starts the shared server once, in stubs/moss as the start script does, and waits until it answers. */
    static synchronized void ensureServer() throws Exception {
        if (sServer == null) {
            sServer = start("edu.belsavel.apt.APTServerImpl", PORT, "server-" + PORT + ".log");
            Runtime.getRuntime().addShutdownHook(new Thread(sServer::destroyForcibly));
            awaitServer(PORT);
        }
    }

    /** Starts a main class with the given server port (and extra -D options first in iArgs). */
    static Process start(String iMainClass, int iPort, String iLog, String... iArgs) throws IOException {
        List<String> lCommand = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java",
                "-Daptserver.server.port=" + iPort, "-Daptserver.port=" + iPort));
        int i = 0;
        for (; i < iArgs.length && iArgs[i].startsWith("-D"); i++) {
            lCommand.add(iArgs[i]);
        }
        lCommand.addAll(Arrays.asList("-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), iMainClass));
        lCommand.addAll(Arrays.asList(iArgs).subList(i, iArgs.length));
        File lLog = new File(LOG_DIR, iLog);
        return new ProcessBuilder(lCommand).directory(new File("stubs/moss")).redirectErrorStream(true)
                .redirectOutput(lLog.getAbsoluteFile()).start();
    }

    /** The output of a program run by {@link #run} or {@link #start}. */
    static String log(String iLog) throws IOException {
        return new String(java.nio.file.Files.readAllBytes(new File(LOG_DIR, iLog).toPath()));
    }

    /** Runs a main class to its end and returns its exit status; its output is in the log dir. */
    static int run(String iMainClass, int iPort, String iLog, String... iArgs) throws Exception {
        Process lProcess = start(iMainClass, iPort, iLog, iArgs);
        if (!lProcess.waitFor(120, TimeUnit.SECONDS)) {
            lProcess.destroyForcibly();
            throw new AssertionError(iMainClass + " did not end");
        }
        return lProcess.exitValue();
    }

    static void awaitServer(int iPort) throws Exception {
        for (int i = 0; i < 120; i++) {
            try (java.net.Socket lSocket = new java.net.Socket("127.0.0.1", iPort)) {
                return;
            } catch (IOException ex) {
                Thread.sleep(500);
            }
        }
        throw new AssertionError("server on port " + iPort + " did not start");
    }
}
