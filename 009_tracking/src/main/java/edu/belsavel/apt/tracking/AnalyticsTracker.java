/*
 * Routes usage-statistics calls through one process-wide tracker that either discards them or fans
 * them out to a debug log and a Google Analytics sender. Callers get the current tracker from
 * getInstance, and enable swaps it, so every later getInstance call sees the last choice made.
 * Events are tagged with a Category whose display name, not its constant name, is what gets logged
 * and sent. A session is framed by start, then any number of page views and events, then stop.
 */
package edu.belsavel.apt.tracking;

import com.google.common.collect.ImmutableList;

import edu.belsavel.apt.tracking.google.GoogleTracker;

import gov.nasa.gsfc.util.MessageLogger;

import java.util.List;

public abstract class AnalyticsTracker {

    /**
     * System property that GoogleTracker reads to pick its destination; only a value equal to
     * ANALYTICS_DESTINATION_DEVELOPERS changes the choice.
     */
    public static final String ANALYTICS_DESTINATION_PROPERTY = "apt.belsavel.edu.analytics";
    public static final String ANALYTICS_DESTINATION_DEVELOPERS = "developers";
    public static final String ANALYTICS_DESTINATION_USERS = "users";

    public static enum Category {

        APPLICATION("Application"),

        COLUMNATED_DATA_IMPORTER("ColumnatedDataImporter"),

        CONTEXT_MENU("ContextMenu"),

        APT_MENU("AptMenu"),
        APT_MENU_TOOLS("AptMenuTools"),
        APT_TOOL_BAR("AptToolBar"),

        APT_ACTION_BAR("AptActionBar"),
        FIELD_EDIT("FieldEdit"),

        // Aladin menu system, toolbars, etc
        ALADIN_MENU("AladinMenu"),
        ALADIN_TOOL_BAR("AladinToolBar"),
        ALADIN_TOOL("AladinTool"),
        ALADIN_COLOR_CHOOSER("AladinColorChooser"),
        ALADIN_APP("AladinApp"),

        TARGET_IMPORTER("TargetImporter"),

        APT_NAVIGATION_BAR("AptNavigationBar"),
        APT_MODE_BAR("AptModeBar"),

        DRAG_DROP("DragDrop"),

        SE("SpreadSheet"),
        FE("FormEditor"),
        FEEDBACK("Feedback"),
        TE("TableEditor"),
        VP("VisitPlanner"),
        OP("OrbitPlanner"),
        SUBMISSION("Submission"),
        BOT("BOT"),
        BOT_MOSS_DIALOG("BotMossDialog"),

        ER("Ephemeris Retrieval"),

        ETC("ETC"),

        VISIT_RENUMBER_ACTION("VisitRenumberAction"),

        TARGET_SELECTOR("TargetSelector"),

        CSH("ContextHelp"),

        DIALOG_OPTION("ChoiceInDialog"),

        PREFERENCES("Preferences"),

        HORIZONS("Horizons"),

        ;

        /**
         * Display name used as the event category; it can differ from the constant name (SE maps
         * to SpreadSheet) and can contain a space, as for ER.
         */
        final String fName;

        Category(String iName) {
            fName = iName;
        }

        public String getName() {
            return fName;
        }

        /**
         * Reverse lookup by display name with a linear scan over values(); matching is exact and
         * case-sensitive, so "SpreadSheet" returns SE while "SE", an unknown name or null throws
         * IllegalArgumentException.
         */
        public static Category getByValue(String iValue) {
            for (Category lElement : values()) {
                if (lElement.getName().equals(iValue)) return lElement;
            }
            throw new IllegalArgumentException("No enum const has name " + iValue);
        }
    }

    /**
     * Starts as the no-op tracker, so tracking calls made before enable do nothing.
     */
    private static AnalyticsTracker INSTANCE = new DummyTracker();

    /**
     * Each call builds a fresh tracker, so calling enable(true) twice creates a new MultiTracker
     * and with it a new GoogleTracker. The replaced instance is not stopped, and code that took it
     * from an earlier getInstance keeps using it.
     */
    public static void enable(boolean iEnable) {
        if (iEnable) {
            MessageLogger.getInstance().writeDebug("AnalyticsTracker", "Statistics collection is enabled.", false);
            INSTANCE = new MultiTracker();
        } else {
            MessageLogger.getInstance().writeDebug("AnalyticsTracker", "Statistics collection is disabled.", false);
            INSTANCE = new DummyTracker();
        }
    }

    public static AnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public abstract void start(String iAppId);

    public abstract void stop();

    public abstract void trackPageView(String iPageUrl, String iPageTitle);

    public abstract void trackEvent(Category iCategory, String iLabel);

    public abstract void trackEvent(Category iCategory, String iLabel, int iValue);

    /**
     * Discards every call; it is installed while collection is disabled.
     */
    private static class DummyTracker extends AnalyticsTracker {

        @Override
        public void start(String iAppId) {
        }

        @Override
        public void stop() {
        }

        @Override
        public void trackPageView(String iPageUrl, String iPageTitle) {
        }

        @Override
        public void trackEvent(Category iCategory, String iLabel) {
        }

        @Override
        public void trackEvent(Category iCategory, String iLabel, int iValue) {
        }

    }

    /**
     * Writes each call as a debug message. For start and stop it describes the same
     * Application-category events that GoogleTracker sends, so the log mirrors what goes out.
     */
    private static class LoggerTracker extends AnalyticsTracker {

        private void log(String iMessage) {
            MessageLogger.getInstance().writeDebug("AnalyticsTracker", iMessage);
        }

        @Override
        public void start(String iAppId) {
            log("Starting analytics for " + iAppId + ": category=" + Category.APPLICATION.getName() + "; label: " + iAppId + " started.");
        }

        @Override
        public void stop() {
            log("Analytics collection stopped: category=" + Category.APPLICATION.getName() + "; label: Duration");
        }

        @Override
        public void trackPageView(String iPageUrl, String iPageTitle) {
            log("trackPageView for " + iPageUrl + "; " + iPageTitle);
        }

        @Override
        public void trackEvent(Category iCategory, String iLabel) {
            log("trackEvent: category=" + iCategory.getName() + "; label=" + iLabel);
        }

        @Override
        public void trackEvent(Category iCategory, String iLabel, int iValue) {
            log("trackEvent: category=" + iCategory.getName() + "; label=" + iLabel + "; value=" + iValue);
        }

    }

    /**
     * Forwards each call to the logger first and then to the Google sender, in list order. An
     * exception thrown by one tracker stops delivery to the trackers after it.
     */
    private static class MultiTracker extends AnalyticsTracker {

        /**
         * Immutable, so the set of destinations is fixed when the MultiTracker is constructed.
         */
        private final List<AnalyticsTracker> fTrackers = ImmutableList.<AnalyticsTracker>builder()
            .add(new LoggerTracker())
            .add(new GoogleTracker())
            .build();

        @Override
        public void start(String iAppId) {
            for (AnalyticsTracker i : fTrackers) {
                i.start(iAppId);
            }
        }

        @Override
        public void stop() {
            for (AnalyticsTracker i : fTrackers) {
                i.stop();
            }
        }

        @Override
        public void trackPageView(String iPageUrl, String iPageTitle) {
            for (AnalyticsTracker i : fTrackers) {
                i.trackPageView(iPageUrl, iPageTitle);
            }
        }

        @Override
        public void trackEvent(Category iCategory, String iLabel) {
            for (AnalyticsTracker i : fTrackers) {
                i.trackEvent(iCategory, iLabel);
            }
        }

        @Override
        public void trackEvent(Category iCategory, String iLabel, int iValue) {
            for (AnalyticsTracker i : fTrackers) {
                i.trackEvent(iCategory, iLabel, iValue);
            }
        }
    }
}
