package edu.belsavel.utilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Opens files in the viewer the desktop uses for their type. The viewer command is the setting
 * apt.browser (default xdg-open); the file's path is added as its last argument.
 */
public final class BrowserLauncher {

    public static final String BROWSER_PROPERTY = "apt.browser";

    private BrowserLauncher() {
    }

    /**
     * Starts the viewer on the file. When iWait is set, returns only when the viewer command has
     * ended, and throws IOException if it failed.
     */
    public static void openFile(File iFile, boolean iWait) throws IOException, InterruptedException {
        List<String> lCommand = new ArrayList<>(Arrays.asList(System.getProperty(BROWSER_PROPERTY, "xdg-open").trim().split("\\s+")));
        lCommand.add(iFile.getAbsolutePath());
        Process lViewer = new ProcessBuilder(lCommand).inheritIO().start();
        if (iWait && lViewer.waitFor() != 0) {
            throw new IOException(lCommand + " failed with exit status " + lViewer.exitValue());
        }
    }
}
