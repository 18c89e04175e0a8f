/*
 * Models a fixed astronomical target and keeps the target's own coordinate, uncertainty and
 * plate-ID values in step with whichever of its three position objects is selected. The
 * constructor builds grouped form fields (alternate names, proper motion, distance indicator,
 * position type) and registers them after the inherited properties. Listeners then keep the
 * proper-motion epoch's required flag and year range consistent with other fields. Selecting a
 * position type, directly or through a property event, swaps which position object is visible and
 * listened to. The same state is read from and written to JDOM elements, written as a text block
 * for proposal files, and exposed as J2000 degrees for the Spike interface.
 */
package edu.belsavel.apt.model;

import edu.belsavel.apt.model.toolinterfaces.visitplanner.VpDataUnavailableException;
import edu.belsavel.apt.model.toolinterfaces.visitplanner.spike.targets.SpikeFixedTarget;
import edu.belsavel.hst.apt.model.toolinterfaces.orbitplanner.OpFixedTarget;
import edu.belsavel.tina.model.ConstrainedFloat;
import edu.belsavel.tina.model.ConstrainedString;
import edu.belsavel.tina.model.DefaultTinaField;
import edu.belsavel.tina.model.TinaField;
import edu.belsavel.tina.model.TinaFieldGroup;
import edu.belsavel.util.ArrayUtils;
import edu.belsavel.util.HelpSets;
import edu.belsavel.util.diagnostics.Diagnosable;
import edu.belsavel.util.diagnostics.Diagnostic;
import edu.belsavel.util.diagnostics.Validater;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import jsky.science.Coordinates;

import org.jdom.Attribute;
import org.jdom.Element;

public class FixedTarget extends Target implements SpikeFixedTarget, OpFixedTarget, PropertyChangeListener {

    /**
     * Loaded once by the static block below; any exception during loading is swallowed, so ICON
     * stays null and getIcon then returns null.
     */
    public static ImageIcon ICON = null;

    static {
        try {
            ICON = new ImageIcon(FixedTarget.class.getResource("/resources/images/FixedTargetIcon.gif"));
        } catch (Exception e) {
        }
    }

    public static final String XMLNAME = "FixedTarget";

    public static final String RVORZ = "RV or Z";
    public static final String RADVEL = "Radial Velocity (km/sec)";
    public static final String REDSHIFT = "Redshift (z)";
    public static final String RAPM = "RA PM (sec/year)";
    public static final String DECPM = "Dec PM (arcsec/year)";
    public static final String EPOCH = "Epoch";
    public static final String PARALLAX = "Annual Parallax (arcsec)";
    public static final String ALTNAMES = "Alternate Names";
    public static final String ALTNAME1 = "Alternate Name 1";
    public static final String ALTNAME2 = "Alternate Name 2";

    /**
     * POSITIONTYPE names the property, and the three values below are the only entries in
     * sLegalTypes. setPosition(String), propertyChange and propFileWriter compare them with ==, so
     * only these constant objects select a position.
     */
    public    static final String POSITIONTYPE = "Position Type";
    public    static final String EQUATORIAL   = "Equatorial";
    public    static final String REGION       = "Region";
    public    static final String OFFSET       = "Offset";

    /**
     * These property names are also the names TargetPosition events carry: PositionListener
     * compares incoming event names against COORDINATES, PLATEID and the two uncertainty names to
     * decide what to copy.
     */
    public static final String COORDINATES = "Coordinates";

    public static final String PLATEID = "Plate ID";
    public static final String RA_UNC_DEGREES = "Ra Unc Degrees";
    public static final String DEC_UNC_DEGREES = "Dec Unc Degrees";

    // Proper motion fields and their epoch, grouped together.
    protected final TinaFieldGroup fProperMot = new TinaFieldGroup(this, "Proper Motion");
    protected final ConstrainedFloat fRAPM = new ConstrainedFloat(this, RAPM, null, -0.73, 0.56);
    protected final ConstrainedFloat fDECPM = new ConstrainedFloat(this, DECPM, null, -5.9, 10.5);
    /**
     * The year range starts at 1945 through the calendar year at construction time;
     * fPlateIDListener narrows it to 1951–1992 while a plate ID is set and restores this range
     * when it is cleared.
     */
    protected final ConstrainedFloat fEpoch = new ConstrainedFloat(this, EPOCH, null, 1945, (float) (Calendar.getInstance().get(Calendar.YEAR)));

    // Distance indicator: the user can provide Annual Parallax, or
    // Radial Velocity or Redshift.
    protected final TinaFieldGroup fDistance;
    protected final ConstrainedFloat fParallax;
    protected final ConstrainedFloat fRadVel;
    protected final ConstrainedFloat fRedshift;
    
    // Alternate names for the target.
    protected final TinaFieldGroup fAltNames;
    protected final TinaField fAltName1;
    protected final TinaField fAltName2;

    /**
     * One object of each kind lives as long as the target; switching type only hides and detaches
     * the old one, so its values are still there when the user switches back.
     */
    protected final TargetPosition fEquatorialPosition;
    protected final TargetPosition fRegionPosition;
    protected final TargetPosition fOffsetPosition;

    /**
     * The currently selected position; fPositionListener is attached to it and to no other
     * position while it stays selected.
     */
    protected TargetPosition fPosition;

    /**
     * Target-level copies of the selected position's values, refreshed on every selection and kept
     * current by PositionListener; each setter fires its own property event so listeners on the
     * target see changes without watching the position.
     */
    protected Coordinates fCoordinates;

    protected Float fRaUncDegrees;
    protected Float fDecUncDegrees;

    protected PropertyChangeListener fPositionListener;

    protected String fPlateId;

    /**
     * Shared by all instances and filled in the second static block; static initializers run at
     * class initialization, before any constructor, so fPositionType always receives the filled
     * list.
     */
    protected static Vector sLegalTypes;

    protected ConstrainedString fPositionType;

    /**
     * Only the fixed-target fields; the constructor appends them after the inherited properties,
     * so they follow the base target's fields in property order.
     */
    protected final TinaField[] fFixedProperties;

    protected PropertyChangeListener fPMListener;

    protected PropertyChangeListener fPlateIDListener;


    /**
     * One validator object per rule, shared by every FixedTarget; each instance registers it in
     * its constructor, and the validator casts the diagnosable back to FixedTarget to read the
     * names.
     */
    protected static Validater sTargetAltName1Checker;
    protected static Validater sTargetAltName2Checker;

    /**
     * Field groups are wired first, then the position type field and properties are registered.
     * The listeners, validators and help tags come after that, and the position objects are added
     * last. A position type is selected right after setProperties and again at the end, once the
     * positions have been added.
     */
    public FixedTarget() {
        super();

        //---
        //--- Set up the position tags
        //---
        fRAPM.setTinaFieldGroup(fProperMot);
        fDECPM.setTinaFieldGroup(fProperMot);
        fEpoch.setTinaFieldGroup(fProperMot);
        fProperMot.setLabel(fRAPM, RAPM);
        fProperMot.setLabel(fDECPM, DECPM);
        fProperMot.setLabel(fEpoch, EPOCH);

        // The distance indicator offers parallax, radial velocity or redshift; the " OR "
        // separator is placed on fRedshift, the last field in the group.
        fDistance = new TinaFieldGroup(this, "Distance Indicator");
        fParallax = new ConstrainedFloat(this, PARALLAX, null, 0.0, 0.8);
        fRadVel = new ConstrainedFloat(this, RADVEL, null, -10000, 10000);
        fRedshift = new ConstrainedFloat(this, REDSHIFT, null, 0, 10);
        fParallax.setTinaFieldGroup(fDistance);
        fRadVel.setTinaFieldGroup(fDistance);
        fRedshift.setTinaFieldGroup(fDistance);
        fDistance.setLabel(fParallax, PARALLAX);
        fDistance.setLabel(fRadVel, RADVEL);
        fDistance.setLabel(fRedshift, REDSHIFT);
        fDistance.setSeparator(fRedshift, " OR ");

        // The " , " separator is placed on fAltName2, so it sits between the two alternate names.
        fAltNames = new TinaFieldGroup(this, ALTNAMES);
        fAltName1 = new DefaultTinaField(this, ALTNAME1);
        fAltName2 = new DefaultTinaField(this, ALTNAME2);
        fAltNames.setSeparator(fAltName2, " , ");
        fAltName1.setTinaFieldGroup(fAltNames);
        fAltName2.setTinaFieldGroup(fAltNames);

        // The three position objects must exist before the first setPositionType call, because
        // setPosition(String) hands one of them to setPosition(TargetPosition).
        fEquatorialPosition = new EquatorialPosition();
        fRegionPosition = new RegionPosition();
        fOffsetPosition = new OffsetPosition();

        fCoordinates = null;
        fRaUncDegrees = null;
        fDecUncDegrees = null;

        // Created before any position is selected, because setPosition(TargetPosition) adds this
        // listener to the newly selected position.
        fPositionListener = new PositionListener();

        fPlateId = null;

        // position type.
        fPositionType = new ConstrainedString(this, POSITIONTYPE, EQUATORIAL, sLegalTypes, true);
        // Routing POSITIONTYPE events to propertyChange means a change made straight through the
        // ConstrainedString also swaps the position object, not just calls to setPositionType.
        addPropertyChangeListener(POSITIONTYPE, this);

        fFixedProperties = new TinaField[] {
            fAltNames, 
            fProperMot, 
            fDistance, 
            fPositionType
        };

        // The inherited properties come first and the fixed-target fields are appended;
        // setPositionType below relies on this registration having happened.
        setProperties((TinaField[]) ArrayUtils.addArrays(super.getProperties(), fFixedProperties));

        // Do this after the super.setProperties(). It will automatically set the
        // other properties for the position to be ready to use.
        setPositionType(EQUATORIAL);

        // The epoch becomes required as soon as either proper motion has a value. For example,
        // RAPM 0.1 with DecPM null gives true; clearing both gives false again.
        fPMListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                fEpoch.setRequired(getRAPM() != null || getDecPM() != null);
            }

        };
        addPropertyChangeListener(RAPM, fPMListener);
        addPropertyChangeListener(DECPM, fPMListener);

        // Any non-null plate ID, including one copied from a newly selected position, switches the
        // epoch range. A null plate ID restores 1945 through the current year.
        fPlateIDListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                if (e.getNewValue() != null) {
                    fEpoch.setMin(new Float(1951f));
                    fEpoch.setMax(new Float(1992f));
                } else {
                    fEpoch.setMin(new Float(1945f));
                    fEpoch.setMax(new Float(Calendar.getInstance().get(Calendar.YEAR)));
                }
            }
        };
        addPropertyChangeListener(PLATEID, fPlateIDListener);

        // The validators come from static fields, so the static block that builds them has already
        // run by the time any constructor gets here.
        addValidater(sTargetAltName1Checker);
        addValidater(sTargetAltName2Checker);

        //---
        //--- Make sure view objects use the correct help tags.
        //---
        fAltNames.setHelpSetAndTag("FTAR_AlterName", HelpSets.PII_INSTR);
        fProperMot.setHelpSetAndTag("FTAR_RAMotion", HelpSets.PII_INSTR);
        fDistance.setHelpSetAndTag("FTAR_Parallax", HelpSets.PII_INSTR);
        fPositionType.setHelpSetAndTag("FTAR_Pos", HelpSets.PII_INSTR);

        //---
        //--- Set up the position documents
        //---
        add(fEquatorialPosition, false);
        // All three positions are added to the target, although only the selected one is made
        // visible by setPosition.
        add(fRegionPosition, false);
        add(fOffsetPosition, false);
        // Selecting equatorial again after the adds runs setPosition once more on the same object.
        // That call detaches and reattaches its listener, re-copies its values and makes it
        // visible last.
        setPositionType(EQUATORIAL);
    }


    static {
        //---
        //--- Set up the list of possible position types 
        //---
        sLegalTypes = new Vector();
        // The order here is the order of the legal values handed to fPositionType.
        sLegalTypes.add(EQUATORIAL);
        sLegalTypes.add(REGION);
        sLegalTypes.add(OFFSET);

        /** Validator: Target Alternate Names */
        sTargetAltName1Checker = new Validater(new String[]{"Name", ALTNAME1}, "Alternate name must not be the same as the target name", Validater.ERROR) {
            // Comparison ignores case and flags only when the target has a name. For example, name
            // "M31" with alternate "m31" flags, while a null alternate never matches because
            // equalsIgnoreCase(null) is false.
            public boolean requiresDiagnostic(Diagnosable diagnosable) {
                FixedTarget target = (FixedTarget) diagnosable;

                String name = target.getName();
                String altname1 = target.getAlternateName1();

                return (name != null && name.equalsIgnoreCase(altname1));
            }

            // The diagnostic is attached to the first alternate-name field, so it is shown on that
            // field rather than on the whole target.
            public Diagnosable objectForDiagnostic(Diagnosable diagnosable) {
                FixedTarget target = (FixedTarget) diagnosable;
                return target.fAltName1;
            }
        };

        sTargetAltName2Checker = new Validater(new String[]{"Name", ALTNAME1, ALTNAME2}, "Second alternate name must not be the same as the first alternate name, or the target name", Validater.ERROR) {
            // Only a non-null second alternate can flag. It flags when it matches, ignoring case,
            // either the target name or the first alternate. For example, alternates "NGC 1" and
            // "ngc 1" flag, while a null first alternate alone never does.
            public boolean requiresDiagnostic(Diagnosable diagnosable) {
                FixedTarget target = (FixedTarget) diagnosable;

                String name = target.getName();
                String altname1 = target.getAlternateName1();
                String altname2 = target.getAlternateName2();

                return ((altname2 != null && altname2.equalsIgnoreCase(name)) || altname2 != null && altname2.equalsIgnoreCase(altname1));
            }

            public Diagnosable objectForDiagnostic(Diagnosable diagnosable) {
                FixedTarget target = (FixedTarget) diagnosable;
                return target.fAltName2;
            }
        };
    }


    /**
     * Builds the defaults through this() first, so every field, listener and the equatorial
     * position exist before the element's values overwrite them.
     */
    public FixedTarget(Element target) {
        this();
        initializeFromDom(target);
    }


    public Icon getIcon() {
        return ICON;
    }


    //---
    //--- Setters and getters for each field
    //---
    public TargetPosition getPosition() {
        return fPosition;
    }


    /**
     * Returns the target-level mirror of the selected position's coordinates, not a value
     * recomputed from the position.
     */
    public Coordinates getComputedPosition() {
        return getCoordinates();
    }


    /**
     * The old position is hidden and detached before the switch, so its later events no longer
     * reach this target. The new one's coordinates, uncertainties and plate ID are then copied up,
     * each firing a target event. Passing null detaches the old position but leaves the previously
     * copied values in place.
     */
    public void setPosition(TargetPosition position) {
        if (fPosition != null) {
            fPosition.setVisible(false);
            fPosition.removePropertyChangeListener(fPositionListener);
        }
        fPosition = position;
        if (fPosition != null) {
            fPosition.addPropertyChangeListener(fPositionListener);
            setCoordinates(fPosition.getCoordinates());
            setRaUncDegrees(fPosition.getRaUncDegrees());
            setDecUncDegrees(fPosition.getDecUncDegrees());
            setPlateId(fPosition.getPlateId());

            // do this after.
            fPosition.setVisible(true);
        }
    }


    /**
     * Reads from the selected position, so there is no target-level copy; it needs a non-null
     * position, which the constructor has selected.
     */
    public String getCoordinateSource() {
        return getPosition().getCoordinateSource();
    }


    public void setCoordinateSource(String source) {
        getPosition().setCoordinateSource(source);
    }


    public Float getRadialVelocity() {
        return (Float) fRadVel.getValue();
    }


    public void setRadialVelocity(Float value) {
        fRadVel.setValue(value);
    }


    public Float getRedshift() {
        return (Float) fRedshift.getValue();
    }


    public void setRedshift(Float value) {
        fRedshift.setValue(value);
    }


    public Float getRAPM() {
        return (Float) fRAPM.getValue();
    }


    public void setRAPM(Float value) {
        fRAPM.setValue(value);
    }


    public Float getDecPM() {
        return (Float) fDECPM.getValue();
    }


    public void setDecPM(Float value) {
        fDECPM.setValue(value);
    }


    public Float getEpoch() {
        return (Float) getNamedProperty(fEpoch);
    }


    public void setEpoch(Float value) {
        setNamedProperty(fEpoch, value);
    }


    public Float getAnnualParallax() {
        return (Float) getNamedProperty(fParallax);
    }


    public void setAnnualParallax(Float value) {
        setNamedProperty(fParallax, value);
    }


    /**
     * StringBuffer.append writes "null" for a null reference, so alternates "A" and null give "A,
     * null".
     */
    public String getAlternateNames() {
        return (new StringBuffer().append(getAlternateName1()).append(", ").append(getAlternateName2())).toString();
    }


    public String getAlternateName1() {
        return (String) getNamedProperty(fAltName1);
    }


    public void setAlternateName1(String name) {
        setNamedProperty(fAltName1, name);
    }


    public String getAlternateName2() {
        return (String) getNamedProperty(fAltName2);
    }


    public void setAlternateName2(String name) {
        setNamedProperty(fAltName2, name);
    }


    public String getPositionType() {
        return (String) fPositionType.getValue();
    }


    /**
     * This sets the field and then selects the matching position; setPosition(String) sets the
     * same value again, and propertyChange may call it once more through the POSITIONTYPE
     * listener.
     */
    public void setPositionType(String value) {
        fPositionType.setValue(value);
        setPosition(value);
    }


    // Use the above methods when possible.
    protected void setPosition(String type) {
        fPositionType.setValue(type);
        // A type that is not one of the three constants leaves the current position selected, even
        // though the field value has been changed.
        if (type == EQUATORIAL) {
            setPosition(fEquatorialPosition);
        } else if (type == REGION) {
            setPosition(fRegionPosition);
        } else if (type == OFFSET) {
            setPosition(fOffsetPosition);
        }
    }


    public Coordinates getCoordinates() {
        return fCoordinates;
    }


    /**
     * This fires even when the value is unchanged; the event carries the old and new coordinates
     * for listeners on this target.
     */
    public void setCoordinates(Coordinates coordinates) {
        Coordinates oldValue = fCoordinates;
        fCoordinates = coordinates;
        firePropertyChange(new PropertyChangeEvent(this, COORDINATES, oldValue, fCoordinates), false);
    }


    public Float getRaUncDegrees() {
        return fRaUncDegrees;
    }


    public void setRaUncDegrees(Float raUnc) {
        Float oldValue = fRaUncDegrees;
        fRaUncDegrees = raUnc;
        firePropertyChange(new PropertyChangeEvent(this, RA_UNC_DEGREES, oldValue, fRaUncDegrees), false);
    }


    public Float getDecUncDegrees() {
        return fDecUncDegrees;
    }


    public void setDecUncDegrees(Float decUnc) {
        Float oldValue = fDecUncDegrees;
        fDecUncDegrees = decUnc;
        firePropertyChange(new PropertyChangeEvent(this, DEC_UNC_DEGREES, oldValue, fDecUncDegrees), false);
    }


    public String getPlateId() {
        return fPlateId;
    }


    public void setPlateId(String plateId) {
        String oldValue = fPlateId;
        fPlateId = plateId;
        firePropertyChange(new PropertyChangeEvent(this, PLATEID, oldValue, fPlateId), false);
    }


    public String getCoordinatesPropertyName() {
        return COORDINATES;
    }


    public String getPlateIdPropertyName() {
        return PLATEID;
    }


    public String getRaUncDegreesPropertyName() {
        return RA_UNC_DEGREES;
    }


    public String getDecUncDegreesPropertyName() {
        return DEC_UNC_DEGREES;
    }


    public String getPositionTypePropertyName() {
        return POSITIONTYPE;
    }


    /**
     * Uses equals, so any string equal to "Region" counts here, unlike the == checks elsewhere.
     */
    public boolean isRegionPosition() {
        return REGION.equals(getPositionType());
    }


    /** Forwards changes of the current position to this target. */
    protected class PositionListener implements PropertyChangeListener {
        /**
         * Each forwarded value is read back from the source position, not from the event, and
         * passes through the target's setter so a target-level event follows. Other property names
         * are ignored.
         */
        public void propertyChange(PropertyChangeEvent evt) {
            TargetPosition source = (TargetPosition) evt.getSource();
            String property = evt.getPropertyName();

            if (property.equals(COORDINATES)) {
                setCoordinates(source.getCoordinates());
            } else if (property.equals(PLATEID)) {
                setPlateId(source.getPlateId());
            } else if (property.equals(RA_UNC_DEGREES)) {
                setRaUncDegrees(source.getRaUncDegrees());
            } else if (property.equals(DEC_UNC_DEGREES)) {
                setDecUncDegrees(source.getDecUncDegrees());
            }
        }
    }


    /**
     * The superclass handles the event first. A POSITIONTYPE event then selects the position named
     * by its new value, which is how direct edits to fPositionType take effect.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        super.propertyChange(evt);
        if (evt.getPropertyName() == POSITIONTYPE) {
            setPosition((String) evt.getNewValue());
        }
    }


    public String getTypeName() {
        return "Fixed Target";
    }


    /**
     * Position children are read in the order equatorial, region, offset. Each one present is
     * initialized, but the last one found stays selected. For example, with both Equatorial and
     * Offset children the target ends up with an offset position.
     */
    public void initializeFromDom(Element element) {
        super.initializeFromDom(element);

        Element equatorialRoot = element.getChild("EquatorialPosition");
        if (equatorialRoot != null) {
            setPositionType(EQUATORIAL);
            fEquatorialPosition.initializeFromDom(equatorialRoot);
        }

        Element regionRoot = element.getChild("RegionPosition");
        if (regionRoot != null) {
            setPositionType(REGION);
            fRegionPosition.initializeFromDom(regionRoot);
        }

        Element offsetRoot = element.getChild("OffsetPosition");
        if (offsetRoot != null) {
            setPositionType(OFFSET);
            fOffsetPosition.initializeFromDom(offsetRoot);
        }

        // Only the first two AlternateName children are read; any further ones are ignored.
        Element altNames = element.getChild("AlternateNames");
        if (altNames != null) {
            Iterator names = altNames.getChildren("AlternateName").iterator();

            if (names.hasNext()) {
                Element name1 = (Element) names.next();
                if (name1 != null) {
                    setAlternateName1(name1.getText());
                }
                if (names.hasNext()) {
                    Element name2 = (Element) names.next();
                    if (name2 != null) {
                        setAlternateName2(name2.getText());
                    }
                }
            }
        }

        // The coordinate source is stored on the selected position, so it must be read after the
        // position children above have chosen that position.
        Attribute csource = element.getAttribute("CoordinateSource");
        if (csource != null) {
            setCoordinateSource(csource.getValue());
        }

        // Numeric attributes are parsed with new Float(String); malformed text throws
        // NumberFormatException out of this method after the earlier fields have already been set.
        Attribute rvel = element.getAttribute("RadialVelocity");
        if (rvel != null) {
            setRadialVelocity(new Float(rvel.getValue()));
        }

        Attribute redshift = element.getAttribute("Redshift");
        if (redshift != null) {
            setRedshift(new Float(redshift.getValue()));
        }

        Attribute rapm = element.getAttribute("RAPM");
        if (rapm != null) {
            setRAPM(new Float(rapm.getValue()));
        }

        Attribute decpm = element.getAttribute("DecPM");
        if (decpm != null) {
            setDecPM(new Float(decpm.getValue()));
        }

        Attribute epoch = element.getAttribute("Epoch");
        if (epoch != null) {
            setEpoch(new Float(epoch.getValue()));
        }

        Attribute parallax = element.getAttribute("AnnualParallax");
        if (parallax != null) {
            setAnnualParallax(new Float(parallax.getValue()));
        }
    }


    /**
     * The superclass content is written first, then the alternate names, the selected position's
     * element and the attributes, each attribute only when its value is non-null.
     */
    protected void initializeDomElement(Element element) {
        super.initializeDomElement(element);

        // The AlternateNames element is always added, even when both names are null and it stays
        // empty.
        Element altNames = new Element("AlternateNames");
        if (getAlternateName1() != null) {
            Element name = new Element("AlternateName");
            name.setText(getAlternateName1());
            altNames.addContent(name);
        }
        if (getAlternateName2() != null) {
            Element name = new Element("AlternateName");
            name.setText(getAlternateName2());
            altNames.addContent(name);
        }
        element.addContent(altNames);


        // Only the selected position is written; values held in the hidden positions are not
        // saved.
        if (getPosition() != null)
            element.addContent(fPosition.getDomElement());

        if (getCoordinateSource() != null)
            element.setAttribute("CoordinateSource", getCoordinateSource());
        if (getRadialVelocity() != null)
            element.setAttribute("RadialVelocity", getRadialVelocity().toString());
        if (getRedshift() != null)
            element.setAttribute("Redshift", getRedshift().toString());
        if (getRAPM() != null)
            element.setAttribute("RAPM", getRAPM().toString());
        if (getDecPM() != null)
            element.setAttribute("DecPM", getDecPM().toString());
        if (getEpoch() != null)
            element.setAttribute("Epoch", getEpoch().toString());
        if (getAnnualParallax() != null)
            element.setAttribute("AnnualParallax", getAnnualParallax().toString());
    }


    /**
     * The element is named XMLNAME and filled by initializeDomElement, so subclasses that override
     * that method change what is written here.
     */
    public Element getDomElement() {
        Element element = new Element(XMLNAME);
        initializeDomElement(element);
        return element;
    }


    /**
     * Each field is written as a right-aligned label on its own line, with an empty value when
     * unset, and the selected position writes its own lines between Description and Equinox. Write
     * failures are rethrown to the caller.
     */
    public void propFileWriter(FileWriter out) throws IOException {
        boolean printedName = false;
        boolean printedCategory = false;
        String positionType = getPositionType();

        try {
            //Target information
            out.write("\n");
            out.write("\n");
            out.write("  Target_Number: ");
            if (getNumber() != null) {
                out.write(getNumber().toString());
            }
            out.write("\n");
            out.write("    Target_Name: ");
            if (getName() != null) {
                out.write(getName());
            }

            out.write("\n");
            out.write("Alternate_Names: ");
            if (getAlternateName1() != null) {
                out.write(getAlternateName1());
                printedName = true;
            }
            // The second alternate is written only after the first, so with only the second set
            // the line stays empty.
            if (getAlternateName2() != null && printedName == true) {
                out.write(", ");
                out.write(getAlternateName2());
            }

            out.write("\n");
            out.write("    Description: ");
            if (getCategory() != null) {
                out.write(getCategory());
                printedCategory = true;
            }
            // The category and each description item are joined by ", ". For example, category
            // "STAR" with items A and B gives "STAR, A, B".
            if (getDescription() != null) {
                Iterator descIter = (getDescription()).iterator();
                while (descIter.hasNext()) {
                    if (printedCategory == true) {
                        out.write(", ");
                    }
                    out.write(descIter.next().toString());
                    printedCategory = true;
                }
            }

            // The cast matches the position type, which setPosition(String) keeps in step with the
            // object; a type that matches none of the constants writes no position lines.
            if (positionType != null && getPosition() != null) {
                if (positionType == EQUATORIAL) {
                    ((EquatorialPosition) getPosition()).propFileWriter(out);
                } else if (positionType == REGION) {
                    ((RegionPosition) getPosition()).propFileWriter(out);
                } else if (positionType == OFFSET) {
                    ((OffsetPosition) getPosition()).propFileWriter(out);
                }
            }

            //Equinox
            out.write("\n");
            out.write("        Equinox: J2000");

            //Coordinate Source
            out.write("\n");
            out.write("Coordinate_Source: ");
            if (getCoordinateSource() != null) {
                out.write(getCoordinateSource());
            }

            //Radial Velocity or Redshift
            out.write("\n");
            out.write("        RV_or_Z: ");
            // Radial velocity wins when it is non-null and nonzero, otherwise redshift is used.
            // For example, RV 0 with z 0.5 writes "Z = 0.5", and both zero leaves the value empty.
            if (getRadialVelocity() != null && getRadialVelocity().floatValue() != 0.0f) {
                out.write(new StringBuffer().append("V = ").append(getRadialVelocity()).toString());
            } else if (getRedshift() != null && getRedshift().floatValue() != 0.0) {
                out.write(new StringBuffer().append("Z = ").append(getRedshift()).toString());
            }

            //Ra Proper Motion
            out.write("\n");
            out.write("          RA_PM: ");
            if (getRAPM() != null) {
                out.write(getRAPM().toString());
            }

            //Dec Proper Motion
            out.write("\n");
            out.write("         Dec_PM: ");
            if (getDecPM() != null) {
                out.write(getDecPM().toString());
            }

            //Epoch
            out.write("\n");
            out.write("          Epoch: ");
            // An epoch of zero is treated like an unset epoch and left blank.
            if (getEpoch() != null && getEpoch().floatValue() != 0.0) {
                out.write(getEpoch().toString());
            }

            //Annual Parallax
            out.write("\n");
            out.write("Annual_Parallax: ");
            if (getAnnualParallax() != null) {
                out.write(getAnnualParallax().toString());
            }

            //Flux information
            out.write("\n");
            out.write("           Flux: ");
            if (getPropFileFluxes() != null) {
                out.write(getPropFileFluxes());
            }

            //Comment
            out.write("\n");
            out.write("       Comments: ");
            if (getComment() != null) {
                out.write(getComment());
            }
        } catch (IOException ioe) {
            // A write failure, here or in the position, goes to the caller, so a partial entry is
            // not taken for a whole one.
            throw ioe;
        }
    }


    //---------------------------------------------------------------------------
    //--
    //-- Interface to Spike: J2000 coordinates of the target.
    //-- Returns -1 when the position is not equatorial.
    //--
    //---------------------------------------------------------------------------
    public double getSpikeJ2000DecDegrees() {
        // Any failure while reading or converting the coordinates, for example coordinates that
        // are not set, is wrapped into a VpDataUnavailableException. Its Diagnostic is on this
        // target and names the Coordinates property.
        double spikeJ2000DecDegrees = -1.0;
        try {
            TargetPosition position = getPosition();
            if (position instanceof EquatorialPosition) {
                spikeJ2000DecDegrees = ((EquatorialPosition) position).getCoordinates().toJ2000().getDec();
            }
        } catch (Throwable e) {
            throw new VpDataUnavailableException(
                    new Diagnostic(this, this, 3, "Valid " + getSpikeJ2000DecDegreesPropertyName() + " have " + " not been specified.", e
                    .getMessage()));
        }
        return spikeJ2000DecDegrees;
    }


    public String getSpikeJ2000DecDegreesPropertyName() {
        // For fixed targets, this is "Coordinates".
        return COORDINATES;
    }


    /**
     * This follows the same steps as the declination getter but reads the right ascension after
     * the J2000 conversion.
     */
    public double getSpikeJ2000RaDegrees() throws VpDataUnavailableException {
        double spikeJ2000RaDegrees = -1.0;
        try {
            TargetPosition position = getPosition();
            if (position instanceof EquatorialPosition) {
                spikeJ2000RaDegrees = ((EquatorialPosition) position).getCoordinates().toJ2000().getRa();
            }
        } catch (Throwable e) {
            throw new VpDataUnavailableException(
                    new Diagnostic(this, this, 3, "Valid " + getSpikeJ2000RaDegreesPropertyName() + " have " + " not been specified.", e
                    .getMessage()));
        }
        return spikeJ2000RaDegrees;
    }


    public String getSpikeJ2000RaDegreesPropertyName() {
        // For fixed targets, this is "Coordinates".
        return COORDINATES;
    }


    /**
     * Returns a literal name, not one of the class's property-name constants.
     */
    public String getCoordinateSourcePropertyName() {
        return "Coordinate Source";
    }


}
