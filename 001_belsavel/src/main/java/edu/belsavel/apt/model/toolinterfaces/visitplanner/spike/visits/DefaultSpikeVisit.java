/*
 * Represents a planner visit whose fifteen scheduling attributes are stored through the inherited
 * getProperty and setProperty calls. The constructor first records, for each attribute, the
 * property name under which it is kept, and then calls each typed setter. Every typed accessor and
 * mutator reaches the store with the key returned by the matching name getter. Setters for
 * constrained attributes run a static checker before storing and throw on null, empty or
 * out-of-range input. Getters cast the stored object back to its typed form, so names must be set
 * before any setter runs.
 */
package edu.belsavel.apt.model.toolinterfaces.visitplanner.spike.visits;

import edu.belsavel.apt.model.toolinterfaces.visitplanner.DefaultVpVisit;
import edu.belsavel.apt.model.toolinterfaces.visitplanner.spike.SpikeProposal;
import edu.belsavel.apt.model.toolinterfaces.visitplanner.spike.targets.SpikeTarget;

/**
 * This class represents visits adhering to the Spike common data model.
 */
public class DefaultSpikeVisit extends DefaultVpVisit
    implements SpikeVisit
{

//--Members-----------------------------------------------------------------

    private String fAbsoluteOrientsPropertyName = null;
    /**
     * Each of these holds the key that the matching typed getter and setter pass to getProperty or
     * setProperty. They are set once in the constructor, have no setters here, and a null name is
     * not rejected.
     */
    private String fCvzPropertyName = null;
    private String fDarkPropertyName = null;
    private String fIdPropertyName = null;
    private String fLowSkyPropertyName = null;
    private String fOrientFromNominalPropertyName = null;
    private String fParallelPropertyName = null;
    private String fPhasePropertyName = null;
    private String fPcsModePropertyName = null;
    private String fProposalPropertyName = null;
    private String fProposerWindowsPropertyName = null;
    private String fStatusPropertyName = null;
    private String fTargetsPropertyName = null;
    private String fTicDataPropertyName = null;
    private String fTransEfficiencyLevelPropertyName = null;

//--Constructors------------------------------------------------------------

    public DefaultSpikeVisit(String aId,
                             String aName,
                             SpikeProposal aProposal,
                             SpikeRollRange[] absoluteOrients,
                             boolean cvz,
                             boolean dark,
                             boolean lowSky,
                             SpikeRollRange orientFromNominal,
                             boolean parallel,
                             SpikePcsModeValue pcsMode,
                             SpikePhase phase,
                             SpikeProposerWindow[] someProposerWindows,
                             SpikeVisitStatus status,
                             SpikeTarget[] someTargets,
                             SpikeTicData ticData,
                             int transEfficiencyLevel,
                             Class anImplementationClass,
                             String anIdPropertyName,
                             String aDescription,
                             String aProposalPropertyName,
                             String anAbsoluteOrientsPropertyName,
                             String aCvzPropertyName,
                             String aDarkPropertyName,
                             String aLowSkyPropertyName,
                             String anOrientFromNominalPropertyName,
                             String aParallelPropertyName,
                             String aPcsModePropertyName,
                             String aPhasePropertyName,
                             String aProposerWindowsPropertyName,
                             String aStatusPropertyName,
                             String aTargetsPropertyName,
                             String aTicDataPropertyName,
                             String aTransEfficiencyLevelPropertyName,
                             String aLabel)
        throws IllegalArgumentException
    {

        // The superclass receives only name, implementation class, description and label; the id
        // and every other attribute are stored afterwards as properties.
        super(aName, anImplementationClass, aDescription, aLabel);

        // Property names must be in place before the setters below run, because each setter looks
        // up its key through the matching name getter. With the order reversed, the setters would
        // pass null as the key.
        fIdPropertyName = anIdPropertyName;
        fAbsoluteOrientsPropertyName = anAbsoluteOrientsPropertyName;
        fCvzPropertyName = aCvzPropertyName;
        fDarkPropertyName = aDarkPropertyName;
        fLowSkyPropertyName = aLowSkyPropertyName;
        fOrientFromNominalPropertyName = anOrientFromNominalPropertyName;
        fParallelPropertyName = aParallelPropertyName;
        fPcsModePropertyName = aPcsModePropertyName;
        fPhasePropertyName = aPhasePropertyName;
        fProposalPropertyName = aProposalPropertyName;
        fProposerWindowsPropertyName = aProposerWindowsPropertyName;
        fStatusPropertyName = aStatusPropertyName;
        fTargetsPropertyName = aTargetsPropertyName;
        fTicDataPropertyName = aTicDataPropertyName;
        fTransEfficiencyLevelPropertyName = aTransEfficiencyLevelPropertyName;

        // Each setter validates as it stores, so an invalid argument aborts construction with its
        // checker's exception. For example, a transEfficiencyLevel of 150 throws
        // IllegalArgumentException only after every earlier property in this list has been set.
        setSpikeId(aId);
        setSpikeAbsoluteOrients(absoluteOrients);
        setSpikeCvz(cvz);
        setSpikeDark(dark);
        setSpikeOrientFromNominal(orientFromNominal);
        setSpikeParallel(parallel);
        setSpikePcsMode(pcsMode);
        setSpikePhase(phase);
        setSpikeProposal(aProposal);
        setSpikeProposerWindows(someProposerWindows);
        setSpikeStatus(status);
        setSpikeTargets(someTargets);
        setSpikeLowSky(lowSky);
        setSpikeTicData(ticData);
        setSpikeTransEfficiencyLevel(transEfficiencyLevel);

    }

//--Parameter checkers------------------------------------------------------

    private static final void checkAbsoluteOrients(SpikeRollRange[] someOrients)
    {

        // A null array and a null element both give NullPointerException; an empty array passes,
        // so a visit may have no absolute orients.
        if(someOrients == null)
          throw new NullPointerException();

        for (int i = 0; i < someOrients.length; i ++)
            if(someOrients[i] == null)
              throw new NullPointerException();

    }

    /**
     * Rejects only the empty id with IllegalArgumentException; a null id throws
     * NullPointerException from the length call instead, so both cases stop the setter before it
     * stores anything.
     */
    private static final void checkId(String anId)
        throws IllegalArgumentException
    {
        if(anId.length() == 0)
          throw new IllegalArgumentException();
    }

    /**
     * Only null is refused; the mode value itself gets no range or membership check.
     */
    private static final void checkPcsMode(SpikePcsModeValue aPcsMode)
        throws IllegalArgumentException
    {
        if(aPcsMode == null)
          throw new NullPointerException();
    }

    /**
     * The proposal is mandatory: null throws NullPointerException, so setSpikeProposal cannot be
     * used to clear it.
     */
    private static final void checkProposal(SpikeProposal aProposal)
    {
        if(aProposal == null)
          throw new NullPointerException();
    }

    /**
     * Same rule as the orients check: the array and each element must be non-null, while a
     * zero-length array is allowed.
     */
    private static final void checkProposerWindows(SpikeProposerWindow[] someWindows)
    {

        if(someWindows == null)
          throw new NullPointerException();

        for (int i = 0; i < someWindows.length; i ++)
            if(someWindows[i] == null)
              throw new NullPointerException();

    }

    /**
     * The status is mandatory and is checked only for null.
     */
    private static final void checkStatus(SpikeVisitStatus aStatus)
    {
        if(aStatus == null)
          throw new NullPointerException();
    }

    /**
     * Unlike the other array checks, an empty targets array fails with IllegalArgumentException,
     * so each array stored through setSpikeTargets has at least one element. A null array fails
     * earlier with NullPointerException on length, and a null element fails in the loop.
     */
    private static final void checkTargets(SpikeTarget[] someTargets)
        throws IllegalArgumentException
    {
        if(someTargets.length < 1)
          throw new IllegalArgumentException();

        for (int i = 0; i < someTargets.length; i ++)
            if(someTargets[i] == null)
              throw new NullPointerException();
    }

    private static final void checkTransEfficiencyLevel(int aLevel)
        throws IllegalArgumentException
    {
        // The range is inclusive: 0 and 100 pass, while -1 or 101 throw IllegalArgumentException.
        if((aLevel < 0) || (aLevel > 100))
          throw new IllegalArgumentException();
    }

//--Property names----------------------------------------------------------

    public final String getSpikeAbsoluteOrientsPropertyName()
    {
        // These return the keys chosen by the caller at construction. The accessors and mutators
        // below reach the property store only through these final getters, never through the
        // fields directly.
        return fAbsoluteOrientsPropertyName;
    }

    public final String getSpikeCvzPropertyName()
    {
        return fCvzPropertyName;
    }

    public final String getSpikeDarkPropertyName()
    {
        return fDarkPropertyName;
    }

    public final String getSpikeIdPropertyName()
    {
        return fIdPropertyName;
    }

    public final String getSpikeLowSkyPropertyName()
    {
        return fLowSkyPropertyName;
    }

    public final String getSpikeOrientFromNominalPropertyName()
    {
        return fOrientFromNominalPropertyName;
    }

    public final String getSpikeParallelPropertyName()
    {
        return fParallelPropertyName;
    }

    public final String getSpikePcsModePropertyName()
    {
        return fPcsModePropertyName;
    }

    public final String getSpikePhasePropertyName()
    {
        return fPhasePropertyName;
    }

    public final String getSpikeProposerWindowsPropertyName()
    {
        return fProposerWindowsPropertyName;
    }

    public final String getSpikeProposalPropertyName()
    {
        return fProposalPropertyName;
    }

    public final String getSpikeStatusPropertyName()
    {
        return fStatusPropertyName;
    }

    public final String getSpikeTargetsPropertyName()
    {
        return fTargetsPropertyName;
    }

    public final String getSpikeTicDataPropertyName()
    {
        return fTicDataPropertyName;
    }

    public final String getSpikeTransEfficiencyLevelPropertyName()
    {
        return fTransEfficiencyLevelPropertyName;
    }

//--Property accessors------------------------------------------------------

    public final SpikeRollRange[] getSpikeAbsoluteOrients()
    {
        // Casts the object stored under the orients key back to an array; any other type stored
        // under that key would give ClassCastException here.
        return (SpikeRollRange[]) getProperty(getSpikeAbsoluteOrientsPropertyName());
    }

    public final boolean getSpikeCvz()
    {
        // The stored Boolean is auto-unboxed, so a null result from getProperty would throw
        // NullPointerException here; the same holds for the other boolean getters.
        return (Boolean) getProperty(getSpikeCvzPropertyName());
    }

    public final boolean getSpikeDark()
    {
        return (Boolean) getProperty(getSpikeDarkPropertyName());
    }

    public final String getSpikeId()
    {
        return (String) getProperty(getSpikeIdPropertyName());
    }

    public final boolean getSpikeLowSky()
    {
        return (Boolean) getProperty(getSpikeLowSkyPropertyName());
    }

    public final SpikeRollRange getSpikeOrientFromNominal()
    {
        return (SpikeRollRange) getProperty(getSpikeOrientFromNominalPropertyName());
    }

    public final boolean getSpikeParallel()
    {
        return (Boolean) getProperty(getSpikeParallelPropertyName());
    }

    public final SpikePcsModeValue getSpikePcsMode()
    {
        return (SpikePcsModeValue) getProperty(getSpikePcsModePropertyName());
    }

    public final SpikePhase getSpikePhase()
    {
        return (SpikePhase) getProperty(getSpikePhasePropertyName());
    }

    public final SpikeProposerWindow[] getSpikeProposerWindows()
    {
        return (SpikeProposerWindow[]) getProperty(getSpikeProposerWindowsPropertyName());
    }

    public final SpikeProposal getSpikeProposal()
    {
        return (SpikeProposal) getProperty(getSpikeProposalPropertyName());
    }

    public final SpikeVisitStatus getSpikeStatus()
    {
        return (SpikeVisitStatus) getProperty(getSpikeStatusPropertyName());
    }

    public final SpikeTarget[] getSpikeTargets()
    {
        return (SpikeTarget[]) getProperty(getSpikeTargetsPropertyName());
    }

    public final SpikeTicData getSpikeTicData()
    {
        return (SpikeTicData) getProperty(getSpikeTicDataPropertyName());
    }

    public final int getSpikeTransEfficiencyLevel()
    {
        // Unboxes the Integer written by setSpikeTransEfficiencyLevel; a value that came through
        // that setter lies in 0..100.
        return ((Integer) getProperty(getSpikeTransEfficiencyLevelPropertyName())).intValue();
    }

//--Property mutators-------------------------------------------------------

    public final void setSpikeAbsoluteOrients(SpikeRollRange[] someOrients)
    {
        // Validation runs first, so a rejected array never reaches setProperty; the array
        // reference itself is passed on, with no copy made in this method.
        checkAbsoluteOrients(someOrients);
        setProperty(getSpikeAbsoluteOrientsPropertyName(), someOrients);
    }

    public final void setSpikeCvz(boolean aValue)
    {
        // The primitive is wrapped in a Boolean because the getter casts the stored value back to
        // Boolean before unboxing it.
        setProperty(getSpikeCvzPropertyName(), new Boolean(aValue));
    }

    public final void setSpikeDark(boolean aValue)
    {
        setProperty(getSpikeDarkPropertyName(), new Boolean(aValue));
    }

    public final void setSpikeId(String anId)
        throws IllegalArgumentException
    {
        // checkId throws before setProperty, so a bad id never reaches the store.
        checkId(anId);
        setProperty(getSpikeIdPropertyName(), anId);
    }

    public final void setSpikeLowSky(boolean aValue)
    {
        setProperty(getSpikeLowSkyPropertyName(), new Boolean(aValue));
    }

    public final void setSpikeOrientFromNominal(SpikeRollRange anOrient)
    {
        // No checker here: null is passed on as given, unlike the absolute orients.
        setProperty(getSpikeOrientFromNominalPropertyName(), anOrient);
    }

    public final void setSpikeParallel(boolean aValue)
    {
        setProperty(getSpikeParallelPropertyName(), new Boolean(aValue));
    }

    public final void setSpikePcsMode(SpikePcsModeValue aPcsMode)
    {
        checkPcsMode(aPcsMode);
        setProperty(getSpikePcsModePropertyName(), aPcsMode);
    }

    public final void setSpikePhase(SpikePhase aPhase)
    {
        // Phase has no checker, so null is passed on unchanged.
        setProperty(getSpikePhasePropertyName(), aPhase);
    }

    public final void setSpikeProposerWindows(SpikeProposerWindow[] someWindows)
    {
        checkProposerWindows(someWindows);
        // Same validation as the absolute orients: a null array or element throws, while an empty
        // array is stored.
        setProperty(getSpikeProposerWindowsPropertyName(), someWindows);
    }

    public final void setSpikeProposal(SpikeProposal aProposal)
    {
        checkProposal(aProposal);
        setProperty(getSpikeProposalPropertyName(), aProposal);
    }

    public final void setSpikeStatus(SpikeVisitStatus aStatus)
    {
        checkStatus(aStatus);
        setProperty(getSpikeStatusPropertyName(), aStatus);
    }

    public final void setSpikeTargets(SpikeTarget[] someTargets)
        throws IllegalArgumentException
    {
        checkTargets(someTargets);
        setProperty(getSpikeTargetsPropertyName(), someTargets);
    }

    public final void setSpikeTicData(SpikeTicData aData)
    {
        // TIC data has no checker, so null is accepted.
        setProperty(getSpikeTicDataPropertyName(), aData);
    }

    public final void setSpikeTransEfficiencyLevel(int aLevel)
        throws IllegalArgumentException
    {
        checkTransEfficiencyLevel(aLevel);
        // The level is boxed into an Integer only after the range check passes;
        // getSpikeTransEfficiencyLevel unboxes it again.
        setProperty(getSpikeTransEfficiencyLevelPropertyName(), new Integer(aLevel));
    }

}
