/*
 * TinaXYOffsetEditor edits a TinaXYOffsetField with an XYOffsetPanel placed directly in the cell.
 * Each call with such a field builds a new panel and loads the field's offset into it through
 * update. When no JTable is given, the panel's children are wired so that a combo box choice
 * commits and moves focus on, and other children commit on focus loss. Committing stores the
 * panel's getXYOffset into the field. getCellEditorValue, update and stopCellEditing use the most
 * recent panel and field, so a field must be passed in first.
 */
package edu.belsavel.apt.view;

import edu.belsavel.apt.model.TinaXYOffsetField;
import edu.belsavel.apt.model.XYOffset;
import edu.belsavel.tina.table.TinaTableCellEditor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;

/**
 * A table cell editor for XYOffset
 */
public class TinaXYOffsetEditor extends AbstractCellEditor implements TinaTableCellEditor {

    protected XYOffsetPanel fXYOffsetPanel;
    protected TinaXYOffsetField fTinaCoordinates;
    protected JTable fJTable;

    public TinaXYOffsetEditor() { }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        if (value instanceof TinaXYOffsetField) {
            // A fresh panel per edit means listeners added for earlier edits stay on the old
            // panels and never pile up.
            fXYOffsetPanel = new XYOffsetPanel();
            fTinaCoordinates = (TinaXYOffsetField)value;
            update();
            // Listeners are attached only when table is null. With a table, the panel is returned
            // without them.
            if (table == null) {
                // Only direct children of the panel are visited, so components nested inside child
                // containers get no listener.
                for (int i=0; i<fXYOffsetPanel.getComponents().length; i++) {
                    final Component lComponent = fXYOffsetPanel.getComponent(i);
                    if (lComponent instanceof JComboBox) {
                        ((JComboBox)lComponent).addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                                stopCellEditing(lComponent);
                            }
                        });
                    } else {
                        lComponent.addFocusListener(new FocusAdapter() { public void focusLost(FocusEvent focusevent) { if (getCellEditorValue() != null) fTinaCoordinates.setValue(getCellEditorValue()); } });
                    }
                }
            }
        }
        // For a value that is not a TinaXYOffsetField, this returns the previous panel, or null
        // before any field has been passed.
        return fXYOffsetPanel;
    }

    public boolean stopCellEditing(Component component) {
        fTinaCoordinates.setValue(getCellEditorValue());
        component.transferFocus();
        return true;
    }

    public Object getCellEditorValue() {
        return fXYOffsetPanel.getXYOffset();
    }

    public void update() {
        fXYOffsetPanel.setXYOffset((XYOffset)fTinaCoordinates.getValue());
    }

}
