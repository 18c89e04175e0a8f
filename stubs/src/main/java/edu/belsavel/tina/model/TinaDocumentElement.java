package edu.belsavel.tina.model;

import edu.belsavel.util.PropertyChangeDispatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.jdom2.Element;

/**
 * Stand-in for an element of the desktop proposal editor's document model (not available here): a
 * named element with fields and child elements. A child added is told to the listeners as the
 * property "Elements" (new value the added child). Elements sort in the order they were made.
 */
public class TinaDocumentElement extends PropertyChangeDispatcher implements Comparable<TinaDocumentElement> {

    private static final AtomicLong sMade = new AtomicLong();

    private final long fOrder = sMade.getAndIncrement();
    protected final String fName;
    protected final List<TinaField> fFields = new ArrayList<>();
    protected final List<TinaDocumentElement> fChildren = new ArrayList<>();
    protected TinaDocumentElement fParent;

    public TinaDocumentElement(String iName) {
        fName = iName;
    }

    /** Adds a field with its first value. */
    public TinaField addField(String iName, Object iValue) {
        TinaField lField = new TinaField(this, iName, iValue);
        fFields.add(lField);
        return lField;
    }

    public TinaField[] getProperties() {
        return fFields.toArray(new TinaField[0]);
    }

    public void add(TinaDocumentElement iChild) {
        fChildren.add(iChild);
        iChild.fParent = this;
        setChanged(true);
        firePropertyChange("Elements", null, iChild);
    }

    /** The elements below this one, depth first, after this one itself when iIncludeSelf. */
    public List<TinaDocumentElement> getAllChildren(boolean iIncludeSelf) {
        List<TinaDocumentElement> lAll = new ArrayList<>();
        if (iIncludeSelf) {
            lAll.add(this);
        }
        for (TinaDocumentElement lChild : fChildren) {
            lAll.addAll(lChild.getAllChildren(true));
        }
        return lAll;
    }

    /** Marks the document this element is in as changed (or saved). */
    public void setChanged(boolean iChanged) {
        if (fParent != null) {
            fParent.setChanged(iChanged);
        }
    }

    @Override
    public int compareTo(TinaDocumentElement iOther) {
        return Long.compare(fOrder, iOther.fOrder);
    }

    @Override
    public String toString() {
        return fName;
    }

    /** The element, its fields and its children as XML. */
    Element getDomElement() {
        Element lElement = new Element("Element").setAttribute("name", fName);
        for (TinaField lField : fFields) {
            lElement.addContent(new Element("Field").setAttribute("name", lField.getName())
                    .setText(lField.getValue() == null ? "" : lField.getValue().toString()));
        }
        for (TinaDocumentElement lChild : fChildren) {
            lElement.addContent(lChild.getDomElement());
        }
        return lElement;
    }
}
