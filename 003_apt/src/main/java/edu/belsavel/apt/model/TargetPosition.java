/*
 * Holds the coordinate-source and plate-ID fields shared by target positions, and leaves
 * coordinates to subclasses. Both constructors build the two fields and tie the plate ID's
 * required and editable state to the coordinate source through a property listener. They also add
 * a shared validater that warns on engineering plate IDs, and the element-based constructor then
 * loads from the DOM. Subclasses may set RA and Dec uncertainties in degrees, which fire property
 * changes, and toDegrees converts arc and time units to degrees.
 */
package edu.belsavel.apt.model;

import com.ibm.regex.RegularExpression;

import edu.belsavel.tina.model.AbstractTinaDocumentElement;
import edu.belsavel.tina.model.ConstrainedString;
import edu.belsavel.tina.model.DefaultTinaField;
import edu.belsavel.util.HelpSets;
import edu.belsavel.util.diagnostics.Diagnosable;
import edu.belsavel.util.diagnostics.Validater;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import jsky.science.Coordinates;

import org.jdom.Element;

/**
 * An abstract class representing the generic TargetPosition element and the
 * other classes that extend it.
 */
public abstract class TargetPosition extends AbstractTinaDocumentElement {
    public static final String ARCSECS = "Arcsec";

    public static final String ARCMINS = "Arcmin";

    public static final String SECS = "Secs";

    public static final String MINS = "Mins";

    public static final String DEGREES = "Degrees";

    // Conversions values that may be setup by subclasses
    protected Float fRaUncDegrees = null;

    protected Float fDecUncDegrees = null;

    /**
     * Shared by every instance; stays null if the image cannot be loaded, because the static block
     * ignores the exception.
     */
    protected static Icon sIcon = null;

    static {
        try {
            Class clazz = classForName("edu.belsavel.apt.model.TargetPosition");
            sIcon = new ImageIcon(clazz.getResource("/resources/images/TargetPositionIcon.gif"));
        } catch (Exception ex) {
        }
    }

    public static final String PLATEID = "Plate ID";

    public static final String COORDINATE = "Coordinate Source";

    /**
     * Defaults to GUIDE_STAR_CATALOG.
     */
    public ConstrainedString fCoordSource;

    protected final DefaultTinaField fPlateID;

    private static final String[] sSourceList = { "GUIDE_STAR_CATALOG",
            "GSC_SURVEY_PLATE", "HST_IMAGE", "IMAGE_TIED_TO_GSC_FRAME",
            "PPM_STAR_CATALOGUE", "HIPPARCOS_INPUT_CATALOGUE",
            "HIPPARCOS/TYCHO_CATALOGUE" };

    /**
     * Constructor
     */
    public TargetPosition() {
        fCoordSource = new ConstrainedString(this, COORDINATE, "GUIDE_STAR_CATALOG", true, sSourceList, true);
        // Lets the field hold a coordinate source that is not in sSourceList.
        fCoordSource.setAllowsOther(true);
        fPlateID = new DefaultTinaField(this, PLATEID, true);
        addPropertyChangeListener(COORDINATE, new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                String coordSourceString = (String) event.getNewValue();
                // Only the first four sources need a plate ID. For example, HST_IMAGE makes it
                // required and editable, while PPM_STAR_CATALOGUE, an other value or null makes it
                // neither.
                boolean selected = coordSourceString != null && (coordSourceString.equals("GUIDE_STAR_CATALOG") || coordSourceString.equals("GSC_SURVEY_PLATE") || coordSourceString.equals("HST_IMAGE") || coordSourceString.equals("IMAGE_TIED_TO_GSC_FRAME"));
                fPlateID.setRequired(selected);
                fPlateID.setEditable(selected);
            }
        });
        // sPlateIDCheck is static, so each new position adds the same shared validater instance.
        addValidater(sPlateIDCheck);
        fPlateID.setHelpSetAndTag("FTARPOS_GSSS", HelpSets.PII_INSTR);
        fCoordSource.setHelpSetAndTag("FTAR_CoordSource", HelpSets.PII_INSTR);
    }

    /**
     * Constructor
     * 
     * @param element
     *            The XML DOM element from which this TargetPosition object
     *            will be constructed.
     */
    public TargetPosition(Element element) {
        // Builds the same fields as the default constructor but sets no help tags.
        fCoordSource = new ConstrainedString(this, COORDINATE, "GUIDE_STAR_CATALOG", true, sSourceList, true);
        fCoordSource.setAllowsOther(true);
        fPlateID = new DefaultTinaField(this, PLATEID, true);
        addPropertyChangeListener(COORDINATE, new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                String coordSourceString = (String) event.getNewValue();
                boolean selected = coordSourceString != null && (coordSourceString.equals("GUIDE_STAR_CATALOG") || coordSourceString.equals("GSC_SURVEY_PLATE") || coordSourceString.equals("HST_IMAGE") || coordSourceString.equals("IMAGE_TIED_TO_GSC_FRAME"));
                fPlateID.setRequired(selected);
                fPlateID.setEditable(selected);
            }
        });
        addValidater(sPlateIDCheck);
        // Runs last, after the listener and validater are registered, so any COORDINATE change
        // fired while loading reaches the listener.
        initializeFromDom(element);
    }

    public Icon getIcon() {
        return sIcon;
    }

    /**
     * @return the coordinate source of this Target Position
     */
    public String getCoordinateSource() {
        return (String) getNamedProperty(fCoordSource);
    }

    /**
     * Sets the coordinate source for this Target Position
     * 
     * @param CoordinateSource
     *            The new coordinate source.
     */
    public void setCoordinateSource(String CoordinateSource) {
        setNamedProperty(fCoordSource, CoordinateSource);
    }

    /**
     * @return The PlateID of this Target Position.
     * 
     */
    public String getPlateId() {
        return (String) getNamedProperty(fPlateID);
    }

    /**
     * @return The PlateID of this Target Position.
     * 
     */
    public String getPlateID() {
        // Same as getPlateId; both names read the one fPlateID field.
        return getPlateId();
    }

    /**
     * Sets the PlateID of this Target Position.
     * 
     * @param plateID
     *            The new PlateID value.
     */
    public void setPlateID(String plateID) {
        setNamedProperty(fPlateID, plateID);
    }

    public abstract Coordinates getCoordinates();

    public abstract void setCoordinates(Coordinates coord);

    public Element getDomElement() {
        Element element = new Element("TargetPosition");
        initializeDomElement(element);
        return element;
    }

    /**
     * Converts a number to degrees based on the specified units. Returns a Float
     * containing the value. Return null if any parameter is null.
     */

    public static Float toDegrees(Float number, String units) {
        // Right ascension time units convert at 15 degrees per hour, so 1 Secs is 1/240 degree and
        // 1 Mins is 1/4 degree. For example, 120 Secs gives 0.5 and 30 Arcmin also gives 0.5.
        // Units that match none of the five constants, including null, leave the result null.
        Float value = null;
        if (number != null) {
            if (ARCSECS.equals(units)) {
                value = new Float(number.floatValue() / 3600);
            } else if (ARCMINS.equals(units)) {
                value = new Float(number.floatValue() / 60);
            } else if (DEGREES.equals(units)) {
                // Degrees returns the same Float object that was passed in, not a new one.
                value = number;
            } else if (SECS.equals(units)) {
                value = new Float(number.floatValue() / 240);
            } else if (MINS.equals(units)) {
                value = new Float(number.floatValue() / 4);
            }
        }
        return value;
    }

    /**
     * Returns a RA uncertainty in degrees.
     */
    public Float getRaUncDegrees() {
        return fRaUncDegrees;
    }

    public Float getDecUncDegrees() {
        return fDecUncDegrees;
    }

    /**
     * Changes the RA uncertainty in degrees.
     */
    protected void setRaUncDegrees(final Float uncertainty) {
        Float oldRaUncertainty = fRaUncDegrees;
        fRaUncDegrees = uncertainty;
        // Fires an event with the old and new values so listeners on Ra Unc Degrees see the
        // change; setDecUncDegrees does the same for Dec Unc Degrees.
        firePropertyChange(new PropertyChangeEvent(this, "Ra Unc Degrees", oldRaUncertainty, fRaUncDegrees), false);
    }

    protected void setDecUncDegrees(final Float uncertainty) {
        Float oldDecUncertainty = fDecUncDegrees;
        fDecUncDegrees = uncertainty;
        firePropertyChange(new PropertyChangeEvent(this, "Dec Unc Degrees", oldDecUncertainty, fDecUncDegrees), false);
    }

    /**
     * Matches exactly ZZZ followed by one of Q, R, T, U, V, W, X or Z: ZZZQ matches, while ZZZA
     * and ZZZQ1 do not.
     */
    private static RegularExpression sEngPlateID = new RegularExpression(
            "^ZZZ[QRTUVWXZ]$");

    private static Validater sPlateIDCheck = new Validater(
            new String[] { PLATEID },
            "This Plate ID may only be used with engineering proposals",
            Validater.WARNING) {

        // Raises the warning only for a non-null plate ID that matches sEngPlateID. The cast
        // assumes the diagnosable is a TargetPosition.
        public boolean requiresDiagnostic(Diagnosable diagnosable) {
            TargetPosition targetPosition = (TargetPosition) diagnosable;
            String plateID = targetPosition.getPlateId();
            return (plateID != null) && (sEngPlateID.matches(plateID));
        }
    };

    @Override
    protected Diagnosable objectForDiagnostic(Diagnosable objectFromDiagnostic) {
        TargetPosition targetPosition = ((TargetPosition) objectFromDiagnostic);
        // Maps the diagnosed position to its plate ID field, not to the position as a whole.
        return targetPosition.fPlateID;
    }

    /*
     * Required method for working with Class.forName
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            // Rethrown as NoClassDefFoundError, an Error, so the catch (Exception) in the static
            // block does not catch it.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
