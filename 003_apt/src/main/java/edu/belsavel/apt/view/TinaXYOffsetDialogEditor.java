/*
 * TinaXYOffsetDialogEditor edits a TinaXYOffsetField in a separate window instead of inside the
 * cell. The table cell shows only a label, while one reused dialog hosts an XYOffsetPanel holding
 * the field's offset. When the dialog is closed it is disposed and editing is stopped. The table's
 * value then comes from the panel through getCellEditorValue.
 */
package edu.belsavel.apt.view;

import edu.belsavel.apt.model.TinaXYOffsetField;
import edu.belsavel.apt.model.XYOffset;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractCellEditor;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * A table cell editor for XYOffset
 */
public class TinaXYOffsetDialogEditor extends AbstractCellEditor implements TableCellEditor {

    protected JLabel fLabel = new JLabel();
    protected XYOffsetPanel fXYOffsetPanel = new XYOffsetPanel();
    protected JScrollPane fScrollPane = new JScrollPane(fXYOffsetPanel);
    protected JDialog fDialog = new JDialog();

    public TinaXYOffsetDialogEditor() {
        fDialog.getContentPane().add(fScrollPane);
        fDialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // stopCellEditing fires editing-stopped, which makes the table read
                // getCellEditorValue, the panel's current offset.
                fDialog.dispose();
                stopCellEditing();
            }
        });
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        if (value instanceof TinaXYOffsetField) {
            // The field's value is cast to XYOffset, so any other stored type throws
            // ClassCastException.
            fXYOffsetPanel.setXYOffset((XYOffset)((TinaXYOffsetField)value).getValue());
            fDialog.setTitle("Editing " + ((TinaXYOffsetField)value).getName());
            fDialog.setSize(600, 100);
            // A JDialog built with no arguments is modeless, so this returns at once and the cell
            // shows the label while the dialog stays open.
            fDialog.show();
            fLabel.setText("Editing...");
        }
        return fLabel;
    }

    public Object getCellEditorValue() {
        return fXYOffsetPanel.getXYOffset();
    }
}
