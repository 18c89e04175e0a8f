/*
 * Sends tracker calls to Google Analytics through the JGoogleAnalyticsTracker library, and picks
 * the account code from a system property when the object is built. start records an Application
 * event plus the start time, and stop reports the elapsed whole seconds as a valued Duration
 * event.
 */
package edu.belsavel.apt.tracking.google;

import com.dmurph.tracking.AnalyticsConfigData;
import com.dmurph.tracking.JGoogleAnalyticsTracker;

import edu.belsavel.apt.tracking.AnalyticsTracker;

import gov.nasa.gsfc.util.MessageLogger;

public class GoogleTracker extends AnalyticsTracker {

    static {
        // Runs once when the class loads; the proxy comes from the http_proxy environment variable
        // and is null when that variable is unset.
        JGoogleAnalyticsTracker.setProxy(System.getenv("http_proxy"));
    }

    /*
     * Google Analytics codes: one for end users and one for developer
     * machines, so their data is kept apart.
     */
    static final String ANALYTICS_CODE_USERS = "UA-XXXXXXXX-1";
    static final String ANALYTICS_CODE_DEVELOPERS = "UA-YYYYYYYY-1";

    /**
     * Picks the developer code only when the property equals exactly "developers"; unset, "users"
     * or any other value selects the users code.
     */
    private final AnalyticsConfigData fConfig = new AnalyticsConfigData(
        (System.getProperty(ANALYTICS_DESTINATION_PROPERTY) != null) &&
        (System.getProperty(ANALYTICS_DESTINATION_PROPERTY).equals(ANALYTICS_DESTINATION_DEVELOPERS)) ?
            ANALYTICS_CODE_DEVELOPERS : ANALYTICS_CODE_USERS);

    private final JGoogleAnalyticsTracker fTracker;

    private Long fAppStartTime;

    public GoogleTracker() {
        MessageLogger.getInstance().writeDebug("GoogleTracker", "Collecting into db for " + System.getProperty(ANALYTICS_DESTINATION_PROPERTY) + ".");

        fTracker = new JGoogleAnalyticsTracker(fConfig, JGoogleAnalyticsTracker.GoogleAnalyticsVersion.V_4_7_2);
        fAppStartTime = 0L;
    }

    @Override
    public void start(String iAppId) {
        trackEvent(Category.APPLICATION, iAppId + " started");
        fAppStartTime = System.currentTimeMillis();
    }

    @Override
    public void stop() {
        // Integer division truncates to whole seconds: a start at 1,000,000 ms and a stop at
        // 1,125,900 ms give 125.
        int lAppDuration = (int) ((System.currentTimeMillis() - fAppStartTime) / 1000);
        trackEvent(Category.APPLICATION, "Duration", lAppDuration);
    }

    @Override
    public void trackPageView(String iPageUrl, String iPageTitle) {
        final String THIS_HOST = "host.example";
        fTracker.trackPageViewFromReferrer(iPageUrl, iPageTitle, THIS_HOST, null, null);
    }

    @Override
    public void trackEvent(Category iCategory, String iLabel) {
        fTracker.trackEvent(iCategory.getName(), iLabel, null);
    }

    @Override
    public void trackEvent(Category iCategory, String iLabel, int iValue) {
        fTracker.trackEvent(iCategory.getName(), iLabel, null, iValue);
    }

}
