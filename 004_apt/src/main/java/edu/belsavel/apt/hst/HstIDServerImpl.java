/*
 * HST proposal ID source built on APTIDServerImpl, configured with the APTDB property set, the HST
 * mission and a mode. The lower-case mode name selects which counter is used. Peeking reads a
 * column of hst_proposal_id. Advancing and setting both go through the NextHstProposal stored
 * procedure on the base class's connection.
 */
package edu.belsavel.apt.hst;

import edu.belsavel.apt.APTIDServerImpl;
import edu.belsavel.apt.APTServers;
import edu.belsavel.hst.database.DatabaseConnector;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.ServletException;

public class HstIDServerImpl extends APTIDServerImpl {

    private static final String NEXT_ID_QUERY = "{call NextHstProposal (?, ?, ?)}";

    public HstIDServerImpl(APTServers.Mode iMode) {
        this(iMode, null);
    }

    public HstIDServerImpl(APTServers.Mode iMode, Properties iProps) {
        super(DatabaseConnector.DbPropertySet.APTDB, iProps, APTServers.Mission.HST, iMode);
        logger.log(Level.INFO, "Starting HST {0} ID server at {1}", new Object[]{getMode(), Calendar.getInstance().getTime()});        
    }

    @Override
    protected String peekNextIDQuery() {
        // Example: mode TEST yields "select next_test_id from hst_proposal_id".
        return "select next_" + getMode().name().toLowerCase() + "_id from hst_proposal_id";
    }

    @Override
    protected synchronized int getNextID() throws SQLException {
        // Opening connection to the database:
        final Connection lConnection = getDBConnection();
    
        try (CallableStatement lStatement = lConnection.prepareCall(NEXT_ID_QUERY)) {
            lStatement.setString(1, getMode().name().toLowerCase());
            lStatement.setString(2, null);
            lStatement.registerOutParameter(3, Types.INTEGER);
            lStatement.execute();
            return lStatement.getInt(3);
        }
    }

    @Override
    protected synchronized void setNextID(int iID) throws SQLException {
        // Opening connection to the database:
        final Connection lConnection = getDBConnection();
        
        try (CallableStatement lStatement = lConnection.prepareCall(NEXT_ID_QUERY)) {
            lStatement.setString(1, getMode().name().toLowerCase());
            lStatement.setInt(2, iID);
            lStatement.registerOutParameter(3, Types.INTEGER);
            lStatement.execute();
        }
    }

    /**
     * Manual check against a TEST-mode server. System properties are set only when absent, and IDs
     * are printed before and after each advance. The connection is closed midway, so the later
     * advance runs after that close, and the run ends with a call to setNextID.
     */
    public static void main(String[] args) throws ServletException, SQLException {
        System.getProperties().putIfAbsent("apt.db.aptdb", "apt_dev");
        System.getProperties().putIfAbsent("apt.db.aptdb.server", "devdb.example");
        System.getProperties().putIfAbsent("apt.db.aptdb.user", "apt");
        System.getProperties().putIfAbsent("apt.db.pps", "pps_apt_head");

        HstIDServerImpl server = new HstIDServerImpl(APTServers.Mode.TEST);
        System.out.println("ID: " + server.getCurrentProposalID());
        System.out.println("ID: " + server.getNextProposalID("tester@mail.example", "127.0.0.1"));
        System.out.println("ID: " + server.getCurrentProposalID());
        server.getDBConnection().close();
        System.out.println("ID: " + server.getNextProposalID("tester@mail.example", "127.0.0.1"));
        System.out.println("ID: " + server.getCurrentProposalID());
        server.setNextID(9000);
    }

}
