/*
 * Makes sure the tests' server is running, then starts Xvfb with -displayfd 1 so that it writes
 * its chosen display number to standard output. That first line is read and used for DISPLAY.
 * SubmissionViewJobs then runs through JUnitCore in a new JVM, with the server port and the
 * submission flag passed as system properties and all output sent to a log file. Xvfb is destroyed
 * in finally, whether the run passes or fails.
 */
package edu.belsavel.apt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Runs SubmissionViewJobs, the submission tool in the example host's window, in a JVM of its own
 * on a display of its own (Xvfb, which stubs/start.sh installs), against the tests' server.
 */
public class SubmissionViewTest {

    @Test
    public void submissionJobsInTheView() throws Exception {
        ServerProcess.ensureServer();
        Process lXvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-screen", "0", "1280x1024x24", "-nolisten", "tcp")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try {
            String lDisplay = new BufferedReader(new InputStreamReader(lXvfb.getInputStream())).readLine();
            // Under Surefire the test class path is in surefire.test.class.path; otherwise the
            // current java.class.path is used.
            ProcessBuilder lJobs = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "-Daptserver.server.port=" + ServerProcess.PORT, "-Daptserver.port=" + ServerProcess.PORT,
                    "-Dallow.submission=true", "-Dtest.log.dir=" + ServerProcess.LOG_DIR,
                    "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                    "org.junit.runner.JUnitCore", SubmissionViewJobs.class.getName())
                    .redirectErrorStream(true).redirectOutput(new File(ServerProcess.LOG_DIR, "submission-view.log"));
            lJobs.environment().put("DISPLAY", ":" + lDisplay);
            Process lProcess = lJobs.start();
            assertTrue(lProcess.waitFor(300, TimeUnit.SECONDS));
            // JUnitCore exits with a non-zero status when a test fails, and the assertion then
            // shows the child's log as its message.
            assertEquals(ServerProcess.log("submission-view.log"), 0, lProcess.exitValue());
        } finally {
            lXvfb.destroy();
        }
    }
}
