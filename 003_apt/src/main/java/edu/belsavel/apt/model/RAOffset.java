package edu.belsavel.apt.model;

import edu.belsavel.tina.model.AbstractTinaAngle;
import edu.belsavel.tina.model.TinaConstrainedEntry;
import edu.belsavel.tina.model.TinaDocumentElement;

import javax.swing.JComboBox;

/**
 * A signed right ascension offset, displayed in seconds or in degrees.
 */
public class RAOffset extends AbstractTinaAngle implements TinaConstrainedEntry
{
    private JComboBox fComboBox = new JComboBox(fUnitList);
    /**
     * Static fields are initialized before instance fields, so fUnitList is already set when
     * fComboBox is built.
     */
    private static final String[] fUnitList = {"Seconds", "Degrees."};
    protected static final String XMLNAME = "RAOffset";


    /**
     * Constructor for a non-editable field.
     */
    public RAOffset(TinaDocumentElement owner, String name)
    {
        this(owner, name, false);
    }

    /**
     * Constructor that also specifies whether the field is editable.
     */
    public RAOffset(TinaDocumentElement owner, String name, boolean editable)
    {
        super(owner, name, editable);
        fComboBox.setEditable(true);
        fCurrentUnits = "Seconds";
        fDeltaUnits = "ArcSec";
        // Here a second means an arcsecond, so there are 3600 per degree, unlike the 240 time
        // seconds used by RA.
        fSecondsPerDegree = 60.0f*60.0f;
        fSignAllowed = true;
    }

    public JComboBox getCombo(){return fComboBox;}

    /**
     * Sets the value of the field.  This method delegates directly
     * to <i>setValue(Object value, boolean notifyDocument)</i>.
     * @see #setValue(Object, boolean)
     */
    public void setValue(Object value)
    {

        setValue(value,true);

    }


    /**
     * Sets the value of the field from the string form of the value.
     * The notify flag is not used; errors are printed.
     */

    public void setValue(Object value, boolean notifyDocument)
    {
        // The notify flag is ignored. A null value raises a NullPointerException inside the try,
        // which is caught and printed.
        try
        {
            setValue(value.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Specifies the value of the field from an encoded string value.  The
     * format of the string is not particularly flexible.  If something's
     * not right, then an IndexOutOfBoundsException is thrown.
     */
    public void setValue(String value) throws IndexOutOfBoundsException
    {
        super.setValue(value);
    }



    /**
     * Translates the offset into something like this ("+12.5S ")
     */
    public String toString()
    {
        String val = "";

        if (fCurrentUnits.equals("Degrees."))
        {
            val = val + fSign + fDegrees + "D ";
            if (!fDeltaUnits.equals("None"))
            {
                val = val + "\u00B1 " + fUncertainty + "D";
            }
        }
        else
        {
            // The offset is held in degrees and shown in seconds. For example, 0.0025 degrees
            // becomes 9.0S. The uncertainty is shown in seconds for every delta unit except
            // "None".
            val = val + fSign + (fDegrees * 3600.0f) + "S ";
            if (!fDeltaUnits.equals("None"))
            {
                val = val + "\u00B1 " + (fUncertainty * 3600.0f) + "S";
            }
        }

        return val;
    }
}
