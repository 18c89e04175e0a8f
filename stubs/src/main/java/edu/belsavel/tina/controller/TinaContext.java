package edu.belsavel.tina.controller;

import edu.belsavel.tina.model.TinaDocument;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the desktop proposal editor's edit context (not available here): holds the current
 * document and tells the listeners when it changes.
 */
public class TinaContext {

    private final List<TinaCurrentDocumentListener> fListeners = new ArrayList<>();
    private TinaDocument fCurrentDocument;

    public TinaDocument getCurrentDocument() {
        return fCurrentDocument;
    }

    public void setCurrentDocument(TinaDocument iDocument) {
        TinaDocument lOld = fCurrentDocument;
        fCurrentDocument = iDocument;
        if (lOld != iDocument) {
            for (TinaCurrentDocumentListener lListener : new ArrayList<>(fListeners)) {
                lListener.currentDocumentChanged(lOld, iDocument);
            }
        }
    }

    public void addCurrentDocumentListener(TinaCurrentDocumentListener iListener) {
        fListeners.add(iListener);
    }
}
