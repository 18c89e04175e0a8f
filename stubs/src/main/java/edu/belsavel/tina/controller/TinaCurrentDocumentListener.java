package edu.belsavel.tina.controller;

import edu.belsavel.tina.model.TinaDocument;

/**
 * Stand-in for the desktop proposal editor's tool interfaces (not available here): told by the
 * TinaContext when its current document changes. A listener implements either form.
 */
public interface TinaCurrentDocumentListener {

    default void currentDocumentChanged() {
    }

    default void currentDocumentChanged(TinaDocument iOld, TinaDocument iNew) {
        currentDocumentChanged();
    }
}
