/*
 * Wraps a single XYOffset as an editable field, passes changes to the superclass and can post an
 * edit; it also supplies an inline or dialog table editor.
 */
package edu.belsavel.apt.model;

import edu.belsavel.apt.view.TinaXYOffsetDialogEditor;
import edu.belsavel.apt.view.TinaXYOffsetEditor;
import edu.belsavel.tina.model.AbstractTinaField;
import edu.belsavel.tina.model.TinaDocumentElement;

import javax.swing.table.TableCellEditor;

/**
 * An implementation of the Tina Field interface that is a container for a TinaXYOffset object
 */
public class TinaXYOffsetField extends AbstractTinaField {
    XYOffset fValue;

    public TinaXYOffsetField(TinaDocumentElement parent, String fulDescriptor, XYOffset initialValue) {
	super(parent, fulDescriptor);
	// May be null; the two-argument constructor starts the field empty this way.
	fValue = initialValue;
    }

    public  TinaXYOffsetField(TinaDocumentElement parent, String fieldDescriptor) {
	this(parent, fieldDescriptor, null);
    }

    public Object getValue() {
	return fValue;
    }

    public void setValue(Object value) {
	setValue(value, true);
    }

    public void setValue(Object value, boolean postEdit) {
	// Null also fails the instanceof test, so once the field holds a value, setValue cannot clear
	// it.
	if(!(value instanceof XYOffset)) {
	    throw new UnsupportedOperationException("An unexpected data type was sent to this field: "+(value == null ? null : value.getClass()));
	} else if(fValue != value) {
	    XYOffset oldValue = fValue;
	    fValue = (XYOffset)value;
	    super.setValue(value, oldValue);
	    if(postEdit) {
		postEdit(value, oldValue);
	    }
	}
    }

    /*
     * Returns a String representation of the entire XYOffset
     */
    public String toString() {
	if(fValue == null) {
	    return null;
	}
	else {
	    return fValue.toString();
	}
    }

    /**
     * Style 1 gives the inline editor, style 2 the dialog editor, and any other value returns
     * null.
     */
    public TableCellEditor getCellEditor(int editorStyle) {
        TableCellEditor result = null;
        switch (editorStyle) {
          case 1:
            result = new TinaXYOffsetEditor();
        break;
          case 2:
            result = new TinaXYOffsetDialogEditor();
	}
        return result;
    }

}
