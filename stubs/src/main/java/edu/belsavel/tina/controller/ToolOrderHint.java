package edu.belsavel.tina.controller;

/**
 * Stand-in for the desktop proposal editor's tool interfaces (not available here): a tool that
 * tells where it goes among the tools; the host orders tools by this number.
 */
public interface ToolOrderHint {

    int getOrderHint();
}
