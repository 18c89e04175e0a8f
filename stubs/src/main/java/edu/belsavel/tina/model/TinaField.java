package edu.belsavel.tina.model;

/**
 * Stand-in for a field of the desktop proposal editor's document model (not available here): a
 * named value of an element; a change is told to the element's listeners under the field's name.
 */
public class TinaField {

    private final TinaDocumentElement fOwner;
    private final String fName;
    private Object fValue;

    public TinaField(TinaDocumentElement iOwner, String iName, Object iValue) {
        fOwner = iOwner;
        fName = iName;
        fValue = iValue;
    }

    public String getName() {
        return fName;
    }

    public Object getValue() {
        return fValue;
    }

    public void setValue(Object iValue) {
        Object lOld = fValue;
        fValue = iValue;
        fOwner.setChanged(true);
        fOwner.firePropertyChange(fName, lOld, iValue);
    }
}
