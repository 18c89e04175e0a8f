package edu.belsavel.tina.controller;

import edu.belsavel.apt.tracking.AnalyticsTracker;
import edu.belsavel.tina.model.TinaDocument;
import edu.belsavel.utilities.view.TinaOptionPane;

import gov.nasa.gsfc.util.MessageLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Stand-in for the application controller of the desktop proposal editor (not available here):
 * loads tool plug-ins, holds the edit context with the current document, switches the active tool
 * and saves the document.
 */
public abstract class AbstractTinaController {

    private static final TinaPreferences sPreferences = new TinaPreferences();

    protected final TinaContext fContext = new TinaContext();
    protected final List<AbstractTinaToolController> fTools = new ArrayList<>();
    protected AbstractTinaToolController fActiveTool;
    protected String fStatusText;

    public static TinaPreferences getTinaPreferences() {
        return sPreferences;
    }

    public abstract String getApplicationVersion();

    /** The document types this application edits. */
    public abstract List<String> getDocumentTypes();

    /**
     * Loads a tool that supports this application's document types: it gets the context and, when
     * it listens for them, the changes of the current document.
     */
    public void addTool(AbstractTinaToolController iTool) {
        if (!iTool.isDocumentTypeSupported(getDocumentTypes())) {
            return;
        }
        iTool.fTinaController = this;
        fTools.add(iTool);
        if (iTool instanceof TinaCurrentDocumentListener) {
            fContext.addCurrentDocumentListener((TinaCurrentDocumentListener) iTool);
        }
        iTool.setContext(fContext);
    }

    public List getLoadedPlugIns() {
        return new ArrayList<>(fTools);
    }

    public void setCurrentDocument(TinaDocument iDocument) {
        fContext.setCurrentDocument(iDocument);
    }

    /**
     * Runs a tool as the user's pick does: a background tool runs and ends without leaving the
     * active tool; any other becomes the active tool in place of the one before. Each is tracked as
     * a page view.
     */
    public void activateTool(AbstractTinaToolController iTool) {
        AnalyticsTracker.getInstance().trackPageView("/tools/" + iTool.getToolShortName(), iTool.getToolName());
        if (iTool instanceof BackgroundTool) {
            iTool.activate();
            iTool.deactivate();
            return;
        }
        if (fActiveTool != null && fActiveTool != iTool) {
            fActiveTool.deactivate();
        }
        fActiveTool = iTool;
        iTool.activate();
    }

    /** Saves the current document to its file; false (with the reason logged) if it cannot. */
    public boolean saveDocument() {
        TinaDocument lDocument = fContext.getCurrentDocument();
        try {
            if (lDocument == null) {
                throw new IOException("no current document");
            }
            lDocument.save();
            return true;
        } catch (IOException ex) {
            MessageLogger.getInstance().writeError(this, "Could not save " + lDocument + ": " + ex.getMessage());
            return false;
        }
    }

    /**
     * "Continue" when the current document is its latest version. When its file was changed by
     * another program since it was last saved here, the user is asked (if iAsk) whether to go on
     * with the version open here; otherwise, or with no document, "Cancel".
     */
    public String loadLatestVersionOfDocument(boolean iAsk) {
        TinaDocument lDocument = fContext.getCurrentDocument();
        if (lDocument != null && !lDocument.isChangedOnDisk()) {
            return "Continue";
        }
        return lDocument != null && iAsk && TinaOptionPane.showConfirmDialog(null,
                lDocument + " was changed on disk by another program.\nContinue with the version open here?",
                "Newer version on disk", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION ? "Continue" : "Cancel";
    }

    public void setStatusText(String iText) {
        fStatusText = iText;
    }
}
