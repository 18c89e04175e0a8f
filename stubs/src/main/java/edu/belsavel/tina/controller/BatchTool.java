package edu.belsavel.tina.controller;

/**
 * Stand-in for the desktop proposal editor's tool interfaces (not available here): a tool the
 * host can run over the elements of a document. The example host runs no batch, so it has no
 * members here.
 */
public interface BatchTool {
}
