package gov.nasa.gsfc.util;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

/**
 * Stand-in for the message log of the GSFC utility library (not available here): writes each
 * message as one line "DEBUG|ERROR [source] text" to the standard error stream; an error written
 * with iShow set is also shown to the user in a dialog when there is a display.
 */
public final class MessageLogger {

    private static final MessageLogger sInstance = new MessageLogger();

    private MessageLogger() {
    }

    public static MessageLogger getInstance() {
        return sInstance;
    }

    public void writeDebug(Object iSource, String iMessage) {
        writeDebug(iSource, iMessage, false);
    }

    public void writeDebug(Object iSource, String iMessage, boolean iShow) {
        write("DEBUG", iSource, iMessage, iShow);
    }

    public void writeError(Object iSource, String iMessage) {
        writeError(iSource, iMessage, false);
    }

    public void writeError(Object iSource, String iMessage, boolean iShow) {
        write("ERROR", iSource, iMessage, iShow);
    }

    private void write(String iLevel, Object iSource, String iMessage, boolean iShow) {
        String lSource = iSource instanceof String ? (String) iSource
                : (iSource instanceof Class ? (Class<?>) iSource : iSource.getClass()).getSimpleName();
        System.err.println(iLevel + " [" + lSource + "] " + iMessage);
        if (iShow && !GraphicsEnvironment.isHeadless()) {
            JOptionPane.showMessageDialog(null, iMessage, lSource,
                    "ERROR".equals(iLevel) ? JOptionPane.ERROR_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
        }
    }
}
