/*
 * Tests AnalyticsTracker, routing JGoogleAnalyticsTracker through a local ServerSocket posing as
 * an HTTP proxy, and capturing System.err to check the debug log. When enabled, each tracked call
 * is logged and sent as a request whose first line carries the tracking parameters. When disabled,
 * start, trackEvent and stop log and send nothing. tearDown disables the tracker and restores
 * stderr and the proxy after each test.
 */
package edu.belsavel.apt.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dmurph.tracking.JGoogleAnalyticsTracker;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Usage tracking: off until enabled; enabled, each call goes to the debug log and, as a request
 * that no one answers, to Google Analytics (here through a proxy on this machine that takes the
 * request and closes).
 */
public class AnalyticsTrackerTest {

    private final ByteArrayOutputStream fLog = new ByteArrayOutputStream();
    private PrintStream fErr;
    private ServerSocket fProxy;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; binding to loopback keeps the socket on this
        // machine.
        fProxy = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
        // Each accept gives up after 2 s, which is how requests() knows the tracker has stopped
        // sending.
        fProxy.setSoTimeout(2000);
        JGoogleAnalyticsTracker.setProxy("127.0.0.1:" + fProxy.getLocalPort());
        fErr = System.err;
        // Autoflush makes every log line reach fLog before the assertions read it.
        System.setErr(new PrintStream(fLog, true));
    }

    @After
    public void tearDown() throws Exception {
        // Tracker state outlives the test instance, so it is switched off for the next test.
        AnalyticsTracker.enable(false);
        System.setErr(fErr);
        JGoogleAnalyticsTracker.setProxy(Proxy.NO_PROXY);
        JGoogleAnalyticsTracker.setProxy(System.getenv("http_proxy"));
        fProxy.close();
    }

    /** The first lines of the requests the tracker sent until none came for 2 s. */
    private String requests() throws Exception {
        StringBuilder lRequests = new StringBuilder();
        try {
            while (true) {
                try (Socket lSocket = fProxy.accept()) {
                    // Only the request line is read and nothing is written back; closing the
                    // socket leaves the tracker without an answer.
                    lRequests.append(new BufferedReader(new InputStreamReader(lSocket.getInputStream())).readLine()).append('\n');
                }
            }
        } catch (SocketTimeoutException ex) {
            return lRequests.toString();
        }
    }

    @Test
    public void enabledTrackerLogsAndSendsToGoogle() throws Exception {
        AnalyticsTracker.enable(true);
        AnalyticsTracker.getInstance().trackEvent(AnalyticsTracker.Category.SUBMISSION, "Submit");
        AnalyticsTracker.getInstance().trackPageView("/tools/PDF", "PDF Preview");
        String lRequests = requests();

        assertTrue(fLog.toString().contains("DEBUG [AnalyticsTracker] trackEvent: category=Submission; label=Submit\n"));
        assertTrue(fLog.toString().contains("DEBUG [AnalyticsTracker] trackPageView for /tools/PDF; PDF Preview\n"));
        // The event category appears as its display text, Submission, not as the enum name.
        assertTrue(lRequests, lRequests.contains("utmt=event&utme=5(Submission*Submit)&"));
        // The title and path are URL-encoded: the space becomes %20 and each slash %2f.
        assertTrue(lRequests, lRequests.contains("utmdt=PDF%20Preview&utmhid=") && lRequests.contains("&utmp=%2ftools%2fPDF&"));
    }

    @Test
    public void disabledTrackerDoesNothing() throws Exception {
        AnalyticsTracker.enable(true);
        AnalyticsTracker.enable(false);
        // Output from enabling is dropped, so only what happens while disabled is checked.
        fLog.reset();
        AnalyticsTracker.getInstance().start("APT");
        AnalyticsTracker.getInstance().trackEvent(AnalyticsTracker.Category.SUBMISSION, "Submit", 3);
        AnalyticsTracker.getInstance().stop();

        assertEquals("", fLog.toString());
        // This waits the full 2 s timeout, which shows that no request came at all.
        assertEquals("", requests());
    }
}
