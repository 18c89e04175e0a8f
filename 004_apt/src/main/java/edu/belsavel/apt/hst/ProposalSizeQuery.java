package edu.belsavel.apt.hst;

import edu.belsavel.apt.APTServers;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Counts the orbits of a proposal and of its relatives in the same cycle.
 */
public class ProposalSizeQuery {

    /**
     * Relatives share the first proposal of their line (parent_prop_id, or the proposal itself
     * when it has none). The estimated orbits of their visits are summed, withdrawn ones left out.
     */
    private static final String ORBITS_QUERY = "select sum(st.est_orbits) from prop_track me, prop_track p, su_track st with (READUNCOMMITTED) "
            + "where me.prop_id = ? and p.cycle = me.cycle "
            + "and coalesce(p.parent_prop_id, p.prop_id) = coalesce(me.parent_prop_id, me.prop_id) "
            + "and st.prop_id = p.prop_id and st.status != 'withdrawn'";

    private final Connection fConnection;

    private final Integer fProgramNumber;

    public ProposalSizeQuery(Connection iConnection, Integer iProgramNumber) {
        fConnection = iConnection;
        fProgramNumber = iProgramNumber;
    }

    /**
     * The orbits of the proposal and its relatives of its cycle; 0 for an unknown proposal.
     */
    public int getOrbitsForProposalAndThisCycleRelatives() throws SQLException {
        try (PreparedStatement lStatement = fConnection.prepareStatement(ORBITS_QUERY)) {
            lStatement.setObject(1, fProgramNumber);
            lStatement.setQueryTimeout(APTServers.queryTimeout());
            try (ResultSet lResultSet = lStatement.executeQuery()) {
                return lResultSet.next() ? lResultSet.getInt(1) : 0;
            }
        }
    }
}
