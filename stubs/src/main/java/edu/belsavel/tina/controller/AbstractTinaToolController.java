package edu.belsavel.tina.controller;

import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Stand-in for the base of the desktop proposal editor's tool plug-ins (not available here). The
 * host sets the context and activates the tool when the user picks it; a tool is active until the
 * host deactivates it for another.
 */
public abstract class AbstractTinaToolController {

    protected String fToolName;
    protected String fToolShortName;
    protected String fToolTipText;
    protected String fToolVersion;
    protected Icon fToolIcon;
    protected TinaContext fContext;
    /** Set at the first activation. */
    protected boolean fActivated = false;
    protected boolean fActive = false;

    AbstractTinaController fTinaController;

    public void activate() {
        fActivated = true;
        fActive = true;
    }

    public void deactivate() {
        fActive = false;
    }

    /** A new view of the tool, or null for a tool without one. */
    public abstract JComponent getNewView(int iViewNumber);

    /** Whether the tool works on the host's document types; the host loads only those that do. */
    public boolean isDocumentTypeSupported(List<String> iDocumentTypes) {
        return true;
    }

    public KeyStroke getPreferredAccelerator() {
        return null;
    }

    /** The items of the tool's own menu, or null. */
    public JComponent[] getToolMenus() {
        return null;
    }

    public void setContext(TinaContext iContext) {
        fContext = iContext;
    }

    public String getToolName() {
        return fToolName;
    }

    public String getToolShortName() {
        return fToolShortName;
    }

    public String getToolTipText() {
        return fToolTipText;
    }

    public String getToolVersion() {
        return fToolVersion;
    }

    public Icon getToolIcon() {
        return fToolIcon;
    }

    public AbstractTinaController getTinaController() {
        return fTinaController;
    }
}
