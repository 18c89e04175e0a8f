/*
 * Represents a signed angular offset that the AbstractTinaAngle base stores in degrees and that is
 * displayed in arcminutes or arcseconds, with an editable combo box listing those two units. The
 * constructor sets the base conversion and sign rules. Each setValue overload ends in the base
 * parser, and toString scales the stored degrees for display.
 */
package edu.belsavel.apt.model;

import edu.belsavel.tina.model.AbstractTinaAngle;
import edu.belsavel.tina.model.TinaConstrainedEntry;
import edu.belsavel.tina.model.TinaDocumentElement;

import javax.swing.JComboBox;

public class ETAOffset extends AbstractTinaAngle implements TinaConstrainedEntry {

    /**
     * Static fields are set before instance fields, so the unit list already exists when this box
     * is built.
     */
    private JComboBox fComboBox = new JComboBox(fUnitList);

    private static final String[] fUnitList = new String[]{"ArcMin", "ArcSec"};

    protected static final String XMLNAME = "ETAOff";

    public ETAOffset(TinaDocumentElement parent, String name) {
        this(parent, name, false);
    }

    public ETAOffset(TinaDocumentElement parent, String name, boolean guiOnly) {
        super(parent, name, guiOnly);
        fComboBox.setEditable(true);

        // Set support strings and conversion numbers
        fCurrentUnits = "ArcMin";
        fDeltaUnits = "ArcSec";
        fSecondsPerDegree = 3600;
        fRangeCheck = false;

        // A leading sign is allowed
        fSignAllowed = true;
    }

    public JComboBox getCombo() {
        return (fComboBox);
    }

    public void setValue(Object newValue) {
        setValue(newValue, true);
    }

    public void setValue(Object newValue, boolean fireChangeEvent) {
        try {
            setValue(newValue.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setValue(String newValue) throws IndexOutOfBoundsException {
        super.setValue(newValue);
    }

    /**
     * Scales degrees by 60 or 3600. For example, 0.5 degrees with an uncertainty of 0.25 shows as
     * 30 and 15 arcminutes, and units other than the two listed give an empty string.
     */
    public String toString() {
        String retVal = "";
        if (fCurrentUnits.equals("ArcMin")) {
            retVal = new StringBuffer().append(fSign).append(fDegrees * 60).append("\' ").append(((char) 0x00B1)).append(" ").append(fUncertainty * 60).append("\'").toString();
        } else if (fCurrentUnits.equals("ArcSec")) {
            retVal = new StringBuffer().append(fSign).append(fDegrees * 3600).append("\" ").append(((char) 0x00B1)).append(" ").append(fUncertainty * 3600).append("\"").toString();
        }
        return retVal;
    }
}
