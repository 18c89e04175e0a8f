/*
 * Declares the lookups a JWST status server offers and the serializable value types it returns.
 * StatusClient calls these methods by name with matching parameter types, so each name and
 * parameter list here is part of the request contract. Several lookups are marked deprecated
 * alongside richer ones, such as the status-and-structure map or the program track. In every
 * nested class each field is final and set only in the constructor.
 */
package edu.belsavel.apt.jwst;

import edu.belsavel.apt.Server;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface StatusServer extends Server {

    /**
     * JwstVisitStatusAndStructure resolves server strings against these constant names exactly, so
     * renaming a constant changes which strings are accepted.
     */
    public enum JwstVisitStatus {
        SCHEDULED,
        COMPLETED,
        SKIPPED,
        FAILED,
        WITHDRAWN,
        FLIGHT_READY,
        IMPLEMENTATION,
        PI,
        UNKNOWN,
        ERROR,
    };

    @Deprecated
    JwstVisitStatus lookupVisitStatus(Integer iPropID, String iVisitID) throws IOException;

    @Deprecated
    Map<String, JwstVisitStatus> lookupVisitStatuses(Integer iPropID) throws IOException;

    Map<String, JwstVisitStatusAndStructure> lookupVisitStatusAndStructures(Integer iPropID) throws IOException;

    /**
     * Declares ArrayList rather than List, which is why the client sends ArrayList as the type of
     * a null visit list.
     */
    @Deprecated
    Map<String, JwstVisitStatus> lookupVisitStatuses(Integer iPropID, ArrayList<String> iVisits) throws IOException;

    VisitExecution lookupVisitExecution(Integer iPropID, String iVisitID) throws IOException;

    Map<String, VisitExecution> lookupVisitExecutions(Integer iPropID, ArrayList<String> iVisits) throws IOException;

    /**
     * Each inner list is one permission row whose first three strings the client reads as entity,
     * parameter and value; unlike most lookups here it declares no IOException.
     */
    ArrayList<ArrayList<String>> lookupLimitedAccessPermissions(Integer iPropID);

    @Deprecated
    int lookupCycleNumber(Integer iPropID) throws IOException;

    int lookupBelsaVelEditNumber(Integer iPropID) throws IOException;

    JwstProgramTrack lookupProgramTrack(Integer iPropID) throws IOException;
    
    /**
     * Returns a List of link ID String objects associated with the specified proposal.
     *
     * @param iPropID proposal ID
     * @return a List of link ID String objects associated with the specified proposal
     */
    List<String> lookupLinkIds(Integer iPropID);
    
    /**
     * Keyed by String; takes visit identifiers only, with no proposal ID.
     */
    Map<String, JwstVisitOverheads> lookupOverheadsForVisits(ArrayList<String> iVisits);

    /**
     * The client reaches this through its lookupGtoAuthorized method, whose request names this
     * method.
     */
    Collection<GtoTimeSource> lookupGtoTimeSources(Integer iUnique);

    Map<String, Float> lookupMsaSelectedAngles(Integer iUnique);
    
    /**
     * Returns the PC address associated with the specified proposal ID.
     *
     * @param iPropID proposal ID
     * @return the PC address for the specified proposal
     */
    String lookupPCAddress(Integer iPropID) throws IOException;

    String getDbDescription();

    /**
     * Pairs a parsed visit status with a pointing count; serialVersionUID 1L must match on both
     * ends for serialized copies to be read.
     */
    class JwstVisitStatusAndStructure implements Serializable {
        private static final long serialVersionUID = 1L;

        private final JwstVisitStatus Status;
        private final Integer NumberOfPointings;

        public JwstVisitStatusAndStructure(String iStatus, Integer iNumberOfPointings) {
            // valueOf is case-sensitive: a string not exactly matching a constant name throws
            // IllegalArgumentException and a null string throws NullPointerException, so
            // construction fails rather than falling back to UNKNOWN.
            Status = JwstVisitStatus.valueOf(iStatus);
            NumberOfPointings = iNumberOfPointings;
        }

        public JwstVisitStatus getStatus() {
            return Status;
        }
        public Integer getNumberOfPointings() {
            return NumberOfPointings;
        }
    }

    /**
     * Groups the cycle number, edit number and four float allocations that lookupProgramTrack
     * returns together.
     */
    class JwstProgramTrack implements Serializable {
        private static final long serialVersionUID = 1L;

        final public int CycleNumber;
        final public int EditNumber;
        final public float ExternalAllocation;
        final public float InternalAllocation;
        final public float ParallelAllocation;
        final public float RepeatAllocation;

        public JwstProgramTrack(
                int iCycleNumber,
                int iEditNumber,
                float iExternalAllocation,
                float iInternalAllocation,
                float iParallelAllocation,
                float iRepeatAllocation
            ) {
            CycleNumber = iCycleNumber;
            EditNumber = iEditNumber;
            ExternalAllocation = iExternalAllocation;
            InternalAllocation = iInternalAllocation;
            ParallelAllocation = iParallelAllocation;
            RepeatAllocation = iRepeatAllocation;
        }
    }

    public class GtoTimeSource implements Serializable {
        private static final long serialVersionUID = 1L;

        final public String Name;
        final public int UniqueID;

        public GtoTimeSource(String iName, int iUniqueID) {
            Name = iName;
            UniqueID = iUniqueID;
        }

        /**
         * Renders only Name, so two sources with equal names but different UniqueID print the
         * same.
         */
        @Override
        public String toString() {
            return Name;
        }
    }
    
    /**
     * ExecutionTime keeps the Date reference passed in, so later changes to that Date object show
     * through this field.
     */
    class VisitExecution implements Serializable {
        private static final long serialVersionUID = 1L;

        public final Date ExecutionTime;
        public final double ExecutionAngle;

        public VisitExecution(Date iTime, double iAngle) {
            ExecutionTime = iTime;
            ExecutionAngle = iAngle;
        }
    }

    /**
     * Holds seven int durations for one visit in the constructor's argument order; values are
     * stored as passed, with no checks on sign or sum.
     */
    public class JwstVisitOverheads implements Serializable {
        private static final long serialVersionUID = 1L;

        final public int ScienceDuration;
        final public int OverheadDuration;
        final public int SlewDuration;
        final public int SchedulingDuration;
        final public int ChargedDuration;
        final public int InitialOverheadDuration;
        final public int RealtimeHandoffDuration;

        public JwstVisitOverheads(int iScienceDuration, int iOverheadDuration, int iSlewDuration, int iSchedulingDuration,
                int iChargedDuration, int iInitialOverheadDuration, int iRealtimeHandoffDuration) {
            ScienceDuration = iScienceDuration;
            OverheadDuration = iOverheadDuration;
            SlewDuration = iSlewDuration;
            SchedulingDuration = iSchedulingDuration;
            ChargedDuration = iChargedDuration;
            InitialOverheadDuration = iInitialOverheadDuration;
            RealtimeHandoffDuration = iRealtimeHandoffDuration;
        }
    }
}
