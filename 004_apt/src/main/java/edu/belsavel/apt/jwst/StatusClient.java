/*
 * Gives client code typed access to the remote JWST status lookups. Each public lookup packs a
 * server method name, its argument values and their parameter types into an APTRequest. It passes
 * that request to the inherited sendRequest and casts the response object to the expected result
 * type without checking. Result types are the nested classes of StatusServer, and getServer
 * supplies the server implementation the base class works with. Only the limited-access lookup
 * checks the connection state itself and turns raw string rows into value objects.
 */
package edu.belsavel.apt.jwst;

import edu.belsavel.apt.AptClient;
import edu.belsavel.apt.ConnectionManager;
import edu.belsavel.apt.jwst.StatusServer.GtoTimeSource;
import edu.belsavel.apt.jwst.StatusServer.JwstProgramTrack;
import edu.belsavel.apt.jwst.StatusServer.JwstVisitOverheads;
import edu.belsavel.apt.jwst.StatusServer.JwstVisitStatus;
import edu.belsavel.apt.jwst.StatusServer.JwstVisitStatusAndStructure;
import edu.belsavel.apt.jwst.StatusServer.VisitExecution;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class StatusClient extends AptClient<StatusServerImpl> {

    /**
     * Integer.getInteger yields the given default, that of APTClient.properties, when the property
     * is absent or not an integer.
     */
    private static final int sDEFAULT_TIMEOUT = Integer.getInteger("apt.status.timeout", 30000);
    /**
     * Read once at class load from the apt.status.visit.timeout system property, falling back to
     * 30000 when absent or not an integer.
     */
    private static final int sTIMEOUT_PER_VISIT = Integer.getInteger("apt.status.visit.timeout", 30000);

    /**
     * Both constructors pass the fixed name "JWST Status" and the default timeout to AptClient;
     * this one supplies no Properties object.
     */
    public StatusClient() {
        super("JWST Status", sDEFAULT_TIMEOUT, false);
    }

    /**
     * Same as the no-argument form, but hands iProperties on to the base class.
     */
    public StatusClient(Properties iProperties) {
        super("JWST Status", sDEFAULT_TIMEOUT, false, iProperties);
    }

    /**
     * Obtains the status server implementation from the base class's APT server, configured with
     * the properties the base class prepares for servers.
     */
    @Override
    protected StatusServerImpl getServer() {
        return getAPTServer().getJwstStatusServer(getPropertiesForServer());
    }

    /**
     * Sends a request with no arguments and casts the response to String, so a null response
     * yields null.
     */
    public String getDbDescription() {
        AptClient.APTRequest lRequest = new AptClient.APTRequest("getDbDescription");
        AptClient.APTResponse lResponse = sendRequest(lRequest);
        return (String) lResponse.getResponse();
    }

    /**
     * The Class array lists the declared parameter types that go with the argument values, here
     * Integer and String for the two-argument server lookup.
     */
    @Deprecated
    public JwstVisitStatus lookupVisitStatus(Integer iPropID, String iVisitID) {
        AptClient.APTRequest lRequest = new AptClient.APTRequest("lookupVisitStatus",
                new Object[]{iPropID, iVisitID},
                new Class[]{ Integer.class, String.class });
        AptClient.APTResponse lResponse = sendRequest(lRequest);
        return (JwstVisitStatus) lResponse.getResponse();
    }

    /**
     * Its single Integer type entry distinguishes this request from the two-argument overload of
     * lookupVisitStatuses that also takes a visit list.
     */
    public Map<String, JwstVisitStatus> lookupVisitStatuses(Integer iPropID) {
        AptClient.APTRequest lRequest = new AptClient.APTRequest("lookupVisitStatuses",
                new Object[]{iPropID},
                new Class[]{ Integer.class });
        AptClient.APTResponse lResponse = sendRequest(lRequest);
        return (Map<String, JwstVisitStatus>) lResponse.getResponse();
    }

    /**
     * Each String key maps to a status paired with a pointing count, as built by
     * JwstVisitStatusAndStructure.
     */
    public Map<String, JwstVisitStatusAndStructure> lookupVisitStatusAndStructures(Integer iPropID) {
        AptClient.APTRequest lRequest = new AptClient.APTRequest("lookupVisitStatusAndStructures",
                new Object[]{iPropID},
                new Class[]{ Integer.class });
        AptClient.APTResponse lResponse = sendRequest(lRequest);
        return (Map<String, JwstVisitStatusAndStructure>) lResponse.getResponse();
    }

    @Deprecated
    public Map<String, JwstVisitStatus> lookupVisitStatuses(Integer iPropID, List<String> iVisits) {
        // A null list has no runtime class, so ArrayList, the type the server interface declares
        // for this parameter, is sent as its type; otherwise the list's own class is sent.
        Class lVisitsClass = (iVisits == null) ? ArrayList.class : iVisits.getClass();
        AptClient.APTRequest lRequest = new AptClient.APTRequest("lookupVisitStatuses",
                new Object[]{iPropID, iVisits},
                new Class[]{ Integer.class, lVisitsClass });
        AptClient.APTResponse lResponse = sendRequest(lRequest);
        return (Map<String, JwstVisitStatus>) lResponse.getResponse();
    }
    
    public VisitExecution lookupVisitExecution(Integer iPropID, String iVisitID) {
        AptClient.APTRequest lRequest = new AptClient.APTRequest("lookupVisitExecution",
                new Object[]{iPropID, iVisitID},
                new Class[]{ Integer.class, String.class });
        AptClient.APTResponse lResponse = sendRequest(lRequest);
        return (VisitExecution) lResponse.getResponse();
    }

    public Map<String, VisitExecution> lookupVisitExecutions(Integer iPropID, List<String> iVisits) {
        // Same null handling as the deprecated list lookup: ArrayList is sent as the type of a
        // null visit list.
        Class lVisitsClass = (iVisits == null) ? ArrayList.class : iVisits.getClass();
        AptClient.APTRequest lRequest = new AptClient.APTRequest("lookupVisitExecutions",
                new Object[]{iPropID, iVisits},
                new Class[]{ Integer.class, lVisitsClass });
        AptClient.APTResponse lResponse = sendRequest(lRequest);
        return (Map<String, VisitExecution>) lResponse.getResponse();
    }

    /**
     * Returns a List of link ID String objects associated with the specified proposal.
     *
     * @param iPropID proposal ID
     * @return a List of link ID String objects associated with the specified proposal
     */
    public List<String> lookupLinkIds(Integer iPropID) {
        AptClient.APTRequest lRequest = new AptClient.APTRequest("lookupLinkIds",
                new Object[]{iPropID},
                new Class[]{ Integer.class });
        AptClient.APTResponse lResponse = sendRequest(lRequest);
        return (List<String>) lResponse.getResponse();
    }

    /**
     * The Integer response is unboxed into an int, so a null response ends in a
     * NullPointerException instead of a value.
     */
    @Deprecated
    public int lookupCycleNumber(Integer iPropID) {
        AptClient.APTRequest lRequest = new AptClient.APTRequest("lookupCycleNumber",
                new Object[]{iPropID},
                new Class[]{ Integer.class });
        AptClient.APTResponse lResponse = sendRequest(lRequest);
        return (Integer) lResponse.getResponse();
    }

    /**
     * Unboxed the same way as lookupCycleNumber; the edit number is also carried inside
     * JwstProgramTrack.
     */
    public int lookupBelsaVelEditNumber(Integer iPropID) {
        AptClient.APTRequest lRequest = new AptClient.APTRequest("lookupBelsaVelEditNumber",
                new Object[]{iPropID},
                new Class[]{ Integer.class });
        AptClient.APTResponse lResponse = sendRequest(lRequest);
        return (Integer) lResponse.getResponse();
    }

    /**
     * Fetches cycle number, edit number and the four allocations together in one JwstProgramTrack.
     */
    public JwstProgramTrack lookupProgramTrack(Integer iPropID) {
        AptClient.APTRequest lRequest = new AptClient.APTRequest("lookupProgramTrack",
                new Object[]{iPropID},
                new Class[]{ Integer.class });
        AptClient.APTResponse lResponse = sendRequest(lRequest);
        return (JwstProgramTrack) lResponse.getResponse();
    }

    /**
     * The primitive int argument is boxed into the Integer that the Integer.class type entry
     * describes.
     */
    public List<JwstDbLimitedAccessParameter> lookupLimitedAccessPermissions(int iPropID) throws IOException {
        // Checks the connection first; when offline no request is sent, ConnectionManager is told
        // of the failure and an IOException naming this client is thrown.
        if (ConnectionManager.isOnLine()) {
            try {
                List<JwstDbLimitedAccessParameter> lResult = new Vector<>();
                APTRequest lRequest = new APTRequest("lookupLimitedAccessPermissions",
                        new Object[]{iPropID},
                        new Class[]{Integer.class});
                APTResponse lResponse = sendRequest(lRequest);
                List<List<String>> lList = (List<List<String>>) lResponse.getResponse();
                // A null row list is passed on as null, not as an empty list, so callers must
                // handle both cases.
                if (lList == null) {
                    return null;
                }
                // Each row is read by position: index 0 is entity, 1 is parameter, 2 is value;
                // entries past the third are ignored, and a row with fewer than three entries
                // throws IndexOutOfBoundsException, which the catch below handles.
                for (List<String> lRow : lList) {
                    lResult.add(new JwstDbLimitedAccessParameter(lRow.get(0),
                            lRow.get(1),
                            lRow.get(2)));
                }
                return lResult;
            } catch (Exception ex) {
                // Any failure, including a bad cast or a short row, is first reported through the
                // base class's handleServletException and then rethrown unchanged to the caller.
                handleServletException(ex);
                throw ex;
            }
        } else {
            ConnectionManager.connectionFailure(this);
            throw new IOException("Failed connecting to " + getName() + " server");
        }
    }
    
    /**
     * Takes only visit identifiers, no proposal ID; a null list is typed as ArrayList as in
     * lookupVisitExecutions.
     */
    public Map<String, JwstVisitOverheads> lookupOverheadsForVisits(List<String> iVisits) {
        Class lVisitsClass = (iVisits == null) ? ArrayList.class : iVisits.getClass();
        AptClient.APTRequest lRequest = new AptClient.APTRequest("lookupOverheadsForVisits",
                new Object[]{iVisits},
                new Class[]{ lVisitsClass });
        AptClient.APTResponse lResponse = sendRequest(lRequest);
        return (Map<String, JwstVisitOverheads>) lResponse.getResponse();
    }

    /**
     * The request string must match the server's lookupGtoTimeSources; this client method's own
     * name differs and plays no part in the call.
     */
    public Collection<GtoTimeSource> lookupGtoAuthorized(Integer iUnique) {
        AptClient.APTRequest lRequest = new AptClient.APTRequest("lookupGtoTimeSources",
                new Object[]{iUnique},
                new Class[]{ Integer.class });
        AptClient.APTResponse lResponse = sendRequest(lRequest);
        return (Collection<GtoTimeSource>) lResponse.getResponse();
    }

    /**
     * Maps String keys to Float angles exactly as the server returns them, with no conversion on
     * this side.
     */
    public Map<String, Float> lookupMsaSelectedAngles(Integer iUnique) {
        AptClient.APTRequest lRequest = new AptClient.APTRequest("lookupMsaSelectedAngles",
                new Object[]{iUnique},
                new Class[]{ Integer.class });
        AptClient.APTResponse lResponse = sendRequest(lRequest);
        return (Map<String, Float>) lResponse.getResponse();
    }
    
    /**
     * Returns whatever String the server sends, null included.
     */
    public String lookupPCAddress(Integer iProposalID) {
        AptClient.APTRequest lRequest = new AptClient.APTRequest("lookupPCAddress", 
                new Object[]{iProposalID},
                new Class[]{ Integer.class });
        AptClient.APTResponse lResponse = sendRequest(lRequest);
        return (String) lResponse.getResponse();
    }

    /**
     * Immutable holder for one limited-access row, filled by lookupLimitedAccessPermissions from
     * the first three strings of that row in order.
     */
    public static class JwstDbLimitedAccessParameter {
        final public String entity;
        final public String parameter;
        final public String value;

        public JwstDbLimitedAccessParameter(String iEntity, String iParameter, String iValue) {
            entity = iEntity;
            parameter = iParameter;
            value = iValue;
        }
    }

}
