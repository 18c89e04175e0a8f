package edu.belsavel.apt.hst;

import edu.belsavel.apt.Server;

import java.io.IOException;

/**
 * A <code>Server</code> that looks up the status of various things related to proposals.
 */
public interface StatusServer extends Server {

    public static final String SERVERNAME = "Proposal Status";
    /**
     * Ten years of 365 days plus the leap days of 1972 and 1976 give 3652 days, which is
     * 315,532,800,000 ms.
     */
    public static final long MILLIS_FROM_1970_TO_1980 = (10 * 365 + 2) * 24 * 3600000L;

    public String[][] lookupMultipleStatus(Integer iPropID, String[] iVisitIDs) throws IOException;

    public String[] lookupAllSuStatusForProp(Integer iPropID) throws IOException;

    public Integer lookupCycleNumberFromDB(Integer iPropID) throws IOException;
    
    public Integer lookupBelsaVelEditNumberFromDB(Integer iPropID) throws IOException;
    
    public int[] lookupTACAllocation(Integer iPropID) throws IOException;

    public int getOrbitsForProposalAndThisCycleRelatives(Integer iPropID) throws IOException;
    
    public String lookupPCAddress(Integer iProposalID) throws IOException;

    public static enum Su_Status {

        EXECUTED,
        EXECUTION_IMMINENT,
        BASELINED,
        RESERVED,
        ABOUT_TO_SCHEDULE,
        WITHDRAWN,
        FLIGHT_READY,
        IN_PREPARATION,
        UNKNOWN,
        ERROR;

        /**
         * Enum constants are single shared instances, so each thread keeps its own message; the
         * thread's next setMessage call replaces it: read it right after the lookup that set it.
         */
        private final ThreadLocal<String> message = new ThreadLocal<>();

        public void setMessage(String iMessage) {
            message.set(iMessage);
        }

        public String getMessage() {
            return message.get();
        }
    }

}
