/*
 * Serves opportunity lookups from the Assist database. Both public methods go through the private
 * three-argument findOpportunities, which logs the request and calls lookupOpportunities. That
 * method opens one connection on first use and keeps it for later calls, falls back to the
 * baseline set id when none is given, and runs one of two opportunity queries. For each
 * opportunity row, further queries fetch orbit visibilities, reduced by the pad, and readout
 * windows, and pack them into delimited strings. An SQLException discards the connector and
 * connection, so the next call reconnects.
 */
package edu.belsavel.apt.hst;

import edu.belsavel.apt.APTServers;
import edu.belsavel.apt.AptServlet;
import edu.belsavel.hst.database.DatabaseConnector;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OpportunityServerImpl extends AptServlet implements OpportunityServer {

    private static final Logger logger = Logger.getLogger(OpportunityServer.class.getName());

    private Properties fProps;          // Properties used to create database connection objects
    private DatabaseConnector fConnector = null;
    private Connection fConnection = null;

    /**
     * Read once per instance from a system property, defaulting to 0. It is subtracted from every
     * orbit's avail_vis_dur and also reported under VISIBILITY_PAD. For example, a duration of 40
     * with a pad of 5 is reported as 35.
     */
    private final int fVisibilityPad = Integer.getInteger("apt.opportunity.visibility.pad", 0);

    public OpportunityServerImpl(Properties iProps) {
        logger.log(Level.INFO, "Starting Opportunity Server: {0}", iProps);
        this.fProps = iProps;
    }

    @Override
    public Collection<Map<String, String>> findOpportunities(Integer iCycle, String iParSetID) throws IOException {
        // A null observation id selects the available-in-cycle branch.
        return findOpportunities(null, iCycle, iParSetID);
    }

    @Override
    public Map<String, String> getAssignedOpportunity(String iObsID, String iParSetID) throws IOException {
        List<Map<String, String>> lOpps = findOpportunities(iObsID, null, iParSetID);
        // With several matches, the first map wins, which is the lowest opp_id because the query
        // is ordered by opp_id. No match yields an empty map rather than null.
        return lOpps.isEmpty() ? Collections.emptyMap() : lOpps.get(0);
    }

    /**
     * Either <code>iObsID</code> or <code>iCycle</code> must be null. If <code>iObsID</code> is given, we fetch the
     * opportunity (if any) to which this observation was matched. Otherwise we fetch the opportunities available in
     * <code>iCycle</code>.
     */
    private List<Map<String, String>> findOpportunities(String iObsID, Integer iCycle, String iParSetID) throws IOException {
        if (iObsID == null) {
            logger.log(Level.INFO, "Available opportunities requested for cycle {0}", iCycle);
        } else {
            logger.log(Level.INFO, "Matched opportunity requested for observation {0}", iObsID);
        }

        List<Map<String, String>> lOpportunities = lookupOpportunities(iObsID, iCycle, iParSetID);

        logger.log(Level.INFO, "{0} opportunities found and returned", lOpportunities.size());
        return lOpportunities;
    }

    /**
     * Either <code>iObsID</code> or <code>iCycle</code> must be null. If <code>iObsID</code> is given, we fetch the
     * opportunity (if any) to which this observation was matched. Otherwise we fetch the opportunities available in
     * <code>iCycle</code>.
     */
    private List<Map<String, String>> lookupOpportunities(String iObsID, Integer iCycle, String iParSetID) throws IOException {
        List<Map<String, String>> lOpportunities = null;
        try {
            // Get an active connection to the server.
            if (fConnection == null) {
                // The connection is created lazily and then reused by every later call until an
                // SQLException clears it.
                logger.log(Level.INFO, "Connecting to database...");
                fConnection = getDBConnection();
                logger.log(Level.INFO, "...done");

                // When no connection comes back, fConnection stays null, so the next call tries to
                // connect again.
                if (fConnection == null) {
                    logger.log(Level.SEVERE, "Database connection failed");
                    throw new IOException("Database connection failed");
                }
            }

            if (iParSetID == null) {
                // This can still be null if no baselined set exists. The queries then bind null
                // for par_set_id.
                iParSetID = lookupBaselineParSetID();
            }
            System.out.println("Opportunity Set ID: " + iParSetID);

            if (iObsID == null) {
                // A null cycle drops the cycle filter, so every cycle is searched. The cycle is
                // written into the SQL text, and only the set id is bound. Passing a null
                // observation id makes the orbit lookup skip matched orbits.
                lOpportunities = lookupOpportunities("select opp_id, target_descrip, target_ra, target_dec from par_opportunity with (READUNCOMMITTED) where status = 'available' and par_set_id = ? and show_in_apt = 'Y' " + (iCycle == null ? "" : "and cycle = " + iCycle + " ") + "order by opp_id", iParSetID, null, iParSetID);
            } else {
                // The bound parameters follow the placeholder order: observation id, then set id.
                // The observation id is also passed on, so orbits matched to it are merged into
                // each opportunity's orbit data.
                lOpportunities = lookupOpportunities("select distinct par_opportunity.opp_id, target_descrip, target_ra, target_dec from par_opportunity, parallel_visit with (READUNCOMMITTED) where parallel_visit.opp_id = par_opportunity.opp_id and parallel_visit.obs_id = ? and par_opportunity.par_set_id = ? order by par_opportunity.opp_id", iParSetID, iObsID, iObsID, iParSetID);
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "SQLException @getList: {0}", e.getMessage());
            // Destroying the connector and nulling the connection forces a fresh connector and
            // connection on the next request. The SQLException is kept as the cause of the
            // IOException.
            fConnector.destroy();
            fConnection = null;
            throw new IOException("SQL Exception", e);
        }

        return lOpportunities;
    }

    private String lookupBaselineParSetID() throws SQLException {
        // Picks the set whose base_date equals the latest base_date among baselined sets. If
        // several rows match, only the first one read is used.
        String lQuery = "select par_set_id from par_set with (READUNCOMMITTED) where base_date = (select max(base_date) from par_set where baselined = 'Y')";
        ResultSet lResultSet = executeQuery(lQuery);
        String lParSetID = null;

        if (lResultSet != null) {
            if (lResultSet.next()) {
                lParSetID = lResultSet.getString(1);
            }
            lResultSet.close();
        }

        logger.log(Level.INFO, "Baseline par_set_id: {0}", lParSetID);
        return lParSetID;
    }

    /**
     * iQueryParams bind the query's placeholders in order. iParSetID and iObsID are used only for
     * the per-row orbit and readout lookups. The query must return opp id, description, RA and Dec
     * in that order.
     */
    private List<Map<String, String>> lookupOpportunities(String iQuery, String iParSetID, String iObsID, String... iQueryParams) throws SQLException {
        ResultSet lResultSet = executeQuery(iQuery, iQueryParams);
        List<Map<String, String>> lOpportunities = new ArrayList<>();

        // An empty result gives an empty list. Closing the result set also closes its statement
        // through closeOnCompletion.
        if (lResultSet.isBeforeFirst()) {
            while (lResultSet.next()) {
                String lOppID = lResultSet.getString(1);
                // Each row costs one or two orbit queries plus one readout query per orbit number
                // from 1 up to the highest orbit found.
                Map<Integer, Integer> lOrbitData = lookupOrbits(iObsID, lOppID, iParSetID);
                HashMap<String, String> lOpp = new HashMap<>();
                lOpp.put(OpportunityServer.ID, lOppID);
                lOpp.put(OpportunityServer.DESCRIPTION, lResultSet.getString(2));
                lOpp.put(OpportunityServer.RA, lResultSet.getString(3));
                lOpp.put(OpportunityServer.DEC, lResultSet.getString(4));
                lOpp.put(OpportunityServer.VISIBILITIES, getVisibilitiesAsString(lOrbitData));
                lOpp.put(OpportunityServer.READOUTS, getReadoutsAsString(lOrbitData, lOppID, iParSetID));
                lOpp.put(OpportunityServer.VISIBILITY_PAD, String.valueOf(fVisibilityPad));
                lOpportunities.add(lOpp);
            }
        }

        lResultSet.close();

        return lOpportunities;
    }

    /**
     * Writes one value per orbit from 1 to the highest orbit number, joined by ':', and fills gaps
     * with 0. For example, {1=30, 3=25} gives "30:0:25". An empty map gives "".
     */
    private String getVisibilitiesAsString(Map<Integer, Integer> iOrbitData) {
        int lMaxOrbitNum = 0;
        for (Integer lOrbitNum : iOrbitData.keySet()) {
            lMaxOrbitNum = Math.max(lMaxOrbitNum, lOrbitNum);
        }

        String lSeparator = "";
        StringBuilder lResult = new StringBuilder();
        for (int i = 1; i <= lMaxOrbitNum; i++) {
            lResult.append(lSeparator);
            Integer lVisibility = iOrbitData.get(i);
            lResult.append(lVisibility != null ? lVisibility : "0");
            lSeparator = ":";
        }

        return lResult.toString();
    }

    /**
     * Uses the same 1-to-max orbit range as the visibilities, so the two strings line up orbit by
     * orbit. Within an orbit, readouts are written "start-end" and joined by ';'. For example,
     * orbit 1 with (10,20) and (30,40) and orbit 2 with none gives "10-20;30-40:".
     */
    private String getReadoutsAsString(Map<Integer, Integer> iOrbitData, String iOppID, String iParSetID) throws SQLException {
        int lMaxOrbitNum = 0;
        for (Integer lOrbitNum : iOrbitData.keySet()) {
            lMaxOrbitNum = Math.max(lMaxOrbitNum, lOrbitNum);
        }

        String lOrbitSeparator = "";
        StringBuilder lResult = new StringBuilder();
        for (int i = 1; i <= lMaxOrbitNum; i++) {
            lResult.append(lOrbitSeparator);
            String lReadoutSeparator = "";
            for (int[] lReadout : lookupOpportunityReadouts(iOppID, i, iParSetID)) {
                lResult.append(lReadoutSeparator).append(lReadout[0]).append("-").append(lReadout[1]);
                lReadoutSeparator = ";";
            }

            lOrbitSeparator = ":";
        }

        return lResult.toString();
    }

    private Map<Integer, Integer> lookupOrbits(String iObsID, String iOppID, String iParSetID) throws SQLException {
        // Starts from the available orbits of this opportunity and set.
        Map<Integer, Integer> lOrbits = lookupOrbits("select orbit_num, avail_vis_dur  from opportunity_orbit with (READUNCOMMITTED) where status = 'available' and opp_id = ? and par_set_id = ? ", new String[]{iOppID, iParSetID});

        if (iObsID != null) {
            // Orbits matched to the observation overwrite entries with the same orbit number,
            // because putAll replaces existing keys.
            lOrbits.putAll(matchedOrbits(iObsID, iOppID, iParSetID));
        }

        return lOrbits;
    }

    private Map<Integer, Integer> matchedOrbits(String iObsID, String iOppID, String iParSetID) throws SQLException {
        return lookupOrbits("select opportunity_orbit.orbit_num, avail_vis_dur from opportunity_orbit, par_orb_match with (READUNCOMMITTED) where par_orb_match.orbit_num = opportunity_orbit.orbit_num and par_orb_match.opp_id = opportunity_orbit.opp_id and par_orb_match.par_set_id = opportunity_orbit.par_set_id and par_orb_match.obs_id = ? and par_orb_match.par_set_id = ? ", new String[]{iObsID, iParSetID});
    }

    private Map<Integer, Integer> lookupOrbits(String iQuery, String[] iQueryParams) throws SQLException {
        ResultSet lResultSet = executeQuery(iQuery, iQueryParams);
        Map<Integer, Integer> lOrbitData = new HashMap<>();

        if (lResultSet.isBeforeFirst()) {
            while (lResultSet.next()) {
                // The pad is subtracted here, and the result can go negative. If an orbit number
                // repeats, the last row read wins.
                lOrbitData.put(lResultSet.getInt(1), lResultSet.getInt(2) - fVisibilityPad);
            }
        }
        lResultSet.close();
        return lOrbitData;
    }

    private Collection<int[]> lookupOpportunityReadouts(String iOppID, int iOrbitNum, String iParSetID) throws SQLException {
        Collection<int[]> lResult = new ArrayList<>();
        // The orbit number is an int, so it is written into the SQL text. The opp id and set id
        // are bound.
        ResultSet lResultSet = executeQuery("select readout_start, readout_end from opportunity_readout with (READUNCOMMITTED) where opp_id = ? and orbit_num = " + iOrbitNum + " and par_set_id = ? ", iOppID, iParSetID);

        if (lResultSet.isBeforeFirst()) {
            while (lResultSet.next()) {
                lResult.add(new int[]{lResultSet.getInt(1), lResultSet.getInt(2)});
            }
        }
        lResultSet.close();

        return lResult;
    }

    /**
     * Create a connection to the Assist database.
     */
    private Connection getDBConnection() {
        // A new connector is made on every connect, replacing any connector created by toString.
        fConnector = new DatabaseConnector();
        fConnector.configureDBConnection(DatabaseConnector.DbPropertySet.ASSIST, fProps);
        // The connector's getConnection(30000L) result may be null, which the caller checks.
        return fConnector.getConnection(30000L);
    }

    private ResultSet executeQuery(String iQuery, String... iParams) throws SQLException {
        logger.log(Level.INFO, "Execute query: {0}", iQuery);

        PreparedStatement lStatement = fConnection.prepareStatement(iQuery);
        // The statement closes with the result set that the caller closes.
        lStatement.closeOnCompletion();
        // The timeout comes from APTServers.queryTimeout() for every statement, including the
        // per-row lookups.
        lStatement.setQueryTimeout(APTServers.queryTimeout());
        // Bind the query's ? placeholders in order
        for (int i = 0; i < iParams.length; i++) {
            lStatement.setString(i + 1, iParams[i]);
        }
        return lStatement.executeQuery();
    }

    @Override
    public String asString() {
        return toString();
    }

    @Override
    public String toString() {
        // This creates and configures a connector without connecting, so the description can show
        // the connection settings before the first lookup.
        if (fConnector == null) {
            fConnector = new DatabaseConnector();
            fConnector.configureDBConnection(DatabaseConnector.DbPropertySet.ASSIST, fProps);
        }
        return "Opportunity Server: Assist[" + fConnector + "]";
    }

}
