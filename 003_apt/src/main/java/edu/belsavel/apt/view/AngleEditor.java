/*
 * AngleEditor is a Swing table cell editor that shows an AngleField as a number box beside a unit
 * combo box. getTableCellEditorComponent binds the field and copies its angle into both widgets
 * through update. Edits flow back through getCellEditorValue, which builds a fresh Angle from the
 * widgets. That Angle is written into the bound field when a unit is chosen, when the number box
 * fires an action, and when the number box loses focus. Every listener uses fAngle, so a cell must
 * be bound before any widget event arrives.
 */
package edu.belsavel.apt.view;

import edu.belsavel.apt.model.Angle;
import edu.belsavel.apt.model.AngleField;
import edu.belsavel.tina.table.FloatField;
import edu.belsavel.tina.table.TinaTableCellEditor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.AbstractCellEditor;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JTable;

public class AngleEditor extends AbstractCellEditor implements TinaTableCellEditor {

    /**
     * The field being edited. It is replaced whenever an AngleField is passed in, and all
     * listeners write into it.
     */
    protected AngleField fAngle;
    protected FloatField fValue = new FloatField();
    protected JComboBox fUnits = new JComboBox(Angle.UNITS);
    protected Box fBox = Box.createHorizontalBox();
    
    public AngleEditor() {
        fBox.add(fValue);
        fBox.add(fUnits);
        // The listeners are added once here, since the editor is reused for every edit.
        // Choosing a unit writes the angle back and moves focus on at once.
        fUnits.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                stopCellEditing(fUnits);
            }
        });
        
        fValue.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Only the accept command ends the edit and moves focus on. The write on the next
                // line runs for every action, so an accept stores the angle twice.
                if (e.getActionCommand().equals("notify-field-accept")) {
                    stopCellEditing(fValue);
                }
                fAngle.setValue(getCellEditorValue());
            }
        });
        
        fValue.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent focusevent) {
                if (getCellEditorValue() != null) {
                    fAngle.setValue(getCellEditorValue());
                }
            }
        });
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // Any other value keeps the previous binding and widget contents, and the same box is
        // still returned.
        if (value instanceof AngleField) {
            fAngle = (AngleField)value;
            update();
        }
        return fBox;
    }

    /**
     * Writes the angle and passes focus to the next component. It does not notify
     * AbstractCellEditor listeners, and it always reports success.
     */
    public boolean stopCellEditing(Component component) {
        fAngle.setValue(getCellEditorValue());
        component.transferFocus();
        return true;
    }

    /**
     * A new Angle is built on every call from the current text and the selected unit.
     */
    public Object getCellEditorValue() {
        Angle lAngle = new Angle();
        lAngle.setAngle(fValue.getValue());
        lAngle.setUnits((String)fUnits.getSelectedItem());
        return lAngle;
    }

    public void update() {
        Angle lAngle = (Angle)fAngle.getValue();
        // With no angle only the text is cleared, and the unit box keeps the unit from the
        // previous edit.
        if (lAngle == null) {
            fValue.setText("");
        } else {
            fValue.setValue(lAngle.getAngle());
            fUnits.setSelectedItem(lAngle.getUnits());
        }
    }
}
