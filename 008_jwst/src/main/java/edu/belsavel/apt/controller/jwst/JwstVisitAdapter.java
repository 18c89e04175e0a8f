package edu.belsavel.apt.controller.jwst;

import Jama.Matrix;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import edu.belsavel.CoSI.Cosi;
import edu.belsavel.CoSI.CosiConstraint;
import edu.belsavel.CoSI.CosiSimulatedProperty;
import edu.belsavel.aladin.AladinToolMessage;
import edu.belsavel.aladin.SourcesToVot;
import edu.belsavel.apt.controller.AladinLabelConverter;
import edu.belsavel.apt.model.AladinToolOptions;
import edu.belsavel.apt.model.FixedTarget;
import edu.belsavel.apt.model.OrientRange;
import edu.belsavel.apt.model.Target;
import edu.belsavel.apt.model.toolinterfaces.aladin.AladinProposal;
import edu.belsavel.fov.model.DefaultFovModel;
import edu.belsavel.fov.model.FovModel;
import edu.belsavel.fov.model.VoTableContainer;
import edu.belsavel.fov.model.apertures.ApertureMap;
import edu.belsavel.fov.view.FovColors;
import edu.belsavel.jwst.apt.model.JwstObservation;
import edu.belsavel.jwst.apt.model.JwstVisit;
import edu.belsavel.jwst.apt.model.pointing.JwstPointing;
import edu.belsavel.jwst.apt.model.requirements.OffsetRequirement;
import edu.belsavel.jwst.apt.model.template.JwstExposureSpecification;
import edu.belsavel.tina.adapter.TinaAdapter;
import edu.belsavel.tina.adapter.TinaAdapterFactory;
import edu.belsavel.util.OneToOneMap;
import edu.belsavel.util.angle.Angle;
import edu.belsavel.util.coords.Coords;
import edu.belsavel.util.coords.Transform;
import edu.belsavel.util.siaf.SiafEntries;
import edu.belsavel.util.siaf.SiafEntry;

import gov.nasa.gsfc.sea.science.ApertureIF;
import gov.nasa.gsfc.sea.science.VoTableUtil;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import org.jdom2.Element;

public class JwstVisitAdapter extends DefaultFovModel implements TinaAdapter<JwstVisit> {

    // Static dependencies copied into each new adapter
    // JWST Dependencies
    public static ApertureMap sApertureMap = null;
    public static AladinToolOptions sToolOptions = null;
    public static OneToOneMap sTargetMap = null;
    public static HashMap<Target, CosiSimulatedProperty> sTargetChangeMap = null;   // Map of target change simulations



    // List of exposure types whose pointings are displayed
    public static final List<JwstExposureSpecification.ExposureType> fDisplayExposureTypes = ImmutableList.of(JwstExposureSpecification.ExposureType.SCIENCE,
            JwstExposureSpecification.ExposureType.SHORT, JwstExposureSpecification.ExposureType.LONG,
            JwstExposureSpecification.ExposureType.DIRECT_IMAGE, JwstExposureSpecification.ExposureType.GRISM,
            JwstExposureSpecification.ExposureType.OUT_OF_FIELD);

    // --------------------------------------- Instance fields --------------------------------------------
// Target Visit element
    private JwstVisit fVisit = null;

    // JWST Dependencies
    private AladinToolOptions fToolOptions = null;
    private OneToOneMap fTargetMap = null;
    private HashMap<Target, CosiSimulatedProperty> fTargetChangeMap = null;   // Map of simulations of changed targets

    // Helper object provided by Visit
    private JwstObservation.OrientRangeSearch fOrientRangeSearch = null;

    // Constructor - copy the JwstVisitAdapter static fields into the instance fields
    public JwstVisitAdapter() {
        // The model starts with null values. The dependencies below are copied from the static
        // fields once, so the statics must be set before construction, and later changes to them
        // do not reach existing adapters.
        super(null, null, null, null);

        fApertureMap = sApertureMap;
        fToolOptions = sToolOptions;
        fTargetMap = sTargetMap;
        fTargetChangeMap = sTargetChangeMap;
    }
    
    /**
     * Sets the visit for which the adapter will adapt information. This should only be called once!
     * 
     * @param visit Visit for the adapter.
     */
    @Override
    public void setDelegate(JwstVisit visit) {
        // Throws IllegalArgumentException on a null visit or on any second call; the delegate is
        // fixed once set.
        if (visit != null && fVisit == null) {
            fVisit = visit;
        } else {
            throw new IllegalArgumentException("TinaAdapter delegate may not be set to null, and may not be set if already non-null.");
        }
        
        JwstObservation observation = fVisit.getObservation();
        // A visit without a parent observation fails here with a NullPointerException.
        Objects.requireNonNull(observation);
        fOrientRangeSearch = new JwstObservation.OrientRangeSearch(observation);
        
        // Complete the Cosi initialization of this adapter
        Cosi.completeInitialization(this, JwstVisitAdapter.class);
    }
    
    @Override
    public JwstVisit getDelegate() {
        return fVisit;
    }

    private static String computeLabel(JwstVisit visit) {
        return AladinLabelConverter.toLabel(visit.toString());
    }

    private static String computeUniqueLabel(JwstVisit visit) {
        // The proposal text in parentheses keeps this label distinct between visits of the same
        // name in different proposals.
        return AladinLabelConverter.toLabel(visit.toString() + " (" + (AladinProposal) visit.getTinaDocument() + ")");
    }

// ---------------------------- Property setters --------------------------------
    protected void setTargetValue(String target, String pmTarget, boolean rollable, boolean movable) {
        // Without proper motion, the given target is the position and the base is cleared. With
        // proper motion, the epoch position is displayed and the given target becomes the base.
        if (!fToolOptions.getApplyProperMotion() || "".equals(pmTarget)) { // Not using proper motion, or no proper motion present
            this.setTarget(target);
            this.setPmBaseTarget("");  // Set Pm based target to empty string
            this.setRollable(rollable);
            this.setMovable(movable);
        } else { // Have a proper motion present, use dynamic updated position
            this.setTarget(pmTarget);
            this.setPmBaseTarget(target);
            this.setRollable(rollable);
            // Only the base target can be dragged, so the position at the epoch stays fixed.
            this.setMovable(false);   // Not movable, you drag the base target for proper motion, not the position target
        }
    }

    @Override
    public void setProposedOrient(String orientAngle) {
        // The equality check ends the recursion: each sibling visit's adapter, this one included,
        // calls back here, and the call stops once the orient already matches.
        if (isOrientDifferent(this.getProposedOrient(), orientAngle)) {
            super.setProposedOrient(orientAngle);

            JwstObservation observation = this.getDelegate().getObservation();
            if (observation == null) {
                return; // visit has no parent observation
            } else {
                for (JwstVisit visit : observation.getVisits()) {
                    // The assertion is only checked when assertions are enabled.
                    FovModel visitModel = (FovModel) TinaAdapterFactory.adaptTo(visit, FovModel.class);
                    assert (visitModel != null);
                    visitModel.setProposedOrient(orientAngle);
                }
            }
        }
    }

    @Override
    public Vector<ApertureIF> getFovApertures() {
        // Returns null, not an empty vector, when there is no reference aperture.
        Vector<ApertureIF> fovApertures = null;
        ApertureIF aperture = getReferenceAperture();

        if (aperture != null) {
            SiafEntries entries = aperture.getSiafManager().getFovApertures();
            fovApertures = new Vector<ApertureIF>(entries.size());
            for (SiafEntry entry : entries) {
                fovApertures.add((ApertureIF) TinaAdapterFactory.adaptTo(entry, ApertureIF.class));
            }
        }
        return fovApertures;
    }

    /**
     * A null conversion is replaced by (0,0) so the callers always get a point.
     */
    private static Point2D.Double getVOffsetFromXYOffsetForAprture(ApertureIF aperture, Point2D.Double offset) {
        Point2D.Double vOffset;

        vOffset = aperture.getVOffsetFromXYOffset(offset);
        if (vOffset != null) {
            return vOffset;
        } else {
            return new Point2D.Double(0, 0);
        }
    }

    public static Point2D.Double plus(Point2D.Double lhs, Point2D.Double rhs) {
        return new Point2D.Double(lhs.getX() + rhs.getX(), lhs.getY() + rhs.getY());
    }

    public static Point2D.Double minus(Point2D.Double lhs, Point2D.Double rhs) {
        return new Point2D.Double(lhs.getX() - rhs.getX(), lhs.getY() - rhs.getY());
    }

    // Takes a point on the detector in arcsecs and converts it to V frame, also in arcsec
    private static Coords idlToV(SiafEntry siafentry, double dxDetInArcsec, double dyDetInArcsec) {
        Coords vpXY;
        Coords v;
        vpXY = siafentry.idlToVPrecise(new Point2D.Double(dxDetInArcsec, dyDetInArcsec));
        v = new Coords(Angle.arcsecs(vpXY.ra().inArcsecs()), Angle.arcsecs(vpXY.dec().inArcsecs()));
        return v;
    }

// Takes a point in the V frame (in arcsec) and converts it to ra,dec (returned in degrees).
    private static Coords vToSky(Coords v, Matrix mm) {
        Coords sky = Transform.skyPositionAtVCoord(v, mm);
        return new Coords(Angle.degrees(sky.ra().inDegrees()), Angle.degrees(sky.dec().inDegrees()));
    }

// This generates the RA,dec position (in degrees) of a point on the detector or in V frame. The v3pa is also passed in.
    public static Coords idealToSky(SiafEntry siafEntry, Coords vRef, Angle v3pa, Point2D.Double dxyDeltaInArcsec) {
        Preconditions.checkNotNull(vRef);
        Preconditions.checkNotNull(v3pa);

        Coords sky;
        Coords v;
        Coords vCenter;
        Matrix attitudeMatrix;
        // retrieve the center V2, V3 coordinates
        vCenter = new Coords(siafEntry.V2Ref, siafEntry.V3Ref);
        // Compute the attitude transformation matrix
        attitudeMatrix = Transform.createTelescopeAttitudeMatrix(vCenter, vRef, v3pa);
        // now compute the requested position
        v = idlToV(siafEntry, dxyDeltaInArcsec.getX(), dxyDeltaInArcsec.getY());
        sky = vToSky(v, attitudeMatrix);
        return sky;
    }

// This generates the tangent plane offset from vRef of a point on the detector, via its sky position. The v3pa is also passed in.
    public static Point2D.Double idealToOffset(SiafEntry siafEntry, Coords vRef, Angle v3pa, Point2D.Double dxyDeltaInArcsec) {
        Coords sky = idealToSky(siafEntry, vRef, v3pa, dxyDeltaInArcsec);
        // The offset is measured in the tangent plane at vRef, with origin (0,0) and no rotation.
        return Transform.angularToTangentPlane(vRef, new Point2D.Double(0, 0), sky, Angle.degrees(0));
    }

    private ArrayList<Element> createPointings(JwstPointing pointing, Coords vRef, Angle v3pa) {
        ArrayList<Element> elements = new ArrayList<Element>();
        Point2D.Double apOffset; //x perpendicular / y parallel to moving target line in tangent plane
        String colorString;

        ApertureIF primaryAperture = (ApertureIF) TinaAdapterFactory.adaptTo(pointing.getAperture(), ApertureIF.class);
        assert (primaryAperture != null);

        // Pick the aperture offset to convert
        if (fProposedXYOffset == null) {
            apOffset = pointing.getTotalOffset();
        } else {
            // Still pointed at primary, but total offset is the primary offset plus the proposed offset
            apOffset = plus(pointing.getDitherOffset(), fProposedXYOffset);
        }

        // All apertures of this pointing are placed with this one offset, taken from the
        // pointing's own aperture.
        Point2D.Double otOffset = idealToOffset(pointing.getAperture(), vRef, v3pa, apOffset);

        // Pick the color for the FOV
        if (!"".equals(fPmBaseTarget)) {
            colorString = FovColors.PROPER_MOTION_LINES.getRGBString();
        } else if (fApertureColor != null) {
            colorString = FovColors.getRGBString(fApertureColor);
        } else {
            colorString = FovColors.PRIMARY_APERTURE.getRGBString();
        }

        // The pointing's aperture goes first and acts as the primary that every drawn aperture is
        // placed against.
        ArrayList<SiafEntry> entries = new ArrayList<SiafEntry>();
        entries.add(pointing.getAperture());
        entries.addAll(pointing.getExposure().getAperturesToDraw());

        // Each drawn aperture is placed against the primary with the same offset and gets the
        // pointing's color as a PARAM.
        entries.stream().forEach((siafEntry) -> {
            ApertureIF apertureModel = (ApertureIF) TinaAdapterFactory.adaptTo(siafEntry, ApertureIF.class);
            Element element = apertureModel.getDomElementVOffset(primaryAperture, otOffset);
            
            // Add the color as a parameter
            element.addContent(VoTableUtil.getElement("PARAM", new String[][]{{"name", "color"}, {"value", colorString}}));
            // Add the whole thing to the list
            elements.add(element);
        });

        return elements;
    }

    private Point2D.Double getFoVOffset() {
        Point2D.Double dxyTotalProposedOffset = getCurrentXYOffset(true, true); // Proposed total offset
        List<JwstPointing> sciencePointingList = getDelegate().getSciencePointingsWithoutParallels();

        // Without science pointings the reference aperture converts the offset directly, and that
        // conversion may return null, as does a missing reference aperture. Label callers check for null.
        if (sciencePointingList.isEmpty()) {
            // Have no "science" pointings - directly convert dxyProposed total offset
            return fReferenceAperture == null ? null : fReferenceAperture.getVOffsetFromXYOffset(dxyTotalProposedOffset);
        } else {
            // Have science pointings - by definition, the first aperture in the pointing list will be the primary science aperture
            JwstPointing bottomPointing = sciencePointingList.get(0);

            Coords vRef = Coords.valueOf(getCurrentTarget(true));
            // Offsets are computed at a zero V3 position angle; the current orient is passed
            // separately to the FOV resource in initializeDomElement.
            Angle v3pa = Angle.degrees(0);

            return idealToOffset(bottomPointing.getAperture(), vRef, v3pa, bottomPointing.getTotalOffset());
        }
    }

    private void addOtherInformation(Element element) {
        // Add the fov apertures
        Point2D.Double dxyFovOffset = getFoVOffset();
        addFovApertures(element, dxyFovOffset);

        // Add the offset line(s)
        Point2D.Double dxyTotalProposedOffset = getCurrentXYOffset(false, true); // Proposed total offset
        Point2D.Double offsetLine = fReferenceAperture.getVOffsetFromXYOffset(dxyTotalProposedOffset);
        if (offsetLine != null) {
            // The offset line is drawn when there is no pattern offset, or when the pattern
            // supports independent offsets and is at its first point.
            if ((fPatternOffset == null) || ((fPatternOffset != null) && (fPatternOffset.supportsIndependentPosTarg()) && (fPatternOffset.isFirstPoint()))) {
                // If the template needs specific position offsets, it also needs a non position offset line
                element.addContent(createOffsetLine("OLG:OffsetLine", offsetLine, FovColors.PRIMARY_OFFSET_LINES.getRGBString()));
            }
        }
        if (!"".equals(getPmBaseTarget())) {  // Element with base RA/Dec offset
            // Double.parseDouble throws NumberFormatException if the current orient is empty or
            // not numeric.
            Point2D.Double posOffsetPos = fReferenceAperture.computePosTarg(getCurrentTarget(true), getPmBaseTarget(), Double.parseDouble(getCurrentOrient()));
            Point2D.Double posOffsetVPos = fReferenceAperture.getVOffsetFromXYOffset(posOffsetPos);
            if (posOffsetVPos == null) {
                posOffsetVPos = new Point2D.Double(0, 0);
            }
            element.addContent(createOffsetLine("OLG:PmOffsetLine", posOffsetVPos, FovColors.PROPER_MOTION_LINES.getRGBString()));
        }

        // Add the offset axes
        Point2D.Double dxyTotalCurrentOffset = getCurrentXYOffset(true, true); // Committed total offset
        // The axes are the current offset plus two points 10 arcsec back along x and along y,
        // which give the axis directions in the V frame. Each point falls back to (0,0) when its
        // conversion yields null.
        element.addContent(createOffsetAxes(
                "OLG:OffsetAxes",
                getVOffsetFromXYOffsetForAprture(fPrimaryAperture, dxyTotalCurrentOffset),
                getVOffsetFromXYOffsetForAprture(fPrimaryAperture, new Point2D.Double(dxyTotalCurrentOffset.x - 10.0, dxyTotalCurrentOffset.y)),
                getVOffsetFromXYOffsetForAprture(fPrimaryAperture, new Point2D.Double(dxyTotalCurrentOffset.x, dxyTotalCurrentOffset.y - 10.0)),
                FovColors.PRIMARY_OFFSET_LINES.getRGBString()
        ));

        // Add extent circles
        addExtentCircles(element, fPrimaryAperture, dxyFovOffset, FovColors.PRIMARY_OUTER_CIRCLE.getRGBString(), FovColors.PRIMARY_INNER_CIRCLE.getRGBString(), FovColors.PRIMARY_GUARANTEED_CIRCLE.getRGBString());

        // Add orient U3 line
        addOrientU3Line(element, fPrimaryAperture, dxyFovOffset);
    }

    private void createApertures(Element element) {
        String vRefStr = getCurrentTarget(true);
        Coords vRef = Coords.valueOf(vRefStr);
        Angle v3pa = Angle.degrees(0);
        Point2D.Double dxyFovProposed = getFoVOffset();   // Used for labels

        // Add pointings to the document element
        List<JwstPointing> pointings = getDelegate().getSciencePointingsWithParallels();
        boolean isLabelPlaced = false;
        for (JwstPointing pointing : pointings) {  // Look at all the pointings
            // Only science and parallel pointings whose exposure type is in fDisplayExposureTypes
            // are drawn.
            if ((pointing.getPointingType() != JwstPointing.PointingType.SCIENCE) && (pointing.getPointingType() != JwstPointing.PointingType.PARALLEL)) {
                continue;
            }

            // Filter out exposures of the disallowed type
            if (!fDisplayExposureTypes.contains(pointing.getExposure().getExposureType())) {
                continue;
            }

            // Get a list of elements to add. We want to place the label on the first one.
            List<Element> elements = new ArrayList<>();
            elements.addAll(createPointings(pointing, vRef, v3pa));
            if (fShowLabels && !isLabelPlaced) {
                // The label goes only on the first element of the first drawn pointing, shifted by
                // the negated FOV offset, or (0,0) when that offset is null. createPointings
                // always yields at least the primary aperture, so get(0) has an element.
                VoTableUtil.addLabelTable(elements.get(0), getLabel(), dxyFovProposed == null ? new Point2D.Double(0, 0) : new Point2D.Double(-dxyFovProposed.getX(), -dxyFovProposed.getY()));
                isLabelPlaced = true;
            }

            // Add all the elements to the document
            elements.forEach((apertureElement) -> {
                element.addContent(apertureElement);
            });
        }

        // Set the number of planes
        this.setNumPlanes(getDelegate().getSciencePointingsWithParallels().size());

        // Add other information
        addOtherInformation(element);
    }

    private void createTarget(Element element) {
        Point2D.Double dxyFovProposed = getFoVOffset();   // Used for labels

        if (!"".equals(getPmBaseTarget())) {  // Element with base RA/Dec offset if present
            element.addContent(
                    createOffsetLine("OLG:PmOffsetLine", computeOffsetForNonAperture(getCurrentTarget(true), getPmBaseTarget()), FovColors.PROPER_MOTION_LINES.getRGBString()));
        }
        
        if (fShowLabels) {
            VoTableUtil.addLabelTable(element, getLabel(), dxyFovProposed == null ? new Point2D.Double(0, 0) : dxyFovProposed);
        }
    }

    @Override
    protected void initializeDomElement(Element element) {

        String[] labels;
        String vRefStr;
        Element newChild;

        vRefStr = getCurrentTarget(true);
        labels = splitTargetString(vRefStr);
        // A target string that cannot be split adds nothing to the element.
        if (labels == null) {
            return;
        }

        // The " [FOV]" suffix names the FOV resource after the unique label.
        String fovLabel = getUniqueLabel() + " [FOV]";

        newChild = VoTableUtil.getFovResource(element, labels, getCurrentOrient(), fovLabel, fRollable, fMovable);

        // Now, create the targets based on the data we have
        if (fReferenceAperture != null) {
            if (fPrimaryAperture != null) {
                createApertures(newChild);
            } else {
                // This is only an error message; no apertures are added on this path.
                AladinToolMessage.errorMsg("Prime aperture xml not implemented: " + fPrimaryAperture);
            }
        } else {
            createTarget(newChild);
        }

        // Add child element
        element.addContent(newChild);
    }

    /**
     * Produce the guide star table for this visit.
     *
     * @param faintMagLimit faint magnitude used for searching.
     * @return the list of VoTableContainer
     */
    @Override
    public Vector<Vector<VoTableContainer>> getGuideStarVoTables(Float faintMagLimit) {
        // The table is named "Guide Stars All" when a faint limit is given, otherwise after the
        // visit.
        String altName = "Guide Stars " + (faintMagLimit != null ? "All" : fVisit);
        Vector<Vector<VoTableContainer>> containerList = new Vector<Vector<VoTableContainer>>();
        Vector<VoTableContainer> vc;

        List cands = fVisit.getGuideStars(faintMagLimit);

        // Returns an empty outer vector when there are no candidates, otherwise one inner vector
        // holding one container.
        if (cands != null && !cands.isEmpty()) {
            vc = new Vector<VoTableContainer>();
            containerList.add(vc);
            // guide stars are plotted as squares
            containerList.firstElement().add(new VoTableContainer(altName, SourcesToVot.getVotTable(cands),
                    FovColors.GUIDE_STARS.getRGBString(), "square"));
        }
        return containerList;
    }

// ---------------------------------- COSI update methods -------------------------------------------------   

    @CosiConstraint(priority=30)
    private void cosiUpdateOrientRanges() {
        // fOrientRangeSearch stays null until setDelegate runs.
        if (fOrientRangeSearch != null) {
            updateOrientRanges();
        }
    }

    /**
     * Sets the orientRange-related parameters that are used by the model.  When no
     * orient ranges are found, an empty list and an orient of 0 are used.
     */
    private void updateOrientRanges() {
        // Runs before getOrientRanges so that the worksheet dependencies are recorded even when
        // that search returns null.
        registerExtraCosiDependencies();
        List<OrientRange> orientRangeList = fOrientRangeSearch.getOrientRanges();
        if (orientRangeList == null) {
            setOrientRanges(Collections.<OrientRange> emptyList());
            // The proposed orient is cleared on every update. The orient is the central orient of
            // the ranges, or "0" when no ranges are found.
            setProposedOrient("");
            setOrient("0");
        } else {
            setOrientRanges(orientRangeList);
            setProposedOrient("");
            Double averageOrient = fOrientRangeSearch.getCentralOrient(orientRangeList);
            setOrient(String.valueOf(averageOrient));
        }
    }

    /**
     * Guarantees that this object's dependencies on the OrientRange worksheets of
     * the Visit will be tracked by Cosi, regardless of whether
     * OrientRangeSearch.getOrientRanges() yields null.
     */
    private void registerExtraCosiDependencies() {
        for (OrientRange orientRange : fVisit.getOrientRanges()) {
            // The return values are discarded; the reads only make Cosi record these worksheets as
            // dependencies of the calling constraint.
            orientRange.getMaxSpacecraftOrientDegrees();
            orientRange.getMinSpacecraftOrientDegrees();
        }
    }

    @CosiConstraint(priority=30)
    private void adaptLabel() {
        setLabel(computeLabel(fVisit));
    }

    @CosiConstraint(priority=30)
    private void adaptUniqueLabel() {
        setUniqueLabel(computeUniqueLabel(fVisit));
    }

    @CosiConstraint(priority=30)
    private void adaptToolOptions() {
        setShowWholeFov(fToolOptions.getShowFov());
        setShowSingleAperture(fToolOptions.getShowSingleAperture());
        setShowOpacity(fToolOptions.getShowOpacity());
        setShowOffsetLine(fToolOptions.getShowOffsetLine());
        setShowOffsetAxes(fToolOptions.getShowOffsetAxes());
        setUseNicFocus(fToolOptions.getAutoNicFov());
        setShowBotVoTables(fToolOptions.getShowBotData());
        setShowCircles(fToolOptions.getShowCircles());
        setShowExtentVoTables(fToolOptions.getShowExtentVoTables());
    }

    @CosiConstraint(priority=30)
    public void adaptTarget() {
        Target target = fVisit.getTarget();

        if (target != null && target instanceof FixedTarget) {
            // Touching the simulated property ties this constraint to the target's change
            // simulation, so it reruns when that target changes. The map must be non-null, so
            // sTargetChangeMap has to be set before the adapter is built.
            CosiSimulatedProperty targetChange = fTargetChangeMap.get(target);
            if (targetChange != null) {
                targetChange.valueAccessed();
            }

            FixedTarget fixedTarget = (FixedTarget) target;
            String coordString = fixedTarget.getCoordinateString();
            // The proper-motion position is taken at the display epoch chosen in the tool options.
            String pmCoordString = fixedTarget.getCoordinateStringAtEpoch(fToolOptions.getPmDisplayEpoch());

            // if this is an update, the fTargetMap will map this target to a FovModel and we should
            // be setting and marking all of the information from the current properties of that model.
            FovModel fovTarget = (FovModel) fTargetMap.get(fixedTarget);
            // A FOV model already mapped to this target wins over the target's stored coordinates,
            // so a position changed in the display is carried over.
            if (fovTarget != null) { // Have an old target to copy from and mark as changed
                if (!fToolOptions.getApplyProperMotion() || "".equals(fovTarget.getPmBaseTarget())) { // Not using proper motion, or no proper motion present
                    coordString = fovTarget.getCurrentTarget(true); // use current position of target instead of base
                    pmCoordString = ""; // Set base RA/Dec offset to empty string
                } else { // Have a proper motion present, use dynamic updated position
                    coordString = fovTarget.getPmBaseTarget(); // Position target is the proper motion adjusted position
                    pmCoordString = fovTarget.getCurrentTarget(true); // Get the current target, with the required updates applied.
                }
            }

            // Position offset is now invalid, reset to default
            setPositionOffset(null, "", false);

            setTargetValue(coordString, pmCoordString, true, true);
        } else {
            // Reset all location/size properties to default
            setPositionOffset(null, "", false);
            // Missing and non-fixed targets clear the position and the proper-motion base.
            setTargetValue("", "", true, true);
        }
    }

    @CosiConstraint(priority=30)
    private void adaptAperture() {
        JwstObservation observation = fVisit.getObservation();
        if (observation == null) {
            return; // visit has no parent observation
        }

        List<SiafEntry> observationApertureList = observation.getApertures();

        if (observationApertureList == null || observationApertureList.isEmpty()) {
            return;
        }

        // Each early return leaves any apertures set by an earlier run unchanged.
        JwstPointing targetPointing = fVisit.getFirstSciencePointing();
        if (targetPointing == null || targetPointing.getAperture() == null) {
            return;
        }
        ApertureIF primaryAperture = (ApertureIF) TinaAdapterFactory.adaptTo(targetPointing.getAperture(), ApertureIF.class);
        setPrimaryAperture(primaryAperture);
        // The first science pointing's aperture serves as both the primary and the reference
        // aperture.
        setReferenceAperture(primaryAperture);

        List<ApertureIF> parallelApertures;
        // Index 0 is skipped as the primary. The parallel list is only replaced when there is more
        // than one aperture.
        if (observationApertureList.size() > 1) {
            parallelApertures = new ArrayList<>();
            for (int i = 1; i < observationApertureList.size(); i++) {
                parallelApertures.add((ApertureIF) TinaAdapterFactory.adaptTo(observationApertureList.get(i), ApertureIF.class));
            }
            setParallelApertures(parallelApertures);
        }

        // Observations with a template also draw the template's additional apertures
        if (observation.getTemplate() != null) {
            List<ApertureIF> aperturesToDraw = new ArrayList<>();
            for (SiafEntry aperture : observation.getAperturesToDraw()) {
                aperturesToDraw.add((ApertureIF) TinaAdapterFactory.adaptTo(aperture, ApertureIF.class));
            }
            setAperturesToDraw(aperturesToDraw);
        }
    }

    @CosiConstraint(priority=30)
    private void adaptOffset() {
        // Offset depends on pre-defined offset requirement - if none exists, use default
        Point2D.Double offset = getOffsetFromVisit(fVisit);  // Will default to (0,0) if unpresent

        if (offset == null) {
            setXYOffset(null);
        } else {
            setXYOffset(offset);
        }
        // Any proposed offset shown in the display is dropped whenever the committed offset is
        // recomputed.
        setProposedXYOffset(null);  // Remove any displayed proposed offsets
    }

    // Helper method to retrieve the first offset requirement, if present - returns (0,0) if invalid/absent, null if there is no observation
    private Point2D.Double getOffsetFromVisit(JwstVisit dispVisit) {
        JwstObservation dispObservation = dispVisit.getObservation();
        if (dispObservation == null) {
            return null;
        }
        // Only the first OffsetRequirement counts. If either axis is null the offset becomes
        // (0,0).
        List<OffsetRequirement> offsetReqs = dispObservation.getRequirementsContainer().getChildren(OffsetRequirement.class);
        Point2D.Double offset = null;
        if (offsetReqs.size() > 0) {
            OffsetRequirement offsetReq = offsetReqs.get(0);
            Angle xOffsetAngle = offsetReq.getX();
            Angle yOffsetAngle = offsetReq.getY();
            if ((xOffsetAngle != null) && (yOffsetAngle != null)) {
                offset = new Point2D.Double(xOffsetAngle.inArcsecs(), yOffsetAngle.inArcsecs());
            }
        }
        if (offset == null) {
            offset = new Point2D.Double(0, 0);
        }
        return offset;
    }
}
