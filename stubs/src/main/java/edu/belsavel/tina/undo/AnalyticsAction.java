package edu.belsavel.tina.undo;

import edu.belsavel.apt.tracking.AnalyticsTracker;

import javax.swing.AbstractButton;

/**
 * Stand-in for the desktop proposal editor's tracked actions (not available here).
 */
public final class AnalyticsAction {

    private AnalyticsAction() {
    }

    /** Each press of the button is tracked as an event of the category, labelled with the button's text. */
    public static void addListner(AbstractButton iButton, AnalyticsTracker.Category iCategory) {
        iButton.addActionListener(e -> AnalyticsTracker.getInstance().trackEvent(iCategory, iButton.getText()));
    }
}
