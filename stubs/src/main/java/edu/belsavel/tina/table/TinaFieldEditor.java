package edu.belsavel.tina.table;

import java.awt.Component;
import java.awt.KeyboardFocusManager;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Stand-in for the desktop proposal editor's field editors (not available here).
 */
public final class TinaFieldEditor {

    private TinaFieldEditor() {
    }

    /** Ends the edit of the table that holds the keyboard focus, keeping the value typed. */
    public static void stopCurrentEditing() {
        Component lFocus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        JTable lTable = lFocus instanceof JTable ? (JTable) lFocus
                : (JTable) SwingUtilities.getAncestorOfClass(JTable.class, lFocus);
        if (lTable != null && lTable.isEditing()) {
            lTable.getCellEditor().stopCellEditing();
        }
    }
}
