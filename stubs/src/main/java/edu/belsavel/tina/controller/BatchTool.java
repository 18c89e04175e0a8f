package edu.belsavel.tina.controller;

import edu.belsavel.tina.model.TinaDocumentElement;

/**
 * Stand-in for the desktop proposal editor's tool interfaces (not available here): a tool the
 * host can run over the elements of a document of the given classes.
 */
public interface BatchTool {

    Class[] getBatchProcessingClasses();

    void batchProcess(TinaDocumentElement iElement);
}
