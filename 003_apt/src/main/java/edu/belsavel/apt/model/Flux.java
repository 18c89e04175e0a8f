/*
 * Models a flux entry as three strings (type, value and uncertainty) that are shown and edited as
 * one text of the form type = value ± uncertainty. The nested FluxConstrainedString renders that
 * text from the owner's fields and parses edited text back into them, so the owner's strings hold
 * the state and the string object is a view. initializeFromDom and initializeDomElement read and
 * write the three as Type, Value and Uncertainty children.
 */
package edu.belsavel.apt.model;

import edu.belsavel.tina.model.AbstractTinaDocumentElement;
import edu.belsavel.tina.model.ConstrainedString;
import edu.belsavel.tina.model.DefaultTinaField;
import edu.belsavel.tina.model.TinaField;

import java.beans.PropertyChangeEvent;
import java.util.StringTokenizer;

import org.jdom.Element;

public class Flux extends AbstractTinaDocumentElement {

    public static final String FLUXVALUE = "FluxValue";

    public FluxConstrainedString fFluxValue;
    public String fType;
    public String fFlux;
    public String fUncertainty;

    protected final TinaField FLUXF = new DefaultTinaField(this, FLUXVALUE);

    /**
     * Type names given to FluxConstrainedString as its choice list.
     */
    private static final String[] fTypeList = new String[]{"SURF()", "TYPE", "A()", "F()", "F-CONT()", "F-LINE()", "U", "B", "V", "R", "I", "J", "H", "K", "B-V", "E(B-V)", "W-LINE()", "SURF-CONT()", "SURF-LINE()", "SIZE"};

    public Flux() {
        setProperties(new TinaField[]{FLUXF});
        fFluxValue = new FluxConstrainedString(this);
    }

    public Flux(Element elem) {
        this();
        initializeFromDom(elem);
    }

    public String getFluxValue() {
        // fFluxValue is assigned in the constructor, initializeFromDom and setFluxValue.
        return (fFluxValue.toString());
    }

    public void setFluxValue(String value) {
        // The comparison is on rendered text, so setting the same text fires no event. Otherwise a
        // new view is built, and its setValue splits the text into the owner's fields before the
        // change is announced with the old text and the new view.
        if (!fFluxValue.toString().equals(value)) {
            String oldValue = fFluxValue.toString();
            fFluxValue = new FluxConstrainedString(this, value, fTypeList);
            fFluxValue.setValue(value);
            firePropertyChange(new PropertyChangeEvent(this, FLUXVALUE, oldValue, fFluxValue));
        }
    }

    public Element getDomElement() {
        return getDomElement("Flux");
    }

    public Element getDomElement(String tag) {
        Element elem = new Element(tag);
        initializeDomElement(elem);
        return (elem);
    }

    public void initializeFromDom(Element elem) {
        super.initializeFromDom(elem);

        Element nodeStr = elem.getChild("Type");
        if (nodeStr != null) {
            fType = nodeStr.getText();
        }
        nodeStr = elem.getChild("Value");
        if (nodeStr != null) {
            fFlux = nodeStr.getText();
        }
        nodeStr = elem.getChild("Uncertainty");
        if (nodeStr != null) {
            fUncertainty = nodeStr.getText();
        }

        // Rebuilt after the three fields are read so the view's initial text carries them, then
        // stored as the FLUXF property.
        fFluxValue = new FluxConstrainedString(this);
        setNamedProperty(FLUXF, fFluxValue);

    }

    protected void initializeDomElement(Element elem) {
        super.initializeDomElement(elem);

        // Only non-null fields are written, under the child names initializeFromDom reads.
        if (fType != null) {
            elem.addContent(new Element("Type").setText(fType));
        }
        if (fFlux != null) {
            elem.addContent(new Element("Value").setText(fFlux));
        }
        if (fUncertainty != null) {
            elem.addContent(new Element("Uncertainty").setText(fUncertainty));
        }

    }

    public String getTypeName() {
        return ("Flux");
    }

    public String toString() {
        return (new StringBuffer().append("Flux ").append(fType).toString());
    }

    protected Flux that() {
        return (this);
    }

    static class FluxConstrainedString extends ConstrainedString {

        private final Flux owner;

        public FluxConstrainedString(Flux owner, String str, String[] list) {
            super(owner.that(), FLUXVALUE, str, true, list, true);
            this.owner = owner;
        }

        public FluxConstrainedString(Flux owner) {
            super(owner.that(), FLUXVALUE, new StringBuffer().append(owner.fType).append(" = ").append(owner.fFlux).append(" ").append(((char) 0x00B1)).append(" ").append(owner.fUncertainty).toString(), true, fTypeList, true);
            this.owner = owner;
        }

        /**
         * Splits on spaces, '=', '~' and the ± sign, assigning tokens in order to type, value and
         * uncertainty; for example, V = 12.5 ± 0.2 gives V, 12.5 and 0.2. Missing tokens leave the
         * old fields in place, and extra tokens are ignored.
         */
        public void setValue(String _value) throws IndexOutOfBoundsException {

            StringTokenizer st = new StringTokenizer(_value, " =~" + ((char) 0x00B1));
            if (st.hasMoreTokens()) {
                owner.fType = st.nextToken();
            }
            if (st.hasMoreTokens()) {
                owner.fFlux = st.nextToken();
            }
            if (st.hasMoreTokens()) {
                owner.fUncertainty = st.nextToken();
            }

        }

        /**
         * Built from the owner's fields on every call, so it reflects both parses made by setValue
         * and direct field writes; null fields print as null.
         */
        public String toString() {

            return (new StringBuffer().append(owner.fType).append(" = ").append(owner.fFlux).append(" ").append(((char) 0x00B1)).append(" ").append(owner.fUncertainty).toString());
        }
    }

}
