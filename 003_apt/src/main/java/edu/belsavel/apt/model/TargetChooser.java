/*
 * Records a selection by name and later resolves it to a Target among the legal values.
 * setValue(String) keeps the name as a pending UID, and setSelectionFromUID swaps it for the
 * matching Target. selectionResolvableFromUID tells whether a pending name has a match.
 */
package edu.belsavel.apt.model;

import edu.belsavel.tina.model.ConstrainedSelection;
import edu.belsavel.tina.model.TinaDocumentElement;

import java.util.Iterator;

public class TargetChooser extends ConstrainedSelection {
    
    public TargetChooser(TinaDocumentElement doc, String name) {
        super(doc, name);
    }

    public TargetChooser (TinaDocumentElement doc, String name, boolean required) {
        super(doc, name, required);
    }

    public void setValue(String selectionUID) {
	super.setValue(selectionUID);
	// Kept after the superclass call, so the name stays pending until setSelectionFromUID finds a
	// Target with that name.
	fSelectionUID = selectionUID;
    }

    public void setSelectionFromUID(){
        for (Iterator i = fLegalValues.iterator(); fSelectionUID!=null && i.hasNext();) {
            Object lValue = i.next();
            if(lValue instanceof Target) {
		String targetName = ((Target)(lValue)).getName();
                if(targetName!=null && targetName.equals(fSelectionUID)) {
		    // Cleared before setValue; this also ends the loop, so only the first Target with the
		    // name is chosen.
		    fSelectionUID = null;
		    setValue(lValue, false);
		}
            }
        }
    }


    public boolean selectionResolvableFromUID() {

	boolean isResolvable = false;

	if(fSelectionUID==null) {
            isResolvable = true;
	}
        for (Iterator i = fLegalValues.iterator(); fSelectionUID!=null && i.hasNext();) {
            Object lValue = i.next();
            if(lValue instanceof Target &&
		fSelectionUID.equals(((Target)(lValue)).getName())) isResolvable = true;

	    else if(lValue instanceof String && lValue.equals(fSelectionUID)) isResolvable = true;
	}

	return isResolvable;
    }
    
    public Object getSelectionUID() {
        if (fValue instanceof Target) {
           return ((Target)fValue).getName();
        }
        return super.getSelectionUID();
    }
}
