package edu.belsavel.apt.model;

import edu.belsavel.tina.model.AbstractTinaAngle;
import edu.belsavel.tina.model.TinaConstrainedEntry;
import edu.belsavel.tina.model.TinaDocumentElement;

import javax.swing.JComboBox;

/**
 * A right ascension angle field, displayed either in hours, minutes and seconds or in degrees.
 */
public class RA extends AbstractTinaAngle implements TinaConstrainedEntry
{
    /**
     * Static fields are initialized before instance fields, so fUnitList is already set here
     * despite being declared later.
     */
    private JComboBox fComboBox = new JComboBox(fUnitList);
    private static final String[] fUnitList = {"Hours Minutes Seconds", "Degrees."};

    /**
     * Constructor for a non-editable field.
     */
    public RA(TinaDocumentElement owner, String name)
    {
        this(owner, name, false);
    }

    /**
     * Constructor that also specifies whether the field is editable.
     */
    public RA(TinaDocumentElement owner, String name, boolean editable)
    {
        super(owner, name, editable);
        fComboBox.setEditable(true);
        fCurrentUnits = "Hours Minutes Seconds";
        fDeltaUnits = "ArcSec";
        // Twenty-four hours span 360 degrees, so one degree equals 4 time minutes, which is 240
        // time seconds.
        fSecondsPerDegree = 60.0f*4.0f;
    }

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
        // which is caught and printed like any parse failure.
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

    public JComboBox getCombo(){return fComboBox;}


    /**
     * Translates the angle into something like this ("11H 23M 13.0S ")
     */
    public String toString()
    {
        String val = "";

        if (fCurrentUnits.equals("Degrees."))
        {
            // In degree mode the uncertainty is shown in degrees for every delta unit except
            // "None".
            val = val + fDegrees + "D ";
            if (!fDeltaUnits.equals("None"))
            {
                val = val + "\u00B1 " + fUncertainty + "D";
            }
        }
        else
        {
            // Hours and minutes are truncated to whole numbers. Seconds are printed as stored.
            val = val + (int)fHours + "H " + (int)fMinutes + "M " + fSeconds + "S ";
            if (fDeltaUnits.equals("Seconds"))
            {
                // The uncertainty is in degrees, so multiplying by 240 gives time seconds. For
                // example, 0.01 degrees becomes 2.4S.
                val = val + "\u00B1 " + (fUncertainty * 240.0f) + "S";
            }
            else if (fDeltaUnits.equals("Minutes"))
            {
                val = val + "\u00B1 " + (fUncertainty * 4.0f) + "M";
            }
            else if (fDeltaUnits.equals("ArcMin"))
            {
                val = val + "\u00B1 " + (fUncertainty * 60.0f) + "'";
            }
            else if (fDeltaUnits.equals("ArcSec"))
            {
                // Degrees times 3600 gives arcseconds. For example, 0.001 degrees becomes 3.6".
                val = val + "\u00B1 " + (fUncertainty * 3600.0f) + "\"";
            }
            else if (!fDeltaUnits.equals("None"))
            {
                // Any other delta unit except "None" is also displayed in arcseconds.
                val = val + "\u00B1 " + (fUncertainty * 3600.0f) + "\"";
            }
        }

        return val;
    }

}
