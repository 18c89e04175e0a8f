/*
 * Holds an equatorial target position: jsky Coordinates plus separate RA and DEC uncertainties,
 * each a number paired with a units name. These are grouped for display with the superclass
 * coordinate-source and plate-ID fields. A property listener keeps the superclass's degree form of
 * each uncertainty in step whenever a value or its units change. initializeFromDom and
 * initializeDomElement read and write the same XML layout of RA, RAUnc, DEC, DECUnc and Equinox
 * children plus a PlateID attribute, and propFileWriter emits a one-line text form of the same
 * data.
 */
package edu.belsavel.apt.model;

import edu.belsavel.apt.model.toolinterfaces.CoordinatesContainer;
import edu.belsavel.tina.model.ConstrainedFloat;
import edu.belsavel.tina.model.ConstrainedString;
import edu.belsavel.tina.model.TinaCoordinatesField;
import edu.belsavel.tina.model.TinaField;
import edu.belsavel.tina.model.TinaFieldGroup;
import edu.belsavel.util.HelpSets;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.StringTokenizer;

import jsky.science.Coordinates;

import org.jdom.Attribute;
import org.jdom.Element;

public class EquatorialPosition extends TargetPosition implements CoordinatesContainer {

    public static final String XMLNAME = "EquitorialPosition";
    public static final String UNCERTAINTY = "Uncertainty";
    public static final String RA_UNCERT = "RA Uncertainty";
    public static final String DEC_UNCERT = "DEC Uncertainty";
    public static final String RA_UNCERT_UNITS = "RA Uncertainty Units";
    public static final String DEC_UNCERT_UNITS = "DEC Uncertainty Units";
    /**
     * These lists constrain the two units fields, and every entry has a shorthand in
     * getPropFileUnits. The chosen name also serves as the XML attribute name inside RAUnc and
     * DECUnc.
     */
    public static final String[] sRA_UNC_UNITS = new String[]{"Mins", "Secs", "Arcmin", "Arcsec"};
    public static final String[] sDEC_UNC_UNITS = new String[]{"Degrees", "Arcmin", "Arcsec"};

    protected PropertyChangeListener fUncertaintyListener = new UncertaintyListener();

    /**
     * Used both as the starting value of each uncertainty field and as the fallback when a getter
     * finds the field empty.
     */
    private static final float UNCERTAINTY_DEFAULT = (float) 0.1;

    protected final TinaCoordinatesField fCoordinates = new TinaCoordinatesField(this, "Coordinates");
    // Group holding the RA and DEC uncertainties and their units
    protected final TinaFieldGroup fUncertainty = new TinaFieldGroup(this, UNCERTAINTY);
    protected final ConstrainedFloat fRAUncert = new ConstrainedFloat(this, RA_UNCERT, UNCERTAINTY_DEFAULT);
    protected final ConstrainedString fRAUncertUnits = new ConstrainedString(this, RA_UNCERT_UNITS, "Arcsec", sRA_UNC_UNITS);
    protected final ConstrainedFloat fDECUncert = new ConstrainedFloat(this, DEC_UNCERT, UNCERTAINTY_DEFAULT);
    protected final ConstrainedString fDECUncertUnits = new ConstrainedString(this, DEC_UNCERT_UNITS, "Arcsec", sDEC_UNC_UNITS);

    public EquatorialPosition() {
        // Joining the group lets the four fields appear together as the one Uncertainty property,
        // and the separators tag the two value fields with RA: and DEC: text.
        fRAUncert.setTinaFieldGroup(fUncertainty);
        fRAUncertUnits.setTinaFieldGroup(fUncertainty);
        fDECUncert.setTinaFieldGroup(fUncertainty);
        fDECUncertUnits.setTinaFieldGroup(fUncertainty);

        fUncertainty.setSeparator(fRAUncert, "RA: ");
        fUncertainty.setSeparator(fDECUncert, "DEC: ");

        // The four uncertainty fields are reached through fUncertainty rather than being listed
        // here one by one.
        setProperties(new TinaField[]{
            fCoordinates, fUncertainty, fCoordSource, fPlateID
        });

        fCoordinates.setHelpSetAndTag("FTARPOS_Equat", HelpSets.PII_INSTR);
        fUncertainty.setHelpSetAndTag("FTARPOS_Equat", HelpSets.PII_INSTR);
        // The listener is added before the first resets, and the explicit resets fill the degree
        // uncertainties from the defaults without waiting for a change event.
        addPropertyChangeListener(fUncertaintyListener);

        resetRaUncDegrees();
        resetDecUncDegrees();
    }

    /**
     * Create from xml dom element
     */
    public EquatorialPosition(Element elem) {
        // this() runs first so the fields, the group and the listener exist before any DOM values
        // are applied.
        this();
        initializeFromDom(elem);
    }

    public String getTypeName() {
        return ("Equatorial Position");
    }

    /**
     * Returns the coordinates held by the coordinates field.
     */
    public jsky.science.Coordinates getCoordinates() {
        return ((Coordinates) getNamedProperty(fCoordinates));
    }

    public void setCoordinates(jsky.science.Coordinates coord) {
        // Both setters go through the coordinates field; the String form hands the text to that
        // field to interpret.
        setNamedProperty(fCoordinates, coord);
    }

    public void setCoordinates(String coordString) {
        setNamedProperty(fCoordinates, coordString);
    }

    /**
     * Falls back to 0.1 when the field holds null, so callers such as resetRaUncDegrees and
     * propFileWriter always get a number.
     */
    public Float getRAUnc() {
        Float uncertainty = (Float) getNamedProperty(fRAUncert);
        if (uncertainty == null) {
            uncertainty = new Float(UNCERTAINTY_DEFAULT);
        }
        return (uncertainty);
    }

    public void setRAUncert(Float value) {
        setNamedProperty(fRAUncert, value);

    }

    public String getRAUncUnits() {
        return ((String) getNamedProperty(fRAUncertUnits));
    }

    public void setRAUncertUnits(String units) {
        setNamedProperty(fRAUncertUnits, units);
    }

    public Float getDECUnc() {
        // Same 0.1 fallback as getRAUnc.
        Float uncertainty = (Float) getNamedProperty(fDECUncert);
        if (uncertainty == null) {
            uncertainty = new Float(UNCERTAINTY_DEFAULT);
        }
        return (uncertainty);
    }

    public void setDECUncert(Float value) {
        setNamedProperty(fDECUncert, value);
    }

    public String getDECUncUnits() {
        return ((String) getNamedProperty(fDECUncertUnits));
    }

    public void setDECUncertUnits(String units) {
        setNamedProperty(fDECUncertUnits, units);
    }

    /**
     * Used to initialize this EquatorialPosition from a DOM Element.
     *
     * @param elem A DOM Element containing persistent position values.
     */
    public void initializeFromDom(Element elem) {
        super.initializeFromDom(elem);

        // The zero strings stand when a child is absent, so Coordinates.valueOf still receives a
        // parsable RA and DEC.
        String strRA = "00 00 00.00";

        String strHrs = "00";
        String strMins = "00";
        String strSecs = "00.00";

        Element nodeRA = elem.getChild("RA");
        if (nodeRA != null) {
            strRA = nodeRA.getText();
            // Text content is preferred. The fallback joins the Hrs, Mins and Secs attributes with
            // spaces, each defaulting as above; for example, Hrs=5 and Mins=30 with no Secs gives
            // 5 30 00.00.
            if ((strRA == null) || (strRA == "")) {
                Attribute attribute = nodeRA.getAttribute("Hrs");
                if (attribute != null) {
                    strHrs = attribute.getValue();
                }

                attribute = nodeRA.getAttribute("Mins");
                if (attribute != null) {
                    strMins = attribute.getValue();
                }

                attribute = nodeRA.getAttribute("Secs");
                if (attribute != null) {
                    strSecs = attribute.getValue();
                }

                strRA = new StringBuffer().append(strHrs).append(" ").append(strMins).append(" ").append(strSecs).toString();
            }
        }

        // The first attribute holds the uncertainty value; its name is the units
        nodeRA = elem.getChild("RAUnc");
        if (nodeRA != null) {
            // For example, an RAUnc element with Arcsec="0.5" sets 0.5 with units Arcsec. Further
            // attributes are ignored, and an element with no attributes leaves both fields as they
            // were.
            Iterator it = nodeRA.getAttributes().iterator();
            if (it.hasNext()) {
                Attribute attr = (Attribute) it.next();
                // The units are set only when this number parses, so the old value is never paired
                // with the new units.
                try {
                    setRAUncert(new Float(attr.getFloatValue()));
                    setRAUncertUnits(attr.getName());
                } catch (Exception ex) {
                    // A failure here is printed, not thrown, so reading carries on with DEC.
                    ex.printStackTrace();
                }
            }
        }

        String strDec = "00 00 00.00";

        String strDegrees = "00";
        String strArcmin = "00";
        String strArcsec = "00.00";

        Element nodeDec = elem.getChild("DEC");
        if (nodeDec != null) {
            strDec = nodeDec.getText();
            // Same fallback as for RA, using the Degrees, Arcmin and Arcsec attributes in that
            // order.
            if ((strDec == null) || (strDec == "")) {
                Attribute attribute = nodeDec.getAttribute("Degrees");
                if (attribute != null) {
                    strDegrees = attribute.getValue();
                }

                attribute = nodeDec.getAttribute("Arcmin");
                if (attribute != null) {
                    strArcmin = attribute.getValue();
                }

                attribute = nodeDec.getAttribute("Arcsec");
                if (attribute != null) {
                    strArcsec = attribute.getValue();
                }

                strDec = new StringBuffer().append(strDegrees).append(" ").append(strArcmin).append(" ").append(strArcsec).toString();
            }
        }

        nodeDec = elem.getChild("DECUnc");
        if (nodeDec != null) {
            // Read like RAUnc: the first attribute's name gives the DEC units and its float value
            // the uncertainty.
            Iterator it = nodeDec.getAttributes().iterator();
            if (it.hasNext()) {
                Attribute attr = (Attribute) it.next();
                try {
                    setDECUncert(new Float(attr.getFloatValue()));
                    setDECUncertUnits(attr.getName());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        // Only the exact texts J2000 and B1950 change the equinox code, to 2 and 1. Any other
        // text, or a missing child, keeps the Coordinates default.
        int equinox = Coordinates.getDefaultEquinox();
        String strEquinox = "";
        Element nodeequin = elem.getChild("Equinox");
        if (nodeequin != null) {
            strEquinox = nodeequin.getText();
            if ("J2000".equals(strEquinox)) {
                equinox = 2;
            } else if ("B1950".equals(strEquinox)) {
                equinox = 1;
            }
        }

        // Coordinates are set even when the RA or DEC children were absent, using the zero
        // strings.
        setCoordinates(Coordinates.valueOf(strRA, strDec, equinox));

        // read in the plateID too...
        Attribute nodeStr = elem.getAttribute("PlateID");
        if (nodeStr != null) {
            setPlateID(nodeStr.getValue());
        }
    }

    /**
     * Used to populate a DOM Element with a persistent representation of this
     * EquatorialPosition.
     *
     * @param elem A DOM Element to be populated with the values in this
     * EquatorialPosition.
     */
    protected void initializeDomElement(Element elem) {
        // Superclass content goes first. Everything else is added only when coordinates exist,
        // except the PlateID attribute.
        super.initializeDomElement(elem);
        if (getCoordinates() != null) {
            jsky.science.Coordinates coord = getCoordinates();

            Element elRA = new Element("RA");

            String strRA = coord.raToString(1);
            // raToString(1) is split on colons, and each present token becomes an attribute, so a
            // string with fewer parts yields fewer attributes. The names match those
            // initializeFromDom reads back.
            StringTokenizer stkRA = new StringTokenizer(strRA, ":");
            if (stkRA.hasMoreTokens()) {
                elRA.setAttribute("Hrs", stkRA.nextToken());
                if (stkRA.hasMoreTokens()) {
                    elRA.setAttribute("Mins", stkRA.nextToken());
                    if (stkRA.hasMoreTokens()) {
                        elRA.setAttribute("Secs", stkRA.nextToken());
                    }
                }
            }
            elem.addContent(elRA);
            // The units name becomes the attribute name and the uncertainty text its value, which
            // is the layout the RAUnc reader expects.
            elem.addContent(new Element("RAUnc").setAttribute(getRAUncUnits(), getRAUnc().toString()));

            Element elDec = new Element("DEC");
            String strDec = coord.decToString(1);
            StringTokenizer stkDec = new StringTokenizer(strDec, ":");
            if (stkDec.hasMoreTokens()) {
                elDec.setAttribute("Degrees", stkDec.nextToken());
                if (stkDec.hasMoreTokens()) {
                    elDec.setAttribute("Arcmin", stkDec.nextToken());
                    if (stkDec.hasMoreTokens()) {
                        elDec.setAttribute("Arcsec", stkDec.nextToken());
                    }
                }
            }
            elem.addContent(elDec);
            elem.addContent(new Element("DECUnc").setAttribute(getDECUncUnits(), getDECUnc().toString()));

            // The equinoxToString text is written back; on reading, initializeFromDom recognises
            // only J2000 and B1950.
            elem.addContent(new Element("Equinox").setText(getCoordinates().equinoxToString()));
        }

        // add plateId to the element as an attribute...
        if (getPlateId() != null) {
            elem.setAttribute("PlateID", getPlateId());
        }
    }

    /**
     * Used to build a named DOM Element populated with this
     * EquatorialPosition.
     *
     * @returns A DOM Element populated with the persistent values of this
     * EquatorialPosition.
     */
    public Element getDomElement() {
        // A fresh element is built on each call and filled by initializeDomElement.
        Element elResult = new Element("EquatorialPosition");

        initializeDomElement(elResult);

        return (elResult);
    }

    /**
     * Converts the units Secs, Arcsec, Arcmin, Degrees and Mins to their
     * shorthand equivalents.
     * @return - string conversion.
     */
    private String getPropFileUnits(String units) {
        // Each test is an exact, case-sensitive match, so null or any unlisted units yield the
        // empty string. For example, Arcsec gives a double-quote mark and Mins gives M.
        String retVal = "";
        if (units != null) {
            if (units.compareTo("Secs") == 0) {
                retVal = "S";
            }
            if (units.compareTo("Arcsec") == 0) {
                retVal = "\"";
            }
            if (units.compareTo("Arcmin") == 0) {
                retVal = "\'";
            }
            if (units.compareTo("Degrees") == 0) {
                retVal = "D";
            }
            if (units.compareTo("Mins") == 0) {
                retVal = "M";
            }
        }
        return (retVal);

    }

    /**
     * Write this coordinate component to a .prop file.
     */
    public void propFileWriter(FileWriter fw) throws IOException {
        jsky.science.Coordinates coord = getCoordinates();
        String myRA = "";
        String myDEC = "";

        try {
            // The Position label is written even when there are no coordinates, and is then
            // followed by nothing.
            fw.write("\n       Position: ");
            if (coord != null) {
                myRA = (coord.raToString(2));
                myDEC = (coord.decToString(2));

                if (myRA != null) {
                    // getRAUnc never returns null, so the uncertainty always follows; for example,
                    // 0.1 in Arcsec is written as +/- 0.1 and a double-quote mark.
                    String raText = myRA.toUpperCase();
                    fw.write("RA=" + raText);
                    if (getRAUnc() != null) {
                        fw.write(" +/- " + getRAUnc() + getPropFileUnits(getRAUncUnits()));
                    }
                }
                if (myDEC != null) {
                    String decText = myDEC.toUpperCase();
                    // After upper-casing, M and S in the DEC text become arcminute and arcsecond
                    // marks, while the RA text keeps its letters.
                    decText = decText.replace('M', '\'');
                    decText = decText.replace('S', '"');

                    fw.write(",DEC=" + decText);
                    if (getDECUnc() != null) {
                        fw.write(" +/- " + getDECUnc() + getPropFileUnits(getDECUncUnits()));
                    }
                }

                // Here the plate ID is written only inside the coordinates branch, whereas the DOM
                // form writes it regardless.
                if (getPlateId() != null) {
                    fw.write(",PLATE-ID=" + getPlateId());
                }
            }
        } catch (IOException ex) {
            throw ex;
        }
    }

    public String toString() {
        return ("Equatorial Position");
    }

    public String getCoordinatesPropertyName() {
        return ("Coordinates");
    }

    public String getPlateIdPropertyName() {
        return ("Plate ID");
    }

    /**
     * Converts using TargetPosition.toDegrees with the current value and units. The constructor
     * and UncertaintyListener call these whenever either part may have changed.
     */
    protected void resetRaUncDegrees() {
        setRaUncDegrees(TargetPosition.toDegrees(getRAUnc(), getRAUncUnits()));
    }

    protected void resetDecUncDegrees() {
        setDecUncDegrees(TargetPosition.toDegrees(getDECUnc(), getDECUncUnits()));
    }

    protected class UncertaintyListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent pce) {
            // Matches on the same name constants the four fields were constructed with, so a
            // change to a value or its units recomputes only that axis.
            String propName = pce.getPropertyName();
            if (propName.equals(RA_UNCERT) || propName.equals(RA_UNCERT_UNITS)) {
                resetRaUncDegrees();
            } else if (propName.equals(DEC_UNCERT) || propName.equals(DEC_UNCERT_UNITS)) {
                resetDecUncDegrees();
            }
        }

    }

}
