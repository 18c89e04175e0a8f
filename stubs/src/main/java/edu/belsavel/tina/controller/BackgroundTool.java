package edu.belsavel.tina.controller;

/**
 * Stand-in for the desktop proposal editor's tool interfaces (not available here): a tool with no
 * view of its own, which the host activates on a thread of its own, leaving the current view.
 */
public interface BackgroundTool {
}
