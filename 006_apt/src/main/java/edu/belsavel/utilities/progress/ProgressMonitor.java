package edu.belsavel.utilities.progress;

import java.awt.GraphicsEnvironment;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Shows the progress of long tasks, one monitor per task title, in percent; 100 ends the task.
 */
public final class ProgressMonitor {

    private static final Logger logger = Logger.getLogger(ProgressMonitor.class.getName());

    private static final Map<String, javax.swing.ProgressMonitor> sMonitors = new HashMap<>();

    private ProgressMonitor() {
    }

    public static void setProgress(String iTitle, int iPercent) {
        setProgress(iTitle, iPercent, null);
    }

    /** Sets task iTitle to iPercent done, with iNote telling the current step (null: unchanged). */
    public static synchronized void setProgress(String iTitle, int iPercent, String iNote) {
        logger.log(Level.FINE, "{0}: {1}% {2}", new Object[]{iTitle, iPercent, (iNote == null) ? "" : iNote});
        if (iPercent >= 100) {
            javax.swing.ProgressMonitor lMonitor = sMonitors.remove(iTitle);
            if (lMonitor != null) {
                lMonitor.close();
            }
        } else if (!GraphicsEnvironment.isHeadless()) {
            javax.swing.ProgressMonitor lMonitor = sMonitors.computeIfAbsent(iTitle,
                    t -> new javax.swing.ProgressMonitor(null, t, "", 0, 100));
            if (iNote != null) {
                lMonitor.setNote(iNote);
            }
            lMonitor.setProgress(iPercent);
        }
    }
}
