/*
 * Models one observing target in a proposal document as a set of constrained fields: number, name,
 * category, description tags, V magnitude with uncertainty, other fluxes and comments. It converts
 * both ways with XML: the Element constructor runs the default constructor and then
 * initializeFromDom, and getDomElement builds a "Target" element through initializeDomElement. The
 * object listens to its own property changes, so a category change clears the chosen descriptions
 * and limits the legal ones to that category's list. A shared validater rejects reserved names,
 * and the same values are exposed to the visit and orbit planner interfaces.
 */
package edu.belsavel.apt.model;

import com.ibm.regex.RegularExpression;

import edu.belsavel.apt.model.toolinterfaces.visitplanner.VpDataUnavailableException;
import edu.belsavel.apt.model.toolinterfaces.visitplanner.spike.targets.SpikeScienceTarget;
import edu.belsavel.hst.apt.model.toolinterfaces.orbitplanner.OpTarget;
import edu.belsavel.tina.model.AbstractTinaDocumentElement;
import edu.belsavel.tina.model.BigString;
import edu.belsavel.tina.model.ConstrainedFloat;
import edu.belsavel.tina.model.ConstrainedInt;
import edu.belsavel.tina.model.ConstrainedMultiSelection;
import edu.belsavel.tina.model.ConstrainedString;
import edu.belsavel.tina.model.DefaultTinaField;
import edu.belsavel.tina.model.TinaCSHelp;
import edu.belsavel.tina.model.TinaField;
import edu.belsavel.tina.model.TinaFieldGroup;
import edu.belsavel.util.ArrayUtils;
import edu.belsavel.util.HelpSets;
import edu.belsavel.util.diagnostics.Diagnosable;
import edu.belsavel.util.diagnostics.Diagnostic;
import edu.belsavel.util.diagnostics.Validater;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Each field is registered with this element as its owner, and the accessors below read and write
 * through getNamedProperty and setNamedProperty rather than holding values directly.
 */
public class Target extends AbstractTinaDocumentElement implements PropertyChangeListener, SpikeScienceTarget, OpTarget {
    public static final String NUMBER = "Number";
    public static final String NAME = "Name";
    public static final String CATEGORY = "Category";
    public static final String DESCRIPTION = "Description";
    /**
     * The same text names both the magnitude group and the magnitude float, and
     * getMagnitudePropertyName returns it, so editing it changes the shown label and the property
     * name together.
     */
    public static final String MAGNITUDE = "V-Magnitude (-5.0 to 35.0)";
    public static final String MAGUNCERT = "Uncertainty";
    public static final String FLUX = "Other Fluxes";
    public static final String COMMENTS = "Comments";
    /**
     * The third argument is true for the number and name fields, as it is for the category and
     * description fields; the constructor later makes the number field read-only.
     */
    protected final ConstrainedInt fNumber = new ConstrainedInt(this, NUMBER, true);
    protected final DefaultTinaField fName = new DefaultTinaField(this, NAME, true);
    protected final ConstrainedString fCategory;
    protected final ConstrainedMultiSelection fDescription;
    protected final TinaFieldGroup fMagnitudeGroup;
    protected final ConstrainedFloat fMagnitude;
    protected final ConstrainedFloat fMagnitudeUncert;
    protected final TinaField fFluxes;
    protected final TinaField fComments;
    /**
     * The index comments must stay in step with the case labels in getValidDescriptions, which
     * looks categories up by position; reordering entries would give a category another category's
     * descriptors.
     */
    public static final String[] sCategories = {"SOLAR SYSTEM",    // 0
            "STAR",            // 1
            "EXT-STAR",        // 2
            "STELLAR CLUSTER", // 3
            "EXT-CLUSTER",     // 4
            "GALAXY",          // 5
            "CLUSTER OF GALAXIES", // 6
            "ISM",                 // 7
            "EXT-MEDIUM",          // 8
            "UNIDENTIFIED",        // 9
            "CALIBRATION"          // 10
    };
    /**
     * Filled once by the static block below; it serves as the legal value list for fCategory and
     * as the lookup table for category indices.
     */
    public static final Vector sCategoriesList = new Vector();

    static {
        for (int i = 0; i < sCategories.length; i++)
            sCategoriesList.add(sCategories[i]);
    }

    /**
     * Appended to the category-specific list for every known category except SOLAR SYSTEM, and
     * used alone when the category is null or not in sCategories.
     */
    public static final String[] sGeneralDescriptors = { // available for all categories except SOLAR SYSTEM
            "CORONA",
            "DISK",
            "BLR",
            "RING",
            "BULGE",
            "NLR",
            "ANSAE",
            "POLAR RING",
            "FILAMENT",
            "PROTOPLANETARY DISK",
            "DUST LANE",
            "EJECTA",
            "WIND",
            "SPIRAL ARM",
            "KNOT",
            "ACCRETION DISK",
            "SHELL",
            "STAR FORMING REGION",
            "JET",
            "TIDAL TAIL",
            "SHOCK FRONT",
            "LOBE",
            "BAR",
            "IONIZATION FRONT",
            "HOTSPOT",
            "MULTIPLE NUCLEI",
            "CONDUCTION FRONT",
            "NUCLEUS",
            "COOLING FLOW",
            "UNDESIGNATED",
            "HALO",
            "EMISSION LINE NEBULA"
    };
    /**
     * Holds 8 rows for 11 categories, so row numbers differ from category indices: STAR and
     * EXT-STAR share row 1, the two cluster categories share row 2, ISM and EXT-MEDIUM share row
     * 5, and CALIBRATION (index 10) uses row 7.
     */
    public static final String[][] sDescrip = { // grouped by category
            { // SOLAR SYSTEM
                    "PLANET",
                    "SATELLITE",
                    "COMET",
                    "ASTEROID",
                    "FEATURE",
                    "OFFSET",
                    "RING",
                    "TORUS",
                    "OTHER"
            },
            { // STAR/EXT-STAR
                    "BROWN DWARF", "AGB STAR", "HERBIG AE/BE",
                    "WOLF RAYET", "POST-AGB STAR",
                    "HORIZONTAL BRANCH STAR", "WOLF RAYET - WC",
                    "COMPOSITE SPECTRAL TYPE", "INTERACTING BINARY",
                    "WOLF RAYET - WN", "F0-F2", "X-RAY NOVAE",
                    "MAIN SEQUENCE O", "F3-F9", "X-RAY BURSTER", "GIANT O",
                    "FP", "X-RAY TRANSIENT", "SUPERGIANT O",
                    "LATE-TYPE DEGENERATE", "LMXB", "OE", "G V-IV",
                    "GAMMA RAY BURSTER", "OF", "G III-I", "MXB", "SDO",
                    "K V-IV", "RS CVN STAR", "WDO", "K III-I",
                    "W UMA STAR", "B0-B2 V-IV", "M V-IV", "BETA LYRAE STAR",
                    "B3-B5 V-IV", "M III-I", "ALGOL SYSTEM", "B6-B9.5 V-IV",
                    "S STAR", "BARIUM STAR", "B0-B2 III-I", "CARBON STAR",
                    "BLUE STRAGGLER", "B3-B5 III-I", "LONG PERIOD VARIABLE",
                    "NEUTRON STAR", "B6-B9.5 III-I", "IRREGULAR VARIABLE",
                    "PULSAR", "BE", "REGULAR VARIABLE", "BINARY PULSAR",
                    "BP", "LUMINOUS BLUE VARIABLE", "FK COMAE STAR", "SDB",
                    "DWARF NOVA", "PULSATING VARIABLE", "DB",
                    "CLASSICAL NOVA", "PG1159 STAR", "DA", "NOVA-LIKE",
                    "ZZ CETI STAR", "DC", "RECURRENT NOVA", "CEPHEID", "DZ",
                    "POLAR", "SUPERNOVA", "A0-A3 V-IV",
                    "INTERMEDIATE POLAR", "SUPERNOVA TYPE IA", "A4-A9 V-IV",
                    "SYMBIOTIC STAR", "SUPERNOVA TYPE IB",
                    "A0-A3 III-I", "T TAURI STAR", "SUPERNOVA TYPE II",
                    "A4-A9 III-I", "FU ORIONIS STAR", "RR LYRAE STAR", "AE",
                    "SHELL STAR", "PLANETARY NEBULA CENTRAL STAR",
                    "AM", "ETA CARINAE STAR", "EMISSION LINE STAR", "AP",
                    "YSO"
            },
            { // STELLAR CLUSTER or EXT-CLUSTER
                    "GLOBULAR CLUSTER",
                    "OPEN CLUSTER",
                    "OB ASSOCIATION",
                    "T ASSOCIATION"
            },
            { // GALAXY
                    "SPIRAL",
                    "QUASAR",
                    "LENTICULAR",
                    "RADIO GALAXY",
                    "ELLIPTICAL",
                    "BL LAC",
                    "DWARF ELLIPTICAL",
                    "LINER",
                    "MAGELLANIC IRREGULAR",
                    "STARBURST",
                    "AMORPHOUS IRREGULAR",
                    "ULTRALUMINOUS IR GAL",
                    "DWARF COMPACT",
                    "INTERACTING GALAXY",
                    "DWARF SPHEROIDAL",
                    "LYMAN ALPHA CLOUD",
                    "BCM",
                    "PROTOGALAXY",
                    "BGM",
                    "GRAVITATIONAL LENS",
                    "LSB",
                    "EINSTEIN RING",
                    "SEYFERT",
                    "HIGH REDSHIFT GALAXY",
                    "QSO"
            },
            { // CLUSTER OF GALAXIES
                    "SUPERCLUSTER",
                    "INTERACTING GALAXIES",
                    "VOID",
                    "BCM",
                    "GROUP",
                    "BGM",
                    "RICH CLUSTER",
                    "GRAVITATIONAL LENS",
                    "POOR CLUSTER",
                    "EINSTEIN RING",
                    "HIGH REDSHIFT CLUSTER",
                    "BLANK SKY",
                    "GALAXY PAIR"
            },
            { // ISM or EXT-MEDIUM
                    "HERBIG-HARO OBJECT",
                    "COMETARY NEBULA",
                    "PLANETARY NEBULA",
                    "MOLECULAR CLOUD",
                    "HII REGION",
                    "BIPOLAR OUTFLOW",
                    "REFLECTION NEBULA",
                    "ABSORPTION LINE SYSTEM",
                    "DARK CLOUD",
                    "ABSORPTION LINE SYSTEM - GALACTIC",
                    "SNR (SUPERNOVA REMNANT)",
                    "ABSORPTION LINE SYSTEM - EXTRAGALACTIC",
                    "RING NEBULA",
                    "DAMPED LYMAN ALPHA CLOUD",
                    "HI CLOUD",
                    "CORONAL GAS",
                    "HIGH VELOCITY CLOUD",
                    "HOT GAS",
                    "INTERMEDIATE VELOCITY CLOUD",
                    "IGM",
                    "IRAS CIRRUS",
                    "ICM"
            },
            { // UNIDENTIFIED
                    "RADIO EMITTER",
                    "ULTRAVIOLET EMITTER",
                    "BLANK FIELD",
                    "LOW LATITUDE FIELD",
                    "INFRARED EMITTER",
                    "X-RAY EMITTER",
                    "PARALLEL FIELD",
                    "OPTICAL EMITTER",
                    "GAMMA RAY EMITTER",
                    "HIGH LATITUDE FIELD"
            },
            { // CALIBRATION
                    "ASTROMETRIC",
                    "NARROW BAND FILTER CALIBRATION",
                    "TARGET ACQUISITION TEST",
                    "PHOTOMETRIC",
                    "FGS STABILITY",
                    "DETECTOR SENSITIVITY TEST",
                    "WAVELENGTH",
                    "QUANTUM EFFICIENCY TEST",
                    "FOCUS TEST",
                    "POINT SPREAD FUNCTION",
                    "POINTING AND JITTER TEST",
                    "SPACECRAFT GLOW",
                    "OCCULTING FINGER LOCATION",
                    "RASTER & STEP/DWELL SCAN VERIFICATION",
                    "OCCULTATION MODE TEST",
                    "ION",
                    "SPATIAL DISTORTION TEST",
                    "THROUGHPUT TEST",
                    "TALED",
                    "POLARIMETRY",
                    "ECHELLE BLAZE FUNCTION",
                    "SCATTERED LIGHT TEST",
                    "APERTURE LOCATION",
                    "VIRTUAL POINTING",
                    "SKY BACKGROUND",
                    "DETECTOR LINEARITY TEST",
                    "FGS TRANSFER FUNCTION TEST",
                    "INSTRUMENT SENSITIVITY TEST",
                    "CARROUSEL STABILITY TEST",
                    "SHUTTER CONTROL TEST"
            }
    };

    /**
     * One static instance is shared by every Target and raises an ERROR when the name equals one
     * of 18 reserved names.
     */
    protected static Validater sTargetNameChecker = new Validater(new String[]{NAME},
            "Target name may not be one of predefined internal targets",
            "This target has been given a name that matches one of the predefined internal targets.",
            Validater.ERROR) {
        // Matching is exact and case-sensitive, so "NONE" is flagged but "None" is not. A null
        // name matches nothing and returns false.
        public boolean requiresDiagnostic(Diagnosable d) {
            String name = ((Target) d).getName();
            return ("NONE".equals(name)
                    || "ANTI-SUN".equals(name)
                    || "ANY".equals(name)
                    || "BIAS".equals(name)
                    || "CCDFLAT".equals(name)
                    || "DARK".equals(name)
                    || "DEUTERIUM".equals(name)
                    || "TUNGSTEN".equals(name)
                    || "EARTH-CALIB".equals(name)
                    || "ORBIT-POLE".equals(name)
                    || "ORBIT-POLE-NORTH".equals(name)
                    || "ORBIT-POLE-SOUTH".equals(name)
                    || "WAVE".equals(name)
                    || "INTFLAT".equals(name)
                    || "KSPOTS".equals(name)
                    || "UVFLAT".equals(name)
                    || "VISFLAT".equals(name)
                    || "ITS".equals(name));
        }

        // Points the diagnostic at the name field rather than at the whole target, so the error is
        // attached to the field the user has to edit.
        public Diagnosable objectForDiagnostic(Diagnosable d) {
            return ((Target) d).fName;
        }
    };

    public Target() {
        try {
            // Accepts 2 to 30 characters with no whitespace: "M31" passes, "M" is too short, and
            // "HD 1234" fails because of its space. If building the expression throws, the trace
            // is printed and the name field keeps no pattern rule.
            fName.setRE(new RegularExpression("^\\S{2,30}$"), "Target name may not contain spaces, and must be between 2 and 30 characters");

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The category starts as an empty string and is restricted to the entries of
        // sCategoriesList.
        fCategory = new ConstrainedString(this, CATEGORY, "", sCategoriesList, true);
        fDescription = new ConstrainedMultiSelection(this, DESCRIPTION, true);
        // The magnitude and its uncertainty are two floats shown as one group, for example "12.5
        // +/- 0.2". Both start null, both are required, and their ranges are -5.0 to 35.0 and 0.0
        // to 1.0.
        fMagnitudeGroup = new TinaFieldGroup(this, MAGNITUDE);
        fMagnitude = new ConstrainedFloat(this, MAGNITUDE, null, -5.0, 35.0);
        fMagnitudeUncert = new ConstrainedFloat(this, MAGUNCERT, null, 0.0, 1.0);
        fMagnitude.setRequired(true);
        fMagnitudeUncert.setRequired(true);
        fMagnitudeGroup.setSeparator(fMagnitudeUncert, " +/- ");
        fMagnitude.setTinaFieldGroup(fMagnitudeGroup);
        fMagnitudeUncert.setTinaFieldGroup(fMagnitudeGroup);
        fFluxes = new DefaultTinaField(this, FLUX);
        fComments = new BigString(this, COMMENTS);

        // The number is shown but cannot be edited; it is assigned through setNumber.
        fNumber.setEditable(false);

        // Lists the displayed properties in order. The two magnitude floats appear only through
        // fMagnitudeGroup, not as separate entries.
        setProperties(new TinaField[]{fNumber, fName, fCategory, fDescription, fMagnitudeGroup, fFluxes, fComments});

        addValidater(sTargetNameChecker);
        fNumber.setHelpSetAndTag("FTAR_Num", HelpSets.PII_INSTR);
        fName.setHelpSetAndTag("FTAR_Name", HelpSets.PII_INSTR);
        fCategory.setHelpSetAndTag("FTAR_Category", HelpSets.PII_INSTR);
        fDescription.setHelpSetAndTag("FTAR_STAR_Desc", HelpSets.PII_INSTR);
        fMagnitudeGroup.setHelpSetAndTag("FTAR_Flux", HelpSets.PII_INSTR);
        fMagnitude.setHelpSetAndTag("FTAR_Flux", HelpSets.PII_INSTR);
        fMagnitudeUncert.setHelpSetAndTag("FTAR_Flux", HelpSets.PII_INSTR);
        ((TinaCSHelp) fFluxes).setHelpSetAndTag("FTAR_Flux", HelpSets.PII_INSTR);
        ((TinaCSHelp) fComments).setHelpSetAndTag("FTAR_Comments", HelpSets.PII_INSTR);

        // Registered last, after every field exists, so that propertyChange can react to category
        // changes made on this object.
        addPropertyChangeListener(this);
    }

    public Target(Element initFromMe) {
        // Defaults are built first so that every field exists before initializeFromDom applies the
        // XML values.
        this();
        initializeFromDom(initFromMe);
    }

    public String getTypeName() {
        return "Target Specification";
    }

    public Integer getNumber() {
        return (Integer) getNamedProperty(fNumber);
    }

    public void setNumber(Integer number) {
        setNamedProperty(fNumber, number);
    }

    /**
     * Writes the number field through setValue with a false flag instead of setNamedProperty, then
     * returns whatever the superclass setNumber returns for the same number.
     */
    public int setNumber(int number) {
        fNumber.setValue(new Integer(number), false);
        return super.setNumber(number);
    }

    public String getName() {
        return (String) getNamedProperty(fName);
    }

    public void setName(String name) {
        setNamedProperty(fName, name);
    }

    public String getComment() {
        return (String) getNamedProperty(fComments);
    }

    public void setComment(String comments) {
        setNamedProperty(fComments, comments);
    }

    public String getCategory() {
        return (String) getNamedProperty(fCategory);
    }

    public void setCategory(String cat) {
        // Unlike the other setters, this writes straight to the field's setValue rather than going
        // through setNamedProperty.
        fCategory.setValue(cat);
    }

    public Vector getDescription() {
        return (Vector) getNamedProperty(fDescription);
    }

    public void setDescription(Vector desc) {
        setNamedProperty(fDescription, desc);
    }

    public Float getMagnitude() {
        return (Float) getNamedProperty(fMagnitude);
    }

    public void setMagnitude(Float mag) {
        setNamedProperty(fMagnitude, mag);
    }

    public Float getMagnitudeUncertainty() {
        return (Float) getNamedProperty(fMagnitudeUncert);
    }

    public void setMagnitudeUncertainty(Float magUncert) {
        setNamedProperty(fMagnitudeUncert, magUncert);
    }

    public String getFluxes() {
        return (String) getNamedProperty(fFluxes);
    }

    public void setFluxes(String fluxes) {
        setNamedProperty(fFluxes, fluxes);
    }

    public String getFluxesPropertyName() {
        return FLUX;
    }

    public String getMagnitudePropertyName() {
        return MAGNITUDE;
    }

    public String getMagnitudeUncertaintyPropertyName() {
        return MAGUNCERT;
    }

    /**
     * Returns "" unless both the magnitude and the uncertainty are non-null and nonzero. For
     * example, 12.5 and 0.2 give "\nV = 12.5 +/- 0.2", while 12.5 with an uncertainty of 0 gives
     * "".
     */
    public String getPropFileMagnitude() {
        String rval = "";
        if (getMagnitude() != null && getMagnitude().floatValue() != 0 && getMagnitudeUncertainty() != null && getMagnitudeUncertainty().floatValue() != 0) {
            rval = "\nV = " + getMagnitude().toString();
            if (getMagnitudeUncertainty() != null)
                rval += " +/- " + getMagnitudeUncertainty().toString();
        }
        return rval;
    }

    /**
     * Puts the magnitude text first, then the other fluxes with each comma turned into a newline:
     * "J=10,K=9" becomes "\nJ=10\nK=9". A null fluxes value adds nothing.
     */
    public String getPropFileFluxes() {
        String rval = getPropFileMagnitude();
        if (getFluxes() != null)
            rval += "\n" + getFluxes().replace(',', '\n');
        return rval;
    }

    public void clear() {
    }

    /**
     * The cloned Target is left unnamed.
     */
    public Object clone() {
        // Only the name is reset to null after the superclass copy, so the copy prints as "Unnamed
        // Target Specification" until it is renamed.
        Target newT = (Target) super.clone();
        newT.setName(null);
        return newT;
    }

    /**
     * Initialize target members and superclass members from an XML Element.
     */
    public void initializeFromDom(Element initFromMe) {
        // The superclass reads its own parts first; each target value is then set only when its
        // attribute or child is present, and absent ones keep their current values.
        super.initializeFromDom(initFromMe);
        Attribute att;
        if ((att = initFromMe.getAttribute("Number")) != null) {
            // The attribute text is parsed with new Integer, so a non-numeric Number throws
            // NumberFormatException out of this method.
            setNumber(new Integer(att.getValue()));
        }
        if ((att = initFromMe.getAttribute("Name")) != null) {
            setName(att.getValue());
        } else {
            // A missing Name is only reported on standard output, and the name keeps its current
            // value.
            System.out.println("Attribute Name is null!");
        }
        Element e;
        // Category is read before the descriptions. If this change reaches propertyChange as a
        // CATEGORY event, the description is cleared there, so descriptions applied afterwards are
        // kept.
        if ((e = initFromMe.getChild("PrimaryCategory")) != null)
            setCategory(e.getText());

        if ((e = initFromMe.getChild("PrimaryDescription")) != null) {
            List descrElems;
            // JDOM returns an empty list when there are no Description children, so an empty
            // PrimaryDescription element sets an empty description vector.
            if ((descrElems = e.getChildren("Description")) != null) {
                Vector desc = new Vector();
                for (Element elem : (List<Element>) descrElems) {
                    if (elem != null) desc.add(elem.getText());
                }
                setDescription(desc);
            }
        }

        if ((e = initFromMe.getChild("Comments")) != null)
            setComment(e.getText());

        Element fluxes = initFromMe.getChild("Fluxes");
        if (fluxes != null) {
            Element bbm = fluxes.getChild("BroadBandMagnitude");
            if (bbm != null) {
                att = bbm.getAttribute("Band");
                // Only a V-band magnitude is read; other bands are skipped. Each attribute is
                // parsed on its own, so a bad Magnitude value is printed and skipped while
                // MagnitudeUnc can still be read.
                if (att != null && att.getValue().equals("V")) {
                    Attribute mag = bbm.getAttribute("Magnitude");
                    if (mag != null)
                        try {
                            setMagnitude(new Float(mag.getFloatValue()));
                        } catch (Exception nfe) {
                            nfe.printStackTrace();
                        }
                    mag = bbm.getAttribute("MagnitudeUnc");
                    if (mag != null)
                        try {
                            setMagnitudeUncertainty(new Float(mag.getFloatValue()));
                        } catch (Exception nfe) {
                            nfe.printStackTrace();
                        }
                }
            }
            String otherFluxes;
            // getChildText gives null when OtherFluxes is absent, so the existing fluxes are then
            // left unchanged.
            if ((otherFluxes = fluxes.getChildText("OtherFluxes")) != null)
                setFluxes(otherFluxes);
        }
    }

    protected void initializeDomElement(Element domElement) {
        super.initializeDomElement(domElement);
        // Requires a number to be set, since getNumber().toString() is called on it. A null name
        // is written as an empty string instead.
        domElement.setAttribute("Number", getNumber().toString());
        String name = getName();
        if (name == null) name = "";
        domElement.setAttribute("Name", name);
        if (getCategory() != null)
            domElement.addContent(new Element("PrimaryCategory").setText(getCategory()));
        // PrimaryDescription, Comments and Fluxes are always written, even when empty, and the
        // description vector must be non-null for the iteration.
        Element e = new Element("PrimaryDescription");
        Iterator it = getDescription().iterator();
        while (it.hasNext()) {
            e.addContent(new Element("Description").setText((String) it.next()));
        }
        domElement.addContent(e);
        domElement.addContent(new Element("Comments").setText(getComment()));
        e = new Element("Fluxes");
        // The BroadBandMagnitude element is written with band "V", which is the only band
        // initializeFromDom reads back. When a magnitude is present, the uncertainty must also be
        // non-null for its toString call.
        if (getMagnitude() != null) {
            Element mag = new Element("BroadBandMagnitude");
            mag.setAttribute("Band", "V");
            mag.setAttribute("Magnitude", getMagnitude().toString());
            mag.setAttribute("MagnitudeUnc", getMagnitudeUncertainty().toString());
            e.addContent(mag);
        }
        if (getFluxes() != null)
            e.addContent(new Element("OtherFluxes").setText(getFluxes()));
        domElement.addContent(e);
    }

    /**
     * Return the XML representation of this target.
     */
    public org.jdom.Element getDomElement() {
        // "Target" is the root element name; initializeDomElement adds the attributes and
        // children.
        org.jdom.Element e = new org.jdom.Element("Target");
        initializeDomElement(e);
        return e;
    }

    public String toString() {
        // A null or empty name gives "Unnamed Target Specification"; the name "M31" gives "M31
        // (Target Specification)".
        if (getName() == null || "".equals(getName())) {
            return "Unnamed " + getTypeName();
        }
        return getName() + " (" + getTypeName() + ")";
    }

    /**
     * Implementation of the SpikeScienceTarget interface
     */

    public String getSpikeId() {
        return getName();
    }

    public String getSpikeIdPropertyName() {
        return NAME;
    }

    /**
     * Returns the stored number, or wraps a Diagnostic with the messages "Number not specified."
     * and "Number is required." in VpDataUnavailableException when no number is set.
     */
    public int getSpikeNumber() throws VpDataUnavailableException {
        String propertyName = getSpikeNumberPropertyName();
        if (getNumber() != null) {
            return getNumber().intValue();
        } else {
            throw new VpDataUnavailableException(new Diagnostic(this, this, 3,
                    propertyName + " not specified.",
                    propertyName + " is required."));
        }
    }

    public String getSpikeNumberPropertyName() {
        return NUMBER;
    }

    public String getNamePropertyName() {
        return NAME;
    }

    /**
     * Maps the category to its position in sCategoriesList. A null or unknown category gives -1
     * and falls to the default branch. SOLAR SYSTEM and the default branch return the static
     * arrays themselves, not copies; every other category gets its sDescrip row combined with
     * sGeneralDescriptors by ArrayUtils.addArrays.
     */
    protected String[] getValidDescriptions(String cat) {
        String[] desc;
        final String[] defDesc = sDescrip[0];

        switch (sCategoriesList.indexOf(cat)) {
            case 0:    // SOLAR SYSTEM:
                desc = defDesc;
                break;
            case 1: // STAR:
            case 2: // EXT-STAR:
                desc = (String[]) ArrayUtils.addArrays(sDescrip[1], sGeneralDescriptors);
                break;
            case 3: // STELLAR CLUSTER:
            case 4: // EXT-CLUSTER:
                desc = (String[]) ArrayUtils.addArrays(sDescrip[2], sGeneralDescriptors);
                break;
            case 5: // GALAXY:
                desc = (String[]) ArrayUtils.addArrays(sDescrip[3], sGeneralDescriptors);
                break;
            case 6: // CLUSTER OF GALAXIES:
                desc = (String[]) ArrayUtils.addArrays(sDescrip[4], sGeneralDescriptors);
                break;
            case 7: // ISM:
            case 8: // EXT-MEDIUM:
                desc = (String[]) ArrayUtils.addArrays(sDescrip[5], sGeneralDescriptors);
                break;
            case 9: // UNIDENTIFIED:
                desc = (String[]) ArrayUtils.addArrays(sDescrip[6], sGeneralDescriptors);
                break;
            case 10: // CALIBRATION:
                desc = (String[]) ArrayUtils.addArrays(sDescrip[7], sGeneralDescriptors);
                break;
            default:
                desc = sGeneralDescriptors;
        }
        return desc;
    }

    /**
     * Clears the current selection before installing the new legal list, so descriptions chosen
     * under an earlier category do not stay selected under the new one.
     */
    public void updateValidDescriptions(ConstrainedMultiSelection desc) {
        String cat = getCategory();
        setDescription(new Vector());
        desc.setLegalValues(getValidDescriptions(cat));
    }

    public void propertyChange(PropertyChangeEvent e) {
        // Only category changes reset the descriptions; every other property change passes through
        // without effect.
        if (e.getPropertyName() == CATEGORY) updateValidDescriptions(fDescription);
    }
}
