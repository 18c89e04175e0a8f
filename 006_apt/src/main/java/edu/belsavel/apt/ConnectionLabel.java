package edu.belsavel.apt;

import edu.belsavel.CoSI.Cosi;
import edu.belsavel.CoSI.CosiConstraint;

import javax.swing.JLabel;

/**
 * Shows whether the client is on-line: "Offline" with the off-line icon, and the off-line text as
 * its tool tip, while ConnectionManager reports the server unreachable; nothing while on-line.
 */
public class ConnectionLabel extends JLabel {

    public ConnectionLabel() {
        Cosi.completeInitialization(this, ConnectionLabel.class);
    }

    /** Runs again whenever ConnectionManager's on-line state changes. */
    @CosiConstraint
    private void constrainConnectionState() {
        boolean lOnLine = ConnectionManager.isOnLine();
        setText(lOnLine ? null : "Offline");
        setIcon(lOnLine ? null : ConnectionManager.OFFLINE_ICON);
        setToolTipText(lOnLine ? null : ConnectionManager.OFFLINE_TEXT);
    }
}
