/*
 * Client-side proxy for the HST status server. Each lookup packs a method name, its arguments and
 * their parameter types into an APTRequest, sends it with sendRequest, and casts the response to
 * the return type. getServer supplies the StatusServerImpl instance, and the timeouts come from
 * system properties.
 */
package edu.belsavel.apt.hst;

import edu.belsavel.apt.AptClient;

import java.util.Properties;

/**
 * An <code>APTClient</code> for <code>StatusServer</code>s.
 */
public class StatusClient extends AptClient<StatusServerImpl> {

    /**
     * Integer.getInteger returns the given default, that of APTClient.properties, when the
     * property is absent.
     */
    private static final int sDEFAULT_TIMEOUT = Integer.getInteger("apt.status.timeout", 30000);
    /**
     * Added once per visit to the base timeout in lookupAllSuStatusForProp.
     */
    private static final int sTIMEOUT_PER_VISIT = Integer.getInteger("apt.status.visit.timeout", 30000);

    public StatusClient() {
        super("HST Status", sDEFAULT_TIMEOUT, false);
    }

    public StatusClient(Properties iProperties) {
        super("HST Status", sDEFAULT_TIMEOUT, false, iProperties);
    }

    @Override
    protected StatusServerImpl getServer() {
        // The server is built from the client's server properties.
        return getAPTServer().getHstStatusServer(getPropertiesForServer());
    }

    public String[][] lookupMultipleStatus(Integer iPropID, String[] iVisitIDs) {
        // The method name and the Class array must match the server method's signature, because
        // the request names the method by string and types.
        APTRequest lRequest = new APTRequest("lookupMultipleStatus", new Object[]{iPropID, iVisitIDs}, new Class[]{Integer.class, String[].class});
        APTResponse lResponse = sendRequest(lRequest);
        return (String[][]) lResponse.getResponse();
    }

    public int getOrbitsForProposalAndThisCycleRelatives(Integer iPropID) {
        APTRequest lRequest = new APTRequest("getOrbitsForProposalAndThisCycleRelatives", new Object[]{iPropID}, new Class[]{Integer.class});
        APTResponse lResponse = sendRequest(lRequest);
        // A null response is mapped to -1 instead of being unboxed, which would throw
        // NullPointerException.
        return (lResponse.getResponse() == null ? -1 : (Integer) lResponse.getResponse());
    }

    public String[] lookupAllSuStatusForProp(Integer iPropID, int iNumberOfVisits) {
        // Only the proposal id is sent, and the visit count only sizes the timeout.
        APTRequest lRequest = new APTRequest("lookupAllSuStatusForProp", new Object[]{iPropID}, new Class[]{Integer.class});
        // With both defaults at 30000 and 4 visits, the timeout is 30000 + 4 × 30000 = 150000.
        setTimeout(sDEFAULT_TIMEOUT + iNumberOfVisits * sTIMEOUT_PER_VISIT);
        APTResponse lResponse = sendRequest(lRequest);
        // Resets the timeout so later requests from this client use the base value again.
        setTimeout(sDEFAULT_TIMEOUT);
        return (String[]) lResponse.getResponse();
    }

    public Integer lookupCycleNumberFromDB(Integer iPropID) {
        APTRequest lRequest = new APTRequest("lookupCycleNumberFromDB", new Object[]{iPropID}, new Class[]{Integer.class});
        APTResponse lResponse = sendRequest(lRequest);
        // A null response passes through as a null Integer.
        return (Integer) lResponse.getResponse();
    }
    
    public Integer lookupBelsaVelEditNumberFromDB(Integer iPropID) {
        APTRequest lRequest = new APTRequest("lookupBelsaVelEditNumberFromDB", new Object[]{iPropID}, new Class[]{Integer.class});
        APTResponse lResponse = sendRequest(lRequest);
        return (Integer) lResponse.getResponse();
    }
    
    public int[] lookupTACAllocation(Integer iPropID) {
        APTRequest lRequest = new APTRequest("lookupTACAllocation", new Object[]{iPropID}, new Class[]{Integer.class});
        APTResponse lResponse = sendRequest(lRequest);
        // The cast expects the server to return an int array, or null.
        return (int[]) lResponse.getResponse();
    }

    public String lookupPCAddress(Integer iProposalID) {
        APTRequest lRequest = new APTRequest("lookupPCAddress", new Object[]{iProposalID}, new Class[]{Integer.class});
        APTResponse lResponse = sendRequest(lRequest);
        return (String)lResponse.getResponse();
    }
    

}
