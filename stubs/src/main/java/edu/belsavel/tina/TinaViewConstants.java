package edu.belsavel.tina;

import java.awt.event.InputEvent;

/**
 * Stand-in for the view constants of the desktop proposal editor (not available here).
 */
public final class TinaViewConstants {

    /** The modifier of the tools' menu accelerators. */
    public static final int ACTIONKEYMASK = InputEvent.CTRL_DOWN_MASK;

    private TinaViewConstants() {
    }
}
