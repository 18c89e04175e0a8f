/*
 * Builds PCG model objects from planning data. makeRPCGVisit adapts a configuration element to an
 * RpcgVpVisit through TinaAdapterFactory. It then fills a new PCGVisit through a chain of private
 * setters, each copying one group of fields and wrapping Date values as epoch-millisecond PCGTime
 * values. The other public static methods build standalone PCG objects: angles and circular
 * regions from plain doubles, run parameters from dates, a proposal number and JVM system
 * properties, and a paired pointing/angle list from MsaPointingAndOrient items. The class keeps no
 * state and cannot be instantiated.
 */
package edu.belsavel.roman;

import edu.belsavel.apt.model.toolinterfaces.visitplanner.pcg.PcgVpBetween;
import edu.belsavel.apt.model.toolinterfaces.visitplanner.rpcg.RpcgVpOrientRange;
import edu.belsavel.apt.model.toolinterfaces.visitplanner.rpcg.RpcgVpPointing;
import edu.belsavel.apt.model.toolinterfaces.visitplanner.rpcg.RpcgVpVisit;
import edu.belsavel.msa.model.MsaPointingAndOrient;
import edu.belsavel.pcg.model.PCGAbsoluteWindow;
import edu.belsavel.pcg.model.PCGAngle;
import edu.belsavel.pcg.model.PCGAngleRange;
import edu.belsavel.pcg.model.PCGAngleRangeList;
import edu.belsavel.pcg.model.PCGCircularRegion;
import edu.belsavel.pcg.model.PCGDuration;
import edu.belsavel.pcg.model.PCGGuideStarLimits;
import edu.belsavel.pcg.model.PCGMovingTarget;
import edu.belsavel.pcg.model.PCGParameters;
import edu.belsavel.pcg.model.PCGPhase;
import edu.belsavel.pcg.model.PCGPointing;
import edu.belsavel.pcg.model.PCGPointingAngleList;
import edu.belsavel.pcg.model.PCGPointingList;
import edu.belsavel.pcg.model.PCGProperty;
import edu.belsavel.pcg.model.PCGPropertyList;
import edu.belsavel.pcg.model.PCGTime;
import edu.belsavel.pcg.model.PCGUserSpecifiedGuideStar;
import edu.belsavel.pcg.model.PCGVisit;
import edu.belsavel.pcg.model.PCGWindow;
import edu.belsavel.pcg.model.PCGWindowList;
import edu.belsavel.tina.adapter.TinaAdapterFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public class RpcgFactory {

    /**
     * Key of the system property that selects the constraint scenario in makePCGParameters; when
     * it is unset, "STS" is used.
     */
    private static final String sCONSTRAINT_SCENARIO_PROPERTY = "pcg.constraint.scenario";

    /**
     * Private so the class is used only through its static factory methods.
     */
    private RpcgFactory() {}

    /**
     * Returns null when the element cannot be adapted to RpcgVpVisit; otherwise returns a visit
     * with its identity fields, filters and every optional group that the source provides.
     */
    public static PCGVisit makeRPCGVisit(Object configElement) {
        RpcgVpVisit rpcgVpVisit = (RpcgVpVisit)TinaAdapterFactory.adaptTo(configElement, RpcgVpVisit.class);
        PCGVisit pcgVisit = null;
        if (rpcgVpVisit != null) {
            pcgVisit = new PCGVisit();
            pcgVisit.setID(rpcgVpVisit.getID());
            pcgVisit.setObsId(rpcgVpVisit.getObsID());
            pcgVisit.setInstrument(rpcgVpVisit.getInstrument());
            pcgVisit.setFilterNames(rpcgVpVisit.getPcgFilters());

            // Cached suitability values are copied only for visits that keep their visit-planner
            // data; other visits leave these fields unset.
            if (rpcgVpVisit.isKeepingVpData()) {
                pcgVisit.setPrecomputedTotalSuitability(rpcgVpVisit.getCachedTotalSuitability());
                pcgVisit.setPrecomputedAngleSuitability(rpcgVpVisit.getCachedAngleSuitability());
            }

            // Each helper reads from the adapted visit and writes its own group of fields;
            // optional groups stay unset when their source is null, empty or not specified.
            setDuration(pcgVisit, rpcgVpVisit);
            setPointings(pcgVisit, rpcgVpVisit);
            setMovingTarget(pcgVisit, rpcgVpVisit);
            setPhase(pcgVisit, rpcgVpVisit);
            setAfter(pcgVisit, rpcgVpVisit);
            setBefore(pcgVisit, rpcgVpVisit);
            setBetween(pcgVisit, rpcgVpVisit);
            setAbsOrients(pcgVisit, rpcgVpVisit);
            setOther(pcgVisit, rpcgVpVisit);
        }
        return pcgVisit;
    }

    private static void setDuration(PCGVisit visit, RpcgVpVisit vpVisit) {
        // Enforce a minimum duration of 1000 ms
        PCGDuration duration = new PCGDuration();
        long durationValue = vpVisit.getDuration();
        // Durations under the floor are raised to it: a visit of 250 ms is sent as 1000 ms, while
        // 5000 ms passes through unchanged.
        durationValue = Math.max(durationValue, 1000L);
        duration.setValue(durationValue);
        visit.setDuration(duration);
    }

    private static void setPointings(PCGVisit visit, RpcgVpVisit vpVisit) {
        PCGPointingList pcgPointingList = new PCGPointingList();
        // Numbering starts at 2 when the visit has a target-acquisition pointing and at 1
        // otherwise.
        int pointingSequenceNumber = vpVisit.hasTargetAcqPointing() ? 2 : 1;
        for (RpcgVpPointing vpPointing : vpVisit.getAcqAndSciencePointings()) {
            // Incompatible pointings are skipped and consume no sequence number. For example, with
            // an acquisition pointing present and the second of three pointings incompatible, the
            // numbers written are 2 and 3.
            if (vpPointing.isPcgCompatible()) {
                PCGPointing pcgPointing = new PCGPointing();
                pcgPointing.setID(vpPointing.getTargetId());
                pcgPointing.setV2(vpPointing.getV2());
                pcgPointing.setV3(vpPointing.getV3());
                pcgPointing.setPointingSequenceNumber(pointingSequenceNumber++);
                pcgPointing.setPointingType(vpPointing.getPointingType());
                pcgPointing.setApertureName(vpPointing.getApertureName());

                // Non-fixed targets carry only ID, V2/V3, sequence number, pointing type and
                // aperture; their position data reaches the visit through setMovingTarget instead.
                if (vpPointing.getTargetType() == RpcgVpPointing.TargetType.FIXED) {
                    //  Set values specific to fixed targets
                    pcgPointing.setRa(vpPointing.getRa());
                    pcgPointing.setDec(vpPointing.getDec());
                    pcgPointing.setRaUncertainty(vpPointing.getRaUncertainty());
                    pcgPointing.setDecUncertainty(vpPointing.getDecUncertainty());

                    // Optional values are only set when present
                    PCGAngle raProperMotion = vpPointing.getRaProperMotion();
                    if (raProperMotion != null) {
                        pcgPointing.setRaProperMotion(raProperMotion);
                    }
                    PCGAngle decProperMotion = vpPointing.getDecProperMotion();
                    if (decProperMotion != null) {
                        pcgPointing.setDecProperMotion(decProperMotion);
                    }
                    PCGTime epoch = vpPointing.getEpoch();
                    if (epoch != null) {
                        pcgPointing.setEpoch(epoch);
                    }

                    PCGAngle annualParallax = vpPointing.getAnnualParallax();
                    if (annualParallax != null) {
                        pcgPointing.setAnnualParallax(annualParallax);
                    }
                }
                pcgPointingList.getPointing().add(pcgPointing);
            }
        }

        // The list is set even when every pointing was skipped, so the visit then gets an empty
        // pointing list rather than none.
        visit.setPointings(pcgPointingList);
    }

    /**
     * The moving-target block exists only when a MOSS script is present; its ID comes from the
     * visit's target ID, not from any pointing.
     */
    private static void setMovingTarget(PCGVisit visit, RpcgVpVisit vpVisit) {
        String mossScript = vpVisit.getMossScript();
        if (mossScript != null) {
            PCGMovingTarget movingTarget = new PCGMovingTarget();
            movingTarget.setMossScript(mossScript);
            movingTarget.setID(vpVisit.getTargetID());
            movingTarget.setLevel1(vpVisit.getSolarSystemTargetLevel1());
            visit.setMovingTarget(movingTarget);
        }
    }

    private static void setPhase(PCGVisit pcgVisit, RpcgVpVisit vpVisit) {
        // Zero phase and period are wrapped in PCGTime and PCGDuration objects, while phase start
        // and end are passed through unchanged.
        if (vpVisit.isPhaseSpecified()) {
            PCGPhase pcgPhase = new PCGPhase();

            PCGTime pcgTime = new PCGTime();
            pcgTime.setValue(vpVisit.getZeroPhase());
            pcgPhase.setZeroPhase(pcgTime);

            PCGDuration pcgDuration = new PCGDuration();
            pcgDuration.setValue(vpVisit.getPeriod());
            pcgPhase.setPeriod(pcgDuration);

            pcgPhase.setStart(vpVisit.getPhaseStart());
            pcgPhase.setEnd(vpVisit.getPhaseEnd());

            pcgVisit.setPhase(pcgPhase);
        }
    }

    /**
     * A null date leaves the visit's lower time bound unset; otherwise the date becomes epoch
     * milliseconds via getTime.
     */
    private static void setAfter(PCGVisit visit, RpcgVpVisit rpcgVpVisit) {
        Date after = rpcgVpVisit.getAfter();
        if (after != null) {
            PCGTime pcgTime = new PCGTime();
            pcgTime.setValue(after.getTime());
            visit.setAfter(pcgTime);
        }
    }

    /**
     * A null date leaves the visit's upper time bound unset; otherwise it becomes epoch
     * milliseconds via getTime.
     */
    private static void setBefore(PCGVisit visit, RpcgVpVisit rpcgVpVisit) {
        Date before = rpcgVpVisit.getBefore();
        if (before != null) {
            PCGTime pcgTime = new PCGTime();
            pcgTime.setValue(before.getTime());
            visit.setBefore(pcgTime);
        }
    }

    private static void setBetween(PCGVisit visit, RpcgVpVisit rpcgVpVisit) {
        List<PcgVpBetween> betweens = rpcgVpVisit.getBetweens();
        // getBetweens must return a list, not null, because isEmpty is called on it; an empty list
        // leaves the between constraint unset.
        if (!betweens.isEmpty()) {
            PCGAbsoluteWindow pcgAbsoluteWindow = new PCGAbsoluteWindow();

            PCGWindowList pcgWindowList = new PCGWindowList();
            for (PcgVpBetween between : betweens) {
                PCGWindow pcgWindow = new PCGWindow();

                PCGTime pcgStart = new PCGTime();
                PCGTime pcgEnd = new PCGTime();
                // Each between becomes one window, with its after date as the start and its before
                // date as the end, kept in list order; both dates must be non-null.
                pcgStart.setValue(between.getAfter().getTime());
                pcgEnd.setValue(between.getBefore().getTime());

                pcgWindow.setStart(pcgStart);
                pcgWindow.setEnd(pcgEnd);
                pcgWindowList.getWindow().add(pcgWindow);
            }

            pcgAbsoluteWindow.setWindowlist(pcgWindowList);
            visit.setBetween(pcgAbsoluteWindow);
        }
    }

    private static void setAbsOrients(PCGVisit visit, RpcgVpVisit rpcgVpVisit) {
        List<RpcgVpOrientRange> orientRanges = rpcgVpVisit.getOrientRanges();
        // getOrientRanges must return a list, not null; an empty list leaves the absolute orient
        // constraint unset.
        if (!orientRanges.isEmpty()) {
            PCGAngleRangeList pcgAngleRangeList = new PCGAngleRangeList();
            for (RpcgVpOrientRange orientRange : orientRanges) {
                PCGAngleRange pcgAngleRange = new PCGAngleRange();

                PCGAngle pcgLow = new PCGAngle();
                PCGAngle pcgHigh = new PCGAngle();
                // Minimum and maximum orient values are copied as given into low and high, with no
                // reordering or wrap-around handling.
                pcgLow.setValue(orientRange.getMinOrient());
                pcgHigh.setValue(orientRange.getMaxOrient());

                pcgAngleRange.setLow(pcgLow);
                pcgAngleRange.setHigh(pcgHigh);
                pcgAngleRangeList.getAngleRange().add(pcgAngleRange);
            }
            visit.setAbsOrients(pcgAngleRangeList);
        }
    }

    private static void setOther(PCGVisit visit, RpcgVpVisit rpcgVpVisit) {
        String guideStarId = rpcgVpVisit.getGuideStarID();
        Integer guider = rpcgVpVisit.getGuider();

        // A user-specified guide star is written when either the ID or the guider is present, so
        // one of the two may be set to null.
        if (guideStarId != null || guider != null) {
            PCGUserSpecifiedGuideStar guideStar = new PCGUserSpecifiedGuideStar();
            guideStar.setID(guideStarId);
            guideStar.setFgsId(guider);
            visit.setUserSpecifiedGuideStar(guideStar);
        }

        Double guideStarBrightLimit = rpcgVpVisit.getGuideStarBrightLimit();
        Double guideStarFaintLimit = rpcgVpVisit.getGuideStarFaintLimit();

        // Limits are written only as a pair; a bright limit without a faint one, or the reverse,
        // is dropped.
        if (guideStarBrightLimit != null && guideStarFaintLimit != null) {
            PCGGuideStarLimits pcgGuideStarLimits = new PCGGuideStarLimits();
            pcgGuideStarLimits.setBright(guideStarBrightLimit);
            pcgGuideStarLimits.setFaint(guideStarFaintLimit);
            visit.setGuideStarLimits(pcgGuideStarLimits);
        }

        visit.setPcsMode(rpcgVpVisit.getPcsMode());
        visit.setBackgroundNoiseTolerance(rpcgVpVisit.getBackgroundNoiseTolerance());
        visit.setGenericTarget(rpcgVpVisit.isGenericTarget());
        visit.setExternalTarget(rpcgVpVisit.isExternalTarget());
        visit.setVisitType(rpcgVpVisit.getVisitType());
        visit.setPlanningVisit(rpcgVpVisit.isPlanningVisit());

        // The initial overhead is given in seconds; convert it to milliseconds.
        Integer initialOverheadDuration = rpcgVpVisit.getInitialOverheadDuration();
        // The overhead field is always set and defaults to 0 ms. The 1000L factor makes the
        // product long, so 30 s becomes 30000 ms and large second counts do not overflow int
        // arithmetic.
        long durationMilliseconds = 0;
        if (initialOverheadDuration != null) {
            durationMilliseconds = 1000L * initialOverheadDuration;
        }
        PCGDuration initialOverhead = new PCGDuration();
        initialOverhead.setValue(durationMilliseconds);
        visit.setInitialOverheadDuration(initialOverhead);

        Date execTime = rpcgVpVisit.getExecTime();
        Double execAngle = rpcgVpVisit.getExecAngle();

        // Execution time and angle are written together and keyed only on the time, so an angle
        // without a time is never sent.
        if (execTime != null) {
            PCGTime time = new PCGTime();
            time.setValue(execTime.getTime());
            visit.setExecutionTime(time);

            PCGAngle angle = new PCGAngle();
            angle.setValue(execAngle);
            visit.setExecutionAngle(angle);
        }
    }

    /**
     * The three values are wrapped as PCGAngle values exactly as passed; no unit conversion
     * happens here.
     */
    public static PCGCircularRegion makePCGCircularRegion(double ra, double dec, double radius) {
        PCGCircularRegion result = new PCGCircularRegion();
        result.setRa(makePCGAngle(ra));
        result.setDec(makePCGAngle(dec));
        result.setRadius(makePCGAngle(radius));
        return result;
    }

    /**
     * Shared helper that wraps a raw double in a PCGAngle; the region and pointing-list builders
     * use it.
     */
    public static PCGAngle makePCGAngle(double value) {
        PCGAngle result = new PCGAngle();
        result.setValue(value);
        return result;
    }

    /**
     * startDate and endDate must be non-null because getTime is called on both. The run's database
     * names and servers, constraint scenario and extra properties are all taken from JVM system
     * properties at the time of the call.
     */
    public static PCGParameters makePCGParameters(Integer proposalId, Date startDate, Date endDate, boolean computeSmartAccounting) {
        PCGParameters parameters = new PCGParameters();

        PCGTime start = new PCGTime();
        PCGTime end = new PCGTime();
        start.setValue(startDate.getTime());
        end.setValue(endDate.getTime());

        parameters.setStart(start);
        parameters.setEnd(end);
        parameters.setConstraintScenario(System.getProperty(sCONSTRAINT_SCENARIO_PROPERTY, "STS"));
        // The proposal number is zero-padded to at least five digits: 123 becomes "00123", while
        // 1234567 stays "1234567".
        parameters.setProposalId(String.format("%05d", proposalId));
        // Each database setting is null when its system property is unset.
        parameters.setPpsDbName(System.getProperty("pps.db.name"));
        parameters.setPpsDbServer(System.getProperty("pps.db.server"));
        parameters.setGssDbName(System.getProperty("gss.db.name"));
        parameters.setGssDbServer(System.getProperty("gss.db.server"));
        parameters.setComputeSmartAccounting(computeSmartAccounting);
        // The PRD name is fixed text here and is not read from any property.
        parameters.setPrdName("UNKNOWN PRD VERSION");

        PCGPropertyList parameterPropertyList = new PCGPropertyList();
        String propName;
        Properties properties = System.getProperties();
        // Every system property whose name starts with "pcgparameters" is forwarded with its first
        // 14 characters removed. The prefix is 13 characters, so one separator character is
        // dropped as well: "pcgparameters.maxIter" is sent as "maxIter".
        Enumeration propNameEnum = properties.propertyNames();
        while (propNameEnum.hasMoreElements()) {
            propName = (String)propNameEnum.nextElement();
            if (propName.startsWith("pcgparameters")) {
                String propValue = System.getProperty(propName);
                PCGProperty parameterProperty = new PCGProperty();
                parameterProperty.setPropertyName(propName.substring(14));
                parameterProperty.setPropertyValue(propValue);
                parameterPropertyList.getProperty().add(parameterProperty);
            }
        }
        parameters.setProperties(parameterPropertyList);

        return parameters;
    }

    /**
     * Builds two parallel lists in the input's iteration order, with entry i of the angle list
     * holding the V3Pa of pointing i. All angles are converted to degrees. Sequence numbers start
     * at 0 here, unlike the 1-or-2 start in setPointings. An empty input gives two empty lists.
     */
    public static PCGPointingAngleList makePCGPointingAngleList(Collection<? extends MsaPointingAndOrient> pointingAndOrients) {
        PCGPointingAngleList pointingAngleList = new PCGPointingAngleList();
        Collection<PCGPointing> pcgPointings = new ArrayList<PCGPointing>();
        Collection<PCGAngle> pcgAngles = new ArrayList<PCGAngle>();
        int sequence = 0;
        for (MsaPointingAndOrient pointingAndOrient : pointingAndOrients) {
            PCGPointing pcgPointing = new PCGPointing();

            PCGAngle ra = makePCGAngle(pointingAndOrient.getRa().inDegrees());
            PCGAngle dec = makePCGAngle(pointingAndOrient.getDec().inDegrees());
            pcgPointing.setRa(ra);
            pcgPointing.setDec(dec);

            pcgPointing.setApertureName(pointingAndOrient.getApertureName());

            PCGAngle pcgv2 = makePCGAngle(pointingAndOrient.getV2().inDegrees());
            PCGAngle pcgv3 = makePCGAngle(pointingAndOrient.getV3().inDegrees());
            pcgPointing.setV2(pcgv2);
            pcgPointing.setV3(pcgv3);
            pcgPointing.setPointingSequenceNumber(sequence++);

            pcgPointings.add(pcgPointing);

            PCGAngle pcgAngle = new PCGAngle();
            pcgAngle.setValue(pointingAndOrient.getV3Pa().inDegrees());
            pcgAngles.add(pcgAngle);
        }

        // Both lists are filled in the same loop, so they are the same length and stay
        // index-aligned when appended.
        pointingAngleList.getPointing().addAll(pcgPointings);
        pointingAngleList.getAngle().addAll(pcgAngles);

        return pointingAngleList;
    }

}
