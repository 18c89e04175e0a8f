package edu.belsavel.tina.util;

import edu.belsavel.utilities.view.TinaOptionPane;

/**
 * Stand-in for the desktop proposal editor's help system (not available here; nor are its help
 * pages): names the topic asked for.
 */
public final class HelpManager {

    private static final HelpManager sInstance = new HelpManager();

    private HelpManager() {
    }

    public static HelpManager getInstance() {
        return sInstance;
    }

    public void displayTopic(String iTopic, String iBook) {
        TinaOptionPane.showMessageDialog(null, "Help: " + iBook + " > " + iTopic + "\n(The help pages are not part of this host.)");
    }
}
