/*
 * Models a target position given as an RA/Dec offset from another target chosen from the
 * proposal's target list, with an uncertainty for each offset. The offset value and unit fields
 * form one field group and the uncertainty fields a second; both groups, the target chooser and
 * the inherited coordinate-source and plate-ID fields are the object's listed properties. The
 * object listens to its own changes, and after setTinaDocument it also listens to the document's
 * target list and the selected fixed target. A change to the target, an offset or a unit
 * recomputes the cached coordinates through computeCoordinates and setCoordinates. The state is
 * read from and written to JDOM elements, and a summary line can be written to a text proposal
 * file.
 */
package edu.belsavel.apt.model;

import edu.belsavel.tina.model.AbstractTinaDocumentElement;
import edu.belsavel.tina.model.AbstractTinaField;
import edu.belsavel.tina.model.ConstrainedFloat;
import edu.belsavel.tina.model.ConstrainedSelection;
import edu.belsavel.tina.model.ConstrainedString;
import edu.belsavel.tina.model.TinaDocument;
import edu.belsavel.tina.model.TinaField;
import edu.belsavel.tina.model.TinaFieldGroup;
import edu.belsavel.util.HelpSets;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import jsky.science.Coordinates;
import jsky.science.CoordinatesOffset;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * It listens to itself, to the Targets list and to the selected FixedTarget, and propertyChange
 * tells these sources apart.
 */
public class OffsetPosition extends edu.belsavel.apt.model.TargetPosition
    implements PropertyChangeListener, TargetContainer
    {
    /**
     * These strings name the fields, and propertyChange compares event property names with TARGET
     * and the offset and unit constants to decide when to recompute.
     */
    public static final String TARGET = "From Target";
    public static final String OFFSET_TYPE = "Offset Type";
    public static final String OFFSET = "Offset";
    public static final String RAOFF = "RA Offset";
    public static final String DECOFF = "Dec Offset";
    public static final String UNCERTAINTY = "Uncertainty";
    public static final String RAOFF_UNC= "RA Offset Unc.";
    public static final String DECOFF_UNC= "Dec Offset Unc.";
    public static final String RAOFF_UNITS = "RA Offset Units";
    public static final String DECOFF_UNITS = "Dec Offset Units";
    public static final String RAOFF_UNC_UNITS = "RA Offset Unc. Units";
    public static final String DECOFF_UNC_UNITS = "Dec Offset Unc. Units";

    public static final String EQUATORIAL = "Equatorial";
    public static final String RECTANGULAR = "Rectangular";
    public static final String POLAR = "Polar";
    /**
     * Only Equatorial has its offset and uncertainty values read from XML, written to XML and
     * written to the proposal file; for the other types only the Type attribute, target and plate
     * ID are handled.
     */
    public static final String sOFFSET_TYPES[] =
        {
        EQUATORIAL,
        RECTANGULAR,
        POLAR
        };

    /**
     * A unit string is stored as the attribute name of the matching XML offset element and read
     * back the same way, so each entry must also be a valid XML attribute name.
     */
    public static final String sRA_OFF_UNITS[] =
        {
        "Secs",
        "Degrees"
        };

    public static final String sDEC_OFF_UNITS[] =
        {
        "Degrees",
        "Arcmin",
        "Arcsec"
        };

    /**
     * The chooser's value is normally a Target, but setTarget(String) stores a UID string, so
     * getTarget checks the type before casting.
     */
    protected final TargetChooser fTarget =
        new TargetChooser(this,TARGET,true);
    protected final ConstrainedString fOffsetType =
        new ConstrainedString(this,OFFSET_TYPE,EQUATORIAL,sOFFSET_TYPES);
    protected final TinaFieldGroup fOffset =
        new TinaFieldGroup(this,OFFSET);
    protected final ConstrainedFloat fRAOff =
        new ConstrainedFloat(this,RAOFF);
    protected final ConstrainedString fRAOffUnits =
        new ConstrainedString(this,RAOFF_UNITS,"Secs",sRA_OFF_UNITS);

    protected final ConstrainedFloat fDECOff =
        new ConstrainedFloat(this,DECOFF);
    protected final ConstrainedString fDECOffUnits =
        new ConstrainedString(this,DECOFF_UNITS,"Arcsec",sDEC_OFF_UNITS);

    /**
     * Declared final without an initializer, so the constructor must assign this field and the
     * three fields below exactly once.
     */
    protected final TinaFieldGroup fUncertainty;

    protected final ConstrainedFloat fRAOffUncert;
    protected final ConstrainedString fRAOffUncertUnits;

    protected final ConstrainedFloat fDECOffUncert;
    protected final ConstrainedString fDECOffUncertUnits;

    /**
     * Set only by setTinaDocument; while it is null, setTargets does nothing and the chooser keeps
     * whatever legal values it had.
     */
    protected Targets fTargets;
    /**
     * The last result of computeCoordinates, or null when it cannot be computed; it changes
     * through setCoordinates so that listeners get a "Coordinates" event.
     */
    protected Coordinates fCoordinates;
    protected CoordinatesOffset fCoordinateOffset;


    /**
     * The fields must be attached to their groups before setProperties so that each group shows
     * its RA and DEC parts with the "RA: " and "DEC: " labels.
     */
    public OffsetPosition()
	{
	super();

        fRAOff.setTinaFieldGroup(fOffset);
        fRAOffUnits.setTinaFieldGroup(fOffset);

        fDECOff.setTinaFieldGroup(fOffset);
        fDECOffUnits.setTinaFieldGroup(fOffset);

        fOffset.setSeparator(fRAOff,"RA: ");
        fOffset.setSeparator(fDECOff,"DEC: ");

        // Create field group for uncertainties.

        fUncertainty = new TinaFieldGroup(this,UNCERTAINTY);

        // create new fields

        fRAOffUncert =
            new ConstrainedFloat(this,RAOFF_UNC,(float) .1);
        fRAOffUncertUnits =
            new ConstrainedString(this,RAOFF_UNC_UNITS,"Secs",sRA_OFF_UNITS);

        fDECOffUncert =
            new ConstrainedFloat(this,DECOFF_UNC,(float) .1);
        fDECOffUncertUnits =
            new ConstrainedString(this,DECOFF_UNC_UNITS,"Arcsec",sDEC_OFF_UNITS);

        // Set field groups

        fRAOffUncert.setTinaFieldGroup(fUncertainty);
        fRAOffUncertUnits.setTinaFieldGroup(fUncertainty);

        fDECOffUncert.setTinaFieldGroup(fUncertainty);
        fDECOffUncertUnits.setTinaFieldGroup(fUncertainty);

        fUncertainty.setSeparator(fRAOffUncert,"RA: ");
        fUncertainty.setSeparator(fDECOffUncert,"DEC: ");

        // The offset type field is not in this list, so it keeps its Equatorial default unless
        // setOffsetType changes it.
        setProperties(new TinaField[]
            {
            fTarget,
            fOffset,
            fUncertainty,
            fCoordSource,
            fPlateID
            });

        fCoordinates = null;
        fCoordinateOffset = null;


        String helpTag = "FTARPOS_Offset";
        fTarget.setHelpSetAndTag(helpTag, HelpSets.PII_INSTR);
        fUncertainty.setHelpSetAndTag(helpTag, HelpSets.PII_INSTR);
        fOffset.setHelpSetAndTag(helpTag, HelpSets.PII_INSTR);

        // Registering on itself is what lets propertyChange react to edits of this object's own
        // target and offset fields.
        addPropertyChangeListener(this);
        }

    /**
     * this() runs first so that every field and group exists before the DOM values are applied to
     * them.
     */
    public OffsetPosition(Element dom)
	{
	this();
	initializeFromDom(dom);
	}

    public String getTypeName()
        { return "Offset Position"; }
    /**
     * Maps a unit name to the one-character suffix used in the proposal file, for example "Arcsec"
     * to a double quote and "Secs" to "S"; null or an unknown name gives an empty string.
     */
    private String getPropFileUnits(String units)
        {
        String changedUnits = "";
        if (units != null)
           {
           if (units.compareTo("Secs") == 0) changedUnits = "S";
           if (units.compareTo("Arcsec") == 0) changedUnits = "\"";
           if (units.compareTo("Arcmin") == 0) changedUnits = "'";
           if (units.compareTo("Degrees") == 0) changedUnits = "D";
           if (units.compareTo("Mins") == 0) changedUnits = "M";
           }
        return changedUnits;
        }

    /**
     * The parent is told only when the document really changes, but the listeners are always
     * detached and reattached, so calling this twice with the same document is harmless.
     */
    public void setTinaDocument(TinaDocument document)
        {
        if (fDocument != document)
	    super.setTinaDocument(document);
        // Listeners from an earlier call are removed first, so they are never added twice.
        if (fTargets != null)
            fTargets.removePropertyChangeListener(this);
        removeTargetListeners(getTarget());
        if (document != null)
            {
            // The document must be a ProposalSpecification; any other non-null TinaDocument causes
            // a ClassCastException here.
            fTargets = ((ProposalSpecification) document).getTargets();
            fTargets.addPropertyChangeListener(this);
            addTargetListeners(getTarget());
            // This fills the chooser from the new target list so that a UID loaded from XML can be
            // matched to a real Target.
            setTargets();
            }
        }

    /**
     * The result is null whenever the chooser holds null or any value that is not a Target.
     */
    public Target getTarget()
    /*
    Gets the target reference stored in the TargetChooser TinaField
    */
        {
        Object target = fTarget.getValue();
        return (target instanceof Target) ? (Target) target : null;
        }
        
    /**
     * The result is never null: an empty string stands for no target or a target without a number.
     */
    public String getFromTarget()
    /*
    Gets the Number field of the selected Target object (by UID)
    */
        {
    	Target tar = getTarget();
		String fromTarget = "";
		if ((tar != null) && (tar.getNumber() != null))
			fromTarget = tar.getNumber().toString();
		return fromTarget;
        }

    public void setTarget(String targetID)
        {
        fTarget.setValue(targetID);
        }

    public void setTarget(Target target)
        {
        fTarget.setValue(target);
        }

    /**
     * Called on attach and whenever the Targets list fires, so the chooser's legal values follow
     * the list's current children and the selection is re-resolved by UID.
     */
    protected void setTargets()
        {
        if (fTargets != null)
            {
            Vector targets = fTargets.getChildren();
            fTarget.setLegalValues(targets);
            fTarget.setSelectionFromUID();
            }
        }

    public String getOffsetType()
        { return (String) getNamedProperty(fOffsetType); }

    public void setOffsetType(String offsetType)
        {
        setNamedProperty(fOffsetType,offsetType);
         }

    public Float getRAOff()
        { return (Float) getNamedProperty(fRAOff); }

    public void setRAOff(Float RAOff)
        { setNamedProperty(fRAOff,RAOff); }

    public String getRAOffUnits()
        { return (String) getNamedProperty(fRAOffUnits); }

    public void setRAOffUnits(String RAUnits)
        { setNamedProperty(fRAOffUnits,RAUnits); }

    public Float getRAOffUnc()
        { return (Float) getNamedProperty(fRAOffUncert); }

    public void setRAOffUnc(Float RAOffUnc)
        { setNamedProperty(fRAOffUncert,RAOffUnc); }

    public String getRAOffUncUnits()
        { return (String) getNamedProperty(fRAOffUncertUnits); }

    public void setRAOffUncUnits(String RAUnits)
        { setNamedProperty(fRAOffUncertUnits,RAUnits); }

    public Float getDecOff()
        { return (Float) getNamedProperty(fDECOff); }

    public void setDecOff(Float DecOff)
        { setNamedProperty(fDECOff,DecOff); }

    public String getDecOffUnits()
        { return (String) getNamedProperty(fDECOffUnits); }

    public void setDecOffUnits(String DecUnits)
        { setNamedProperty(fDECOffUnits,DecUnits); }

    public Float getDecOffUnc()
        { return (Float) getNamedProperty(fDECOffUncert); }

    public void setDecOffUnc(Float DecOffUnc)
        { setNamedProperty(fDECOffUncert,DecOffUnc); }

    public String getDecOffUncUnits()
        { return (String) getNamedProperty(fDECOffUncertUnits); }

    public void setDecOffUncUnits(String DecUnits)
        { setNamedProperty(fDECOffUncertUnits,DecUnits); }

        public Coordinates getCoordinates()
            {
            return fCoordinates;
            }

    /**
     * The event carries both the old and the new coordinates, and propertyChange ignores the
     * "Coordinates" name when this object is the source, so publishing does not trigger another
     * recomputation.
     */
    public void setCoordinates(Coordinates coordinates)
        {
        Coordinates oldCoordinates;

        oldCoordinates = fCoordinates;

        fCoordinates = coordinates;

        firePropertyChange(new PropertyChangeEvent(
            this,
            "Coordinates",
            oldCoordinates,
            fCoordinates),
            false);
        }

    // OFFSET IN DEGREES

    public Coordinates computeCoordinates()
        {
        Float offsetRAdeg = null;
        Float offsetDecdeg = null;
        Target target = null;

            offsetRAdeg = toDegrees(getRAOff(), getRAOffUnits());
            offsetDecdeg = toDegrees(getDecOff(), getDecOffUnits());

        target = getTarget();
        Coordinates coords = null;

        if ((offsetRAdeg == null) ||
        (offsetDecdeg == null) ||
        (target == null) ||
        !(target instanceof FixedTarget))
            {
            coords = null;
            }
        else
            {
            FixedTarget fixedTarget = (FixedTarget) target;
            CoordinatesOffset coordsOffset = new CoordinatesOffset(offsetRAdeg.doubleValue(), offsetDecdeg.doubleValue());
            coords = fixedTarget.getCoordinates().add(coordsOffset);
            }

        return coords;
        }


    public void resetCoordinates()
        {
        setCoordinates(computeCoordinates());
        }

    /**
     * Copies the RA uncertainty from the selected FixedTarget; with no target or a non-fixed
     * target, the current value stays.
     */
    public void resetRaUncDegrees()
        {
        Target target = getTarget();
        if (target instanceof FixedTarget)
            {
            setRaUncDegrees(((FixedTarget) target).getRaUncDegrees());
            }
        }

    public void resetDecUncDegrees()
        {
        Target target = getTarget();
        if (target instanceof FixedTarget)
            {
            setDecUncDegrees(((FixedTarget) target).getDecUncDegrees());
            }
        }

    /**
     * Runs after the target selection changes, so the coordinates and both uncertainties are
     * refreshed from the new target together.
     */
    public void resetTargetProperties()
        {
        resetCoordinates();
        resetRaUncDegrees();
        resetDecUncDegrees();
        }

    /**
     * The chooser gets only a UID string here; it becomes a Target once setTargets runs with the
     * document's target list.
     */
    public void initializeFromDom(Element dom)
	{
	super.initializeFromDom(dom);

        Element fromTargetElement = dom.getChild("FromTarget");
        if (fromTargetElement != null)
            {
            Attribute targetUIDAtt = fromTargetElement.getAttribute("Target");
            if (targetUIDAtt != null) setTarget(targetUIDAtt.getValue());
            }


        Attribute begOffsetType = dom.getAttribute("Type");
        Attribute plateIDAtt;
        String offsetType;
        // The element must carry a Type attribute, or getValue is called on null and throws a
        // NullPointerException. The value only decides whether the offsets are parsed and is not
        // passed to setOffsetType.
        offsetType = begOffsetType.getValue();
        if ("Equatorial".equals(offsetType))
            {
            initializeEquatorialOffsetPosition(dom);
            }

        plateIDAtt = dom.getAttribute("PlateID");
        if (plateIDAtt != null) setPlateID(plateIDAtt.getValue());

	}

    /**
     * Each of the four children holds one attribute whose name is the unit and whose value is the
     * number. For example, an RAOffset element with Secs="1.5" sets the RA offset to 1.5 and its
     * units to "Secs". Only the first attribute of each element is used, and a missing child
     * leaves that field as it is.
     */
    protected void initializeEquatorialOffsetPosition(Element dom)
        {
        Iterator attIter;
        Attribute next;
        String patt;
        Float pattf;
        Element poselm;

        poselm = dom.getChild("RAOffset");
        if (poselm != null)
            {
            attIter = poselm.getAttributes().iterator();
            if (attIter.hasNext())
                {
                next = (Attribute) attIter.next();
                try
                    {
                    // A non-numeric value makes getFloatValue throw before either setter runs, so
                    // the exception is printed and both the value and its unit keep their previous
                    // settings.
                    pattf= new Float(next.getFloatValue());
                    setRAOff(pattf);
                    patt = next.getName();
                    setRAOffUnits(patt);
                    }
                catch (Exception ex)
                {ex.printStackTrace();}
                }
            }

        poselm = dom.getChild("RAOffsetUnc");
        if (poselm != null)
            {
            attIter = poselm.getAttributes().iterator();
            if (attIter.hasNext())
                {
                next = (Attribute) attIter.next();
                try
                    {
                    pattf= new Float(next.getFloatValue());
                    setRAOffUnc(pattf);
                    patt = next.getName();
                    setRAOffUncUnits(patt);
                    }
                catch (Exception ex)
                {ex.printStackTrace();}
                }
            }

        poselm = dom.getChild("DecOffset");
        if (poselm != null)
            {
            attIter = poselm.getAttributes().iterator();
            if (attIter.hasNext())
                {
                next = (Attribute) attIter.next();
                try
                    {
                    pattf= new Float(next.getFloatValue());
                    setDecOff(pattf);
                    patt = next.getName();
                    setDecOffUnits(patt);
                    }
                catch (Exception ex)
                {ex.printStackTrace();}
                }
            }

        poselm = dom.getChild("DecOffsetUnc");
        if (poselm != null)
            {
            attIter = poselm.getAttributes().iterator();
            if (attIter.hasNext())
                {
                next = (Attribute) attIter.next();
                try
                    {
                    pattf= new Float(next.getFloatValue());
                    setDecOffUnc(pattf);
                    patt = next.getName();
                    setDecOffUncUnits(patt);
                    }
                catch (Exception ex)
                {ex.printStackTrace();}
                }
            }
        }

    /**
     * Writes the mirror image of initializeFromDom: the FromTarget child with the selected UID,
     * the Type attribute, the Equatorial offset children and the PlateID attribute.
     */
    protected void initializeDomElement(Element dom)
        {
	super.initializeDomElement(dom);
        String offsetType ="";
       Object targetUID = fTarget.getSelectionUID();
        if (targetUID != null)
            {
            dom.addContent((new Element("FromTarget"))
                .setAttribute("Target",targetUID.toString()));
            }

        offsetType = getOffsetType();
        if (offsetType != null) {
                dom.setAttribute("Type",offsetType);
                if (offsetType == "Equatorial") {
                     if (getRAOff()!= null) {
                        // The unit string becomes the attribute name and the number its value, the
                        // same layout that initializeEquatorialOffsetPosition reads back.
                        dom.addContent((new Element("RAOffset"))
                            .setAttribute(getRAOffUnits(),getRAOff().toString()));
                     }

                     if (getRAOffUnc() != null) {
                        dom.addContent((new Element("RAOffsetUnc"))
                            .setAttribute(getRAOffUncUnits(),getRAOffUnc().toString()));
                     }

                     if (getDecOff() != null) {
                        dom.addContent((new Element("DecOffset"))
                            .setAttribute(getDecOffUnits(),getDecOff().toString()));
                     }

                     if (getDecOffUnc() != null) {
                        dom.addContent((new Element("DecOffsetUnc"))
                            .setAttribute(getDecOffUncUnits(),getDecOffUnc().toString()));
                     }
                }
        }

        String plateID = getPlateId();
        if (plateID != null) dom.addAttribute("PlateID",plateID);
        }

    /**
     * Builds a new element on each call, so the caller owns the returned tree.
     */
    public Element getDomElement()
        {
        Element dom = new Element("OffsetPosition");
        initializeDomElement(dom);
        return dom;
        }

    /**
     * For an Equatorial offset of 1.5 Secs with 0.1 Secs uncertainty, 2.0 Arcsec with 0.1 Arcsec
     * uncertainty and target number 3, the text after the header is RA-OFF=1.5S +/-
     * 0.1S,DEC-OFF=2.0" +/- 0.1",FROM 3. When the RA offset is null, the text begins with a comma.
     * For other offset types, only the header is written.
     */
    public void propFileWriter(FileWriter fw) throws IOException
        {
        Float raoff = getRAOff();
        Float decoff = getDecOff();
        String raunits = getRAOffUnits();
        String decunits = getDecOffUnits();
        Float rauncert = getRAOffUnc();
        Float decuncert =  getDecOffUnc();
        String rauncunits = getRAOffUncUnits();
        String decuncunits = getDecOffUncUnits();
        String showit =  "";
            try {
                fw.write("\n       Position: " );

                // A null offset type makes compareTo throw a NullPointerException here, and the
                // catch block below does not catch it.
                if ((getOffsetType()).compareTo("Equatorial") == 0) {
                        if (raoff!= null) {
                        showit = showit + "RA-OFF="  + raoff.toString();
                        if (raunits != null) showit = showit + getPropFileUnits(raunits);
                         if (rauncert != null) showit = showit + " +/- " + rauncert.toString();
                        if (rauncunits != null) showit = showit + getPropFileUnits(rauncunits);
                        }

                        if (decoff != null) {
                        showit = showit + "," + "DEC-OFF=" + decoff.toString();
                        if (decunits != null) showit = showit + getPropFileUnits(decunits);
                         if (decuncert != null) showit = showit + " +/- " + decuncert.toString();
                        if (decuncunits != null) showit = showit + getPropFileUnits(decuncunits);
                        }
                        // Always write this to prop file
                       showit = showit + "," + "FROM " + getFromTarget(); // getting reference by UID


                     if (getPlateId()!= null)
                        showit = showit + "," + "PLATE-ID=" + getPlateId();

                }
                // A write failure goes to the caller.
                fw.write(showit);
            }

            catch (IOException e)
                { throw e; }

        }

    public String toString()
        { return "Offset Position"; }

    // PropertyChangeListener interface
    // **************************************

    public void propertyChange(PropertyChangeEvent pce)
        {
        Object source = pce.getSource();
        String name = pce.getPropertyName();

        if (source == fTargets)
            {
            setTargets();
            }
        else if (source == getTarget())
            {
            if (name.equals("Coordinates"))
                {
                resetCoordinates();
                } else if (name.equals("Ra Unc Degrees"))
                {
                resetRaUncDegrees();
                }
            else if (name.equals("Dec Unc Degrees"))
                {
                resetDecUncDegrees();
                }
            }
        else if (name.equals(OffsetPosition.TARGET))
            {
            Object oldTarget = pce.getOldValue();
            Object newTarget = pce.getNewValue();

            if ((oldTarget != null) &&
                (oldTarget instanceof FixedTarget))
                {
                removeTargetListeners((FixedTarget) oldTarget);
                }

            if ((newTarget != null) &&
                (newTarget instanceof FixedTarget))
                {
                addTargetListeners((FixedTarget) newTarget);
                }

            resetTargetProperties();
            }
        else if (name.equals(OffsetPosition.RAOFF) ||
                name.equals(OffsetPosition.RAOFF_UNITS))
            {
            resetCoordinates();

            }
        else if (name.equals(OffsetPosition.DECOFF) ||
                name.equals(OffsetPosition.DECOFF_UNITS))
            {
            resetCoordinates();
            }
        }

    /**
     * Subscribes only to the three property names that propertyChange handles for a target, and
     * only on a FixedTarget, because computeCoordinates and the uncertainty resets use nothing
     * else.
     */
    protected void addTargetListeners(Target target)
        {
        if ((target != null) &&
            (target instanceof FixedTarget))
            {
            target.addPropertyChangeListener("Coordinates",this);
            target.addPropertyChangeListener("Ra Unc Degrees",this);
            target.addPropertyChangeListener("Dec Unc Degrees",this);
            }
        }

    /**
     * Must name the same three properties as addTargetListeners, or a listener registration would
     * be left behind on the target.
     */
    protected void removeTargetListeners(Target target)
        {
        if ((target != null) &&
            (target instanceof FixedTarget))
            {
            target.removePropertyChangeListener("Coordinates",this);
            target.removePropertyChangeListener("Ra Unc Degrees",this);
            target.removePropertyChangeListener("Dec Unc Degrees",this);
            }
        }
    }
