package edu.belsavel.tina.view;

import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Stand-in for the desktop proposal editor's tool about box (not available here): the tool's name
 * and version, shown by a tool while there is no document.
 */
public class ToolAboutBox extends JPanel {

    public ToolAboutBox(String iToolName) {
        this(iToolName, null);
    }

    public ToolAboutBox(String iToolName, String iVersion) {
        super(new GridBagLayout());
        add(new JLabel("<html><center><b>" + iToolName + "</b>" + (iVersion == null ? "" : "<br>" + iVersion)
                + "<br><br>No proposal is open.</center></html>"));
    }
}
