package edu.belsavel.apt;

import java.util.Set;

public interface ProperServer extends Server {

    public Set<String> getInvestigators(APTServers.Mission iMission, Integer iProposalNumber);
    @Deprecated public Set<String> getInvestigators(APTServers.Mission iMission, Integer iProposalNumber, String iProposalType);

    /**
     * Returns the PI's last name, or <code>null</code> if there are no records for a PI.
     */
    public String getPiLastName(APTServers.Mission iMission, Integer iProposalNumber);

}
