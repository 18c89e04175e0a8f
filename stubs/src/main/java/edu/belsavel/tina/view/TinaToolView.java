package edu.belsavel.tina.view;

import javax.swing.JComponent;

/**
 * Stand-in for the desktop proposal editor's tool view interface (not available here): the
 * component the host shows for a tool.
 */
public interface TinaToolView {

    JComponent getJComponent();
}
