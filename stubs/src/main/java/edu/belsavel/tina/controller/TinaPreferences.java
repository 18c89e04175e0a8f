package edu.belsavel.tina.controller;

/**
 * Stand-in for the desktop proposal editor's user preferences (not available here), read from the
 * settings tina.forceTest (default false) and tina.warnWhenTest (default true).
 */
public class TinaPreferences {

    /** Whether the submission starts in test mode. */
    public boolean getForceTest() {
        return Boolean.parseBoolean(System.getProperty("tina.forceTest", "false"));
    }

    /** Whether a test submission is confirmed first. */
    public boolean getWarnWhenTest() {
        return Boolean.parseBoolean(System.getProperty("tina.warnWhenTest", "true"));
    }
}
