/*
 * Client-side proxy for opportunity lookups. Each call sends an APTRequest with the method name,
 * arguments and parameter types, then casts the response payload. Both calls add the parameterized
 * set ID from a system property as a final String argument.
 */
package edu.belsavel.apt.hst;

import edu.belsavel.apt.AptClient;

import java.util.Collection;
import java.util.Map;
import java.util.Properties;

public class OpportunityClient extends AptClient<OpportunityServerImpl> {
    
    /**
     * This property is read again on every call, not cached, so a change takes effect on the next
     * request.
     */
    private static final String PAR_SET_ID_PROPERTY = "apt.par_set_id";
    
    public OpportunityClient() {
        super("Opportunity", Integer.getInteger("apt.opportunity.timeout"), false);
    }
    
    public OpportunityClient(Properties iProperties) {
        super("Opportunity", Integer.getInteger("apt.opportunity.timeout"), false, iProperties);
    }
    
    @Override
    protected OpportunityServerImpl getServer() {
    	return getAPTServer().getOpportunityServer(getPropertiesForServer());
    }

    public Collection<Map<String, String>> findOpportunities(Integer iCycle) {
    	
    	// Get the parameterized set ID, which is null if it's not been set:
    	String lParSetID = System.getProperty(PAR_SET_ID_PROPERTY);
    	
        // The Class array declares the set ID as String even when its value is null, which keeps
        // the request's parameter list the same in both cases.
        final AptClient.APTRequest lRequest = new AptClient.APTRequest("findOpportunities", new Object[]{iCycle, lParSetID}, new Class[]{Integer.class, String.class});
        final AptClient.APTResponse lResponse = sendRequest(lRequest);
        return (Collection<Map<String, String>>) lResponse.getResponse();
    }
    
    public Map<String, String> getAssignedOpportunity(String iObsID) {
    	
    	// Get the parameterized set ID, which is null if it's not been set:
    	String lParSetID = System.getProperty(PAR_SET_ID_PROPERTY);
    	
        final AptClient.APTRequest lRequest = new AptClient.APTRequest("getAssignedOpportunity", new Object[]{iObsID, lParSetID}, new Class[]{String.class, String.class});
        final AptClient.APTResponse lResponse = sendRequest(lRequest);
        return (Map<String, String>) lResponse.getResponse();
    }

}
