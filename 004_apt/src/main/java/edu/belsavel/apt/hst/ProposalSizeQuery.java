package edu.belsavel.apt.hst;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Counts the orbits of a proposal and of its relatives in the same cycle.
 */
public class ProposalSizeQuery {

    private final Connection fConnection;

    private final Integer fProgramNumber;

    public ProposalSizeQuery(Connection iConnection, Integer iProgramNumber) {
        fConnection = iConnection;
        fProgramNumber = iProgramNumber;
    }

    public int getOrbitsForProposalAndThisCycleRelatives() throws SQLException {
        throw new UnsupportedOperationException("not yet written");
    }
}
