/*
 * Client-side proxy for investigator lookups. Each method packs the server method name, its
 * arguments and their parameter types into a request, sends it through the inherited request path,
 * and casts the reply to the expected type.
 */
package edu.belsavel.apt;

import java.util.Set;

public class ProperClient extends AptClient<ProperServerImpl> {

    public ProperClient() {
        // Integer.getInteger yields null when apt.proper.timeout is unset or is not a decimal
        // integer, so the superclass then receives a null timeout.
        super("Proper", Integer.getInteger("apt.proper.timeout"), false);
    }

    @Override protected ProperServerImpl getServer() {
        return getAPTServer().getProperServer(getPropertiesForServer());
    }

    public Set<String> getInvestigators(APTServers.Mission iMission, Integer iProposalNumber) {
        // The class array gives the parameter types in argument order, matching
        // getInvestigators(Mission, Integer) on the server side.
        APTRequest lRequest = new APTRequest("getInvestigators",
                                             new Object[] {iMission, iProposalNumber},
                                             new Class[] {APTServers.Mission.class, Integer.class});
        APTResponse lResponse = sendRequest(lRequest);
        // The cast is unchecked: only the Set part is checked at runtime, and a non-Set reply
        // fails here with ClassCastException.
        return (Set<String>)lResponse.getResponse();
    }

    @Deprecated public Set<String> getInvestigators(APTServers.Mission iMission, Integer iProposalNumber, String iProposalType) {
        // The proposal type is dropped, so this behaves exactly like the two-argument form.
        return getInvestigators(iMission, iProposalNumber);
    }

    public String getPiLastName(APTServers.Mission iMission, Integer iProposalNumber) {
        APTRequest lRequest = new APTRequest("getPiLastName",
                                             new Object[] {iMission, iProposalNumber},
                                             new Class[] {APTServers.Mission.class, Integer.class});
        APTResponse lResponse = sendRequest(lRequest);
        return (String)lResponse.getResponse();
    }

}
