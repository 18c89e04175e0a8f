/*
 * Answers status questions about proposals and their visits by querying two databases: the Assist
 * database (visit status, usage, orbit totals, proposal tracking) and the PMDB reached through the
 * Sogs connector (execution times, calendars, week pools, plan windows). Each public synchronized
 * entry point first calls ensureAssistDB and, where needed, ensureSogsDB, which open or reopen
 * each connection under its own lock. Private helpers then run prepared queries against those
 * connections, read through getAssistDbConnection and getSogsDbConnection. Sogs-side lookups key
 * on an SU id built from the proposal and visit numbers. After many SQL failures the Assist
 * connector is destroyed and its connection field cleared, so the next ensure call reconnects.
 */
package edu.belsavel.apt.hst;

import edu.belsavel.apt.APTServers;
import edu.belsavel.apt.AptServlet;
import edu.belsavel.hst.database.DatabaseConnector;
import edu.belsavel.interfaces.proper.ProPerClient;
import edu.belsavel.utilities.XmlPath;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom2.Document;
import org.jdom2.JDOMException;

public class StatusServerImpl extends AptServlet implements StatusServer {

    private final static Logger logger = Logger.getLogger(StatusServer.class.getName());

    /**
     * Separate monitors for the two connection fields, so reconnecting one database does not block
     * readers of the other; the getters and ensure methods read and replace the fields only while
     * holding the matching lock.
     */
    private final Object fSogsConnectionLock = new Object();
    private final Object fAssistConnectionLock = new Object();

    /**
     * Created lazily by makeAssistDbConnection and kept for the life of the server; destroy() is
     * called on it when its connection is found closed or a query fails, and the same instance is
     * reused on the next connect.
     */
    private DatabaseConnector fAssistConnector = null;
    private DatabaseConnector fSogsConnector = null;
    /**
     * Null until the first ensureAssistDB call and again after a failure resets it; private
     * helpers use it without reconnecting, so callers must run ensureAssistDB beforehand.
     */
    protected Connection fAssistConnection = null;
    protected Connection fSogsConnection = null;

    private final static String EXTERNAL_ORBITS_FIELD = "curr_external_orbits";
    private final static String INTERNAL_ORBITS_FIELD = "curr_internal_orbits";
    private final static String PARALLEL_ORBITS_FIELD = "curr_parallel_orbits";

    private final static String PROP_TRACK_TABLE = "prop_track";

    private final static String ERROR_STRING = "error";

    /**
     * Passed to both DatabaseConnector instances when they are configured and to the ProPerClient,
     * so it must hold the ASSIST and PMDB connection settings.
     */
    private Properties fProps;

    private ProPerClient fProPerClient;

    /**
     * Lists each visit of one proposal once; lookupAllSuStatus and lookupAllSuStatusForProp
     * iterate over its rows.
     */
    private final static String ALL_VISITS_QUERY = "select distinct visit_id from su_track with (READUNCOMMITTED) where prop_id = ?";

    // Checks the status in the assist DBMS.
    private final static String STATUS_QUERY = "select status from su_track with (READUNCOMMITTED) where visit_id = ? and prop_id = ?";

    // Gets the latest start time of the SU in the pmdb
    private final static String VISIT_EXECUTION_QUERY = "select max(beg_tim) from wistat_sunit, wbase_cat with (READUNCOMMITTED) where sunit_id = ? and ccl_name = cc_or_sms_na and ccl_vers = cc_or_sms_vn and base_name = 'GLOBAL'";

    // Gets the scheduled roll of the SU in the pmdb
    private final static String VISIT_ROLL_QUERY = "select sched_roll from wistat_sunit, wbase_cat with (READUNCOMMITTED) where base_name = 'GLOBAL' and ccl_name = cc_or_sms_na and ccl_vers = cc_or_sms_vn and sunit_status > 2 and sunit_id = ?";

    /**
     * Sum of estimated orbits over the proposal's visits that are not withdrawn;
     * lookupTACAllocation subtracts the charged orbits from it.
     */
    private final static String TOTAL_ORBITS_QUERY = "select sum(est_orbits) from su_track with (READUNCOMMITTED) where prop_id = ? and status != 'withdrawn'";
    private final static String CHARGED_ORBITS_QUERY = "execute orbits_charged ?";

    /**
     * Used only when the total-minus-charged computation throws: orbits approved to repeat failed
     * visits, added to CALIB_ORBITS_QUERY's sum.
     */
    private final static String REPEAT_ORBITS_QUERY = "select sum(orbits_approved) from failed_visits fv, su_track su with (READUNCOMMITTED) where su.prop_id = ? and status = 'failed' and fv.prop_id = su.prop_id and fv.visit_id = su.visit_id";
    private final static String CALIB_ORBITS_QUERY = "select sum(est_orbits) from su_track st, restricted_visit rv with (READUNCOMMITTED) where st.prop_id = ? and usage = 'CALIBRATION' and st.prop_id = rv.prop_id and st.visit_id = rv.visit_id";

    // Gets the visit's usage (restricted, special, calibration, real time, etc)
    private final static String VISIT_SPECIAL_CALIBRATION_QUERY = "select usage from restricted_visit with (READUNCOMMITTED) where visit_id = ? and prop_id = ?";

    /**
     * Reads the proposal's program coordinator name, which lookupPCAddress passes to ProPerClient
     * to find an e-mail address.
     */
    private final static String sPC_QUERY = "SELECT pc FROM prop_track with (READUNCOMMITTED) WHERE prop_id = ?";

    /**
     * Start and end windows are fetched by two separate queries and later paired row by row, so
     * both must sort the same windows into the same order for the pairs to line up.
     */
    private final static String PLAN_WINDOW_START_QUERY = "select window_begin from plan_windows with (READUNCOMMITTED) where sunit_id = ? and lrp_name = ? order by window_begin";
    private final static String PLAN_WINDOW_END_QUERY = "select window_end from plan_windows with (READUNCOMMITTED) where sunit_id = ? and lrp_name = ? order by window_end";
    /**
     * Year, day of the year, hour of day in 1 to 24 form (kk), minutes, seconds; plan window
     * strings must match this or isAboutToSchedule throws ParseException.
     */
    private final static String WINDOW_DATE_FORMAT = "yyyy.DDD:kk:mm:ss";
    /**
     * Single value of calendar_t_minus: how many days isAboutToSchedule shifts each plan window
     * back.
     */
    private final static String SUBTRACT_HOW_MANY_DAYS = "select calendar_t_minus from user_constants";

    // Determines if the SU_ID has been assigned to a baseline week
    private final static String RESERVED_QUERY = "select week_id from qsched_pool with (READUNCOMMITTED) where sunit_id = ? and week_id != ''";

    // Determines if the SU_ID has been assigned to the on-flight calendars
    private final static String ON_FLIGHT_CALENDAR_QUERY = "select sunit_id from wistat_sunit, wbase_cat, pm_constants where offbase != 'Y' and cc_or_sms_na = ccl_name and cc_or_sms_vn = ccl_vers and sunit_status >= 2 and base_name = global_name and sunit_id = ?";

    // Determines if execution for this Su is imminent or not.
    private final static long EXECUTION_IMMINENT_MILLIS = 1000 * 60 * 60 * 24 * 7; // one week
    /**
     * Returns beg_tim, which isExecutionImminent reads as a long count of seconds.
     */
    private final static String EXECUTION_IMMINENT_QUERY = "select beg_tim from wistat_sunit, wbase_cat, pm_constants where sunit_id = ? and ccl_name = cc_or_sms_na and ccl_vers = cc_or_sms_vn and base_name = global_name and offbase != 'Y'";

    /**
     * Stores the properties and builds the ProPerClient only; no database connection is opened
     * until the first ensure call.
     */
    public StatusServerImpl(Properties iProps) {
        logger.log(Level.INFO, "Starting HST Status Server: {0}", iProps);
        this.fProps = iProps;
        fProPerClient = new ProPerClient(iProps);
    }

    /**
     * Builds a four-slot result: [0] visit status, [1] latest execution start time, [2] scheduled
     * roll, [3] visit usage from restricted_visit. A null, empty or over-two-character visit id
     * leaves all four null. Callers must have ensured both connections, because the helpers read
     * the connection fields directly.
     */
    protected String[] lookupStatus(int iPropID, String iVisitID) throws IOException {
        logger.log(Level.INFO, "Status Requested for proposal {0} visit {1}", new Object[]{String.valueOf(iPropID), iVisitID});
        try {
            String[] lStatus = new String[4];
            if (iVisitID != null && (iVisitID.length() == 2 || iVisitID.length() == 1)) {
                String[] lStatusResult = executeStatusQuery(iPropID, iVisitID);
                lStatus[0] = lStatusResult[0];
                // A failed status query comes back as the ERROR_STRING marker; it is reported here
                // as a null status, not as text.
                if (ERROR_STRING.equals(lStatus[0])) {
                    lStatus[0] = null;
                }

                // Example: proposal 123 with visit "5" gives SU id "0012305", used by every PMDB
                // lookup below.
                String lSu_Id = getSU_ID(iPropID, iVisitID);
                // Matched without regard to case. A SCHEDULING visit is reported as "scheduled"
                // when it runs within a week either side of now or is already on a flight
                // calendar; an SQLException from either check is rethrown as IOException below.
                if ("SCHEDULING".equalsIgnoreCase(lStatus[0])) {
                    if (isExecutionImminent(lSu_Id) || isOnFlightCalendar(lSu_Id)) {
                        lStatus[0] = "scheduled";
                    }
                }

                String lExecutionTime = executeStringQuery(lSu_Id, VISIT_EXECUTION_QUERY, getSogsDbConnection());
                // Only the string "0" counts as unscheduled and blanks both time and roll; any
                // other value, including null, sets slot 1 to that value and runs the roll query.
                if ("0".equals(lExecutionTime)) { // visit is un-scheduled
                    lStatus[1] = null;
                    lStatus[2] = null;
                } else {
                    lStatus[1] = lExecutionTime;
                    lStatus[2] = executeStringQuery(lSu_Id, VISIT_ROLL_QUERY, getSogsDbConnection());
                }

                // A failed usage query returns {null, message}, so slot 3 is null on error as well
                // as when the visit has no restricted_visit row.
                lStatusResult = executeCalibrationVisitQuery(iPropID, iVisitID);
                lStatus[3] = lStatusResult[0];
            }

            logger.log(Level.INFO, "Status is: [{0}, {1}, {2}, {3}]", lStatus);
            return lStatus;
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "SQLException in lookupStatus({0}, {1}) @getList: {2}.{3}", new Object[]{String.valueOf(iPropID), iVisitID, e.getClass().getSimpleName(), e.getMessage()});
            throw new IOException("SQL Exception", e);
        }
    }

    /**
     * Pads the proposal number with leading zeros to five digits and the visit id to two
     * characters, then joins them. Example: 42 and "7" give "00042" + "0" + "7" = "00042" + "07" =
     * "0004207"; 123456 and "AB" stay unpadded and give "123456AB".
     */
    private static String getSU_ID(int iPropID, String iVisitID) {
        String lProp = String.valueOf(iPropID);
        while (lProp.length() < 5) {
            lProp = "0" + lProp;
        }
        return lProp + (iVisitID.length() == 1 ? '0' : "") + iVisitID;
    }

    /**
     * Returns the usage of the visit from the restricted_visit table. The usage
     * will tell if a visit is a calibration visit or not.
     */
    private String[] executeCalibrationVisitQuery(int iPropID, String iVisitID) {
        // Same validation as executeStatusQuery; a rejected visit id gives null, not an array.
        try {
            if (iVisitID == null || (iVisitID.length() != 2 && iVisitID.length() != 1)) {
                return null;
            }

            try (PreparedStatement lStartStatement = getAssistDbConnection().prepareStatement(VISIT_SPECIAL_CALIBRATION_QUERY)) {
                lStartStatement.setString(1, iVisitID);
                lStartStatement.setInt(2, iPropID);
                lStartStatement.setQueryTimeout(APTServers.queryTimeout());
                ResultSet lStartResultSet = lStartStatement.executeQuery();
                String lResult = null;
                // isBeforeFirst is false for an empty result, so a visit with no restricted_visit
                // row yields {null}; only the first row's usage is read.
                if (lStartResultSet.isBeforeFirst()) {
                    if (lStartResultSet.next()) {
                        lResult = lStartResultSet.getString(1);
                    }
                }
                lStartResultSet.close();
                logger.log(Level.INFO, "SQL result for calibration ({0}, {1}): {2}", new Object[]{String.valueOf(iPropID), iVisitID, lResult});
                return new String[]{lResult};
            }
        } catch (SQLException e) {
            String lMessage = String.format("SQLException in executeStatusQuery(%s, %s) @getList: %s.%s", String.valueOf(iPropID), iVisitID, e.getClass().getSimpleName(), e.getMessage());
            logger.log(Level.SEVERE, lMessage);
            // The error result has a null first slot, unlike executeStatusQuery's marker, so
            // callers cannot tell a failure from a visit with no usage by slot 0 alone.
            return new String[]{null, lMessage};
        }
    }

    /**
     * Returns {status} on success, {null} when the visit has no su_track row, {ERROR_STRING,
     * message} on SQLException, and null for a missing or wrongly sized visit id. Both
     * lookupStatus and lookupSuStatus tell error from unknown by checking slot 0.
     */
    private String[] executeStatusQuery(int iPropID, String iVisitID) {
        try {
            if (iVisitID == null || (iVisitID.length() != 2 && iVisitID.length() != 1)) {
                return null;
            }

            try (PreparedStatement lStartStatement = getAssistDbConnection().prepareStatement(STATUS_QUERY)) {
                lStartStatement.setString(1, iVisitID);
                lStartStatement.setInt(2, iPropID);
                lStartStatement.setQueryTimeout(APTServers.queryTimeout());
                ResultSet lStartResultSet = lStartStatement.executeQuery();
                String lResult = null;
                if (lStartResultSet.isBeforeFirst()) {
                    if (lStartResultSet.next()) {
                        lResult = lStartResultSet.getString(1);
                    }
                }
                lStartResultSet.close();
                logger.log(Level.INFO, "SQL result for status ({0}, {1}): {2} ", new Object[]{String.valueOf(iPropID), iVisitID, lResult});
                return new String[]{lResult};
            }
        } catch (SQLException e) {
            String lMessage = String.format("SQLException in executeStatusQuery(%s, %s) @getList: %s.%s", String.valueOf(iPropID), iVisitID, e.getClass().getSimpleName(), e.getMessage());
            logger.log(Level.SEVERE, lMessage);
            // The marker in slot 0 plus the log text in slot 1 lets lookupSuStatus copy the
            // message into the ERROR status.
            return new String[]{ERROR_STRING, lMessage};
        }
    }

    /**
     * Opens the Assist connection if needed and hands the connection field to ProposalSizeQuery,
     * which computes the orbit figure; SQL errors become IOException. The return value of
     * ensureAssistDB is not checked here.
     */
    @Override
    public synchronized int getOrbitsForProposalAndThisCycleRelatives(Integer iProgramNumber) throws IOException {
        ensureAssistDB();

        try {
            return new ProposalSizeQuery(fAssistConnection, iProgramNumber).getOrbitsForProposalAndThisCycleRelatives();
        } catch (SQLException e) {
            throw new IOException("SQL Exception", e);
        }
    }

    /**
     * Ensures that the database connection is established, reconnecting if
     * the previous connection was closed.
     *
     * @return whether a connection is available
     */
    boolean ensureAssistDB() {
        // The inner check after the outer one separates two cases: a closed connection, whose
        // connector is destroyed before reconnecting, and a null field, which simply connects.
        // Both end in makeAssistDbConnection.
        try {
            synchronized (fAssistConnectionLock) {
                if (fAssistConnection == null || fAssistConnection.isClosed()) {
                    if (fAssistConnection != null && fAssistConnection.isClosed()) {
                        fAssistConnector.destroy();
                        logger.info("Destroyed Assist Connection because it was closed.");
                    }
                    fAssistConnection = makeAssistDbConnection();
                    // False is returned while the field stays null, so the next call tries again
                    // from scratch.
                    if (fAssistConnection == null) {
                        logger.warning("Assist Database connection failed");
                        return false;
                    }
                }
            }
        } catch (SQLException e) {
            // isClosed can throw; that case also reports no connection without changing the field.
            logger.log(Level.SEVERE, "Failed to ensure assist connection: {0}", e);
            return false;
        }
        return true;
    }

    /**
     * Ensures that the database connection is established, reconnecting if
     * the previous connection was closed.
     *
     * @return whether a connection is available
     */
    boolean ensureSogsDB() {
        // Same pattern as ensureAssistDB, guarded by the Sogs lock: destroy the connector only
        // when an existing connection is closed, then reconnect through makeSogsDbConnection.
        try {
            synchronized (fSogsConnectionLock) {
                if (fSogsConnection == null || fSogsConnection.isClosed()) {
                    if (fSogsConnection != null && fSogsConnection.isClosed()) {
                        logger.info("Destroyed Sogs Connection because it was closed.");
                        fSogsConnector.destroy();
                    }
                    fSogsConnection = makeSogsDbConnection();
                    if (fSogsConnection == null) {
                        logger.warning("Sogs Database connection failed");
                        return false;
                    }
                }
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to ensure sogs connection: {0}", e);
            return false;
        }
        return true;
    }

    /**
     * Runs a query with at most one parameter and returns the first column of the first row as a
     * string, or null when there are no rows. A null connection, null query or empty-string
     * parameter returns null without querying. Only String and Integer parameters are bound; other
     * types leave the placeholder unset.
     */
    private String executeStringQuery(Object iParameter1, String iQuery, Connection iConnection) throws SQLException {
        if (iConnection == null || "".equals(iParameter1) || iQuery == null) {
            return null;
        }

        try (PreparedStatement lStartStatement = iConnection.prepareStatement(iQuery)) {
            if (iParameter1 instanceof String) {
                lStartStatement.setString(1, (String) iParameter1);
            }
            if (iParameter1 instanceof Integer) {
                lStartStatement.setInt(1, (Integer) iParameter1);
            }

            lStartStatement.setQueryTimeout(APTServers.queryTimeout());
            ResultSet lStartResultSet = lStartStatement.executeQuery();
            String lResult = null;
            // The result set is closed explicitly here; the statement is closed by
            // try-with-resources.
            if (lStartResultSet.isBeforeFirst()) {
                if (lStartResultSet.next()) {
                    lResult = lStartResultSet.getString(1);
                }
            }
            lStartResultSet.close();

            return lResult;
        }
    }

    /**
     * Integer twin of executeStringQuery: same guards and binding, but every no-result case gives
     * 0, and getInt also turns an SQL NULL, such as a sum over no rows, into 0.
     */
    private int executeIntQuery(Object iParameter1, String iQuery, Connection iConnection) throws SQLException {
        if (iConnection == null || "".equals(iParameter1) || iQuery == null) {
            return 0;
        }

        try (PreparedStatement lStartStatement = iConnection.prepareStatement(iQuery)) {
            if (iParameter1 instanceof String) {
                lStartStatement.setString(1, (String) iParameter1);
            }
            if (iParameter1 instanceof Integer) {
                lStartStatement.setInt(1, (Integer) iParameter1);
            }

            lStartStatement.setQueryTimeout(APTServers.queryTimeout());
            ResultSet lStartResultSet = lStartStatement.executeQuery();
            int lResult = 0;
            if (lStartResultSet.isBeforeFirst()) {
                if (lStartResultSet.next()) {
                    lResult = lStartResultSet.getInt(1);
                }
            }
            lStartResultSet.close();

            return lResult;
        }
    }

    /**
     * A proposal id of -1 makes the call sleep for 60 seconds plus 2.5 seconds per visit id and
     * then return null; because the method is synchronized, other synchronized calls wait
     * meanwhile. If the sleep is interrupted, the call falls through to the normal lookup.
     * Otherwise it returns one lookupStatus array per visit id, in input order.
     */
    @Override
    public synchronized String[][] lookupMultipleStatus(Integer iPropID, String[] iVisitIDs) throws IOException {
        if (iPropID == -1) {
            try {
                Thread.sleep((iVisitIDs.length * 2500) + 60000);
                return null;
            } catch (InterruptedException ex) {
                Logger.getLogger(StatusServerImpl.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        String[][] lResult = new String[iVisitIDs.length][];
        // Both connections are checked once before the loop, because lookupStatus reads the fields
        // without reconnecting.
        if (ensureAssistDB() && ensureSogsDB()) {
            for (int i = 0; i < iVisitIDs.length; i++) {
                lResult[i] = lookupStatus(iPropID, iVisitIDs[i]);
            }
            return lResult;
        }
        logger.log(Level.WARNING, "Couldn''t get a database connection while getting Su_Status for {0}", String.valueOf(iPropID));
        throw new IOException("Couldn't get a database connection while getting Su_Status for " + iPropID);
    }

    /**
     * Returns a flat array of pairs: visit id then status name. Example: visits "01" and "02" give
     * length 4, [visit01, status01, visit02, status02]. When the visit list cannot be read, the
     * Assist connection is reset and {"-01", "ERROR"} is returned.
     */
    @Deprecated
    public synchronized String[] lookupAllSuStatus(int iPropID) throws IOException {
        if (ensureAssistDB() && ensureSogsDB()) {
            logger.log(Level.INFO, "Getting SuStatuses for Prop {0}", String.valueOf(iPropID));
            String[] lVisitIDs;
            try {
                lVisitIDs = getVisitsForProp(iPropID);
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "SQLException in getVisitsForProp({0}) @getList: {1}.{2}", new Object[]{String.valueOf(iPropID), e.getClass().getSimpleName(), e.getMessage()});
                // The connector is destroyed and the field cleared, so the next ensureAssistDB
                // builds a new connection.
                fAssistConnector.destroy();
                fAssistConnection = null;
                return new String[]{"-01", StatusServer.Su_Status.ERROR.toString()};
            }
            StatusServer.Su_Status[] lResult = new StatusServer.Su_Status[lVisitIDs.length];
            for (int i = 0; i < lVisitIDs.length; i++) {
                lResult[i] = StatusServer.Su_Status.ERROR;
                // Each visit re-checks both connections; if either cannot be restored, that visit
                // keeps ERROR and the loop goes on.
                if (ensureAssistDB() && ensureSogsDB()) {
                    lResult[i] = lookupSuStatus(iPropID, lVisitIDs[i]);
                }
            }
            String[] lResultString = new String[lResult.length * 2];
            for (int i = 0; i < lResult.length; i++) {
                lResultString[i * 2] = lVisitIDs[i];
                lResultString[(i * 2) + 1] = lResult[i].name();
            }
            return lResultString;
        }
        logger.log(Level.WARNING, "Couldn''t get a database connection while getting Su_Status for {0}", String.valueOf(iPropID));
        throw new IOException("Couldn't get a database connection while getting Su_Status for " + iPropID);
    }

    /**
     * Like lookupAllSuStatus but emits triples: visit id, status name, and the message from
     * Su_Status.getMessage. The failure result carries a third slot with the stack trace. A visit
     * skipped because a connection could not be restored has a null message slot.
     */
    @Override
    public synchronized String[] lookupAllSuStatusForProp(Integer iPropID) throws IOException {
        if (ensureAssistDB() && ensureSogsDB()) {
            logger.log(Level.INFO, "Getting SuStatuses for Prop {0}", String.valueOf(iPropID));
            String[] lVisitIDs;
            try {
                lVisitIDs = getVisitsForProp(iPropID);
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "SQLException in getVisitsForProp({0}) @getList: {1}.{2}", new Object[]{String.valueOf(iPropID), e.getClass().getSimpleName(), e.getMessage()});
                fAssistConnector.destroy();
                fAssistConnection = null;
                return new String[]{"-01", StatusServer.Su_Status.ERROR.toString(), getStackTrace(e)};
            }
            StatusServer.Su_Status[] lResult = new StatusServer.Su_Status[lVisitIDs.length];
            String[] lMessages = new String[lVisitIDs.length];
            for (int i = 0; i < lVisitIDs.length; i++) {
                lResult[i] = StatusServer.Su_Status.ERROR;
                if (ensureAssistDB() && ensureSogsDB()) {
                    lResult[i] = lookupSuStatus(iPropID, lVisitIDs[i]);
                    lMessages[i] = lResult[i].getMessage();
                }
            }
            // Example: three visits give a nine-slot array, and the status of visit i sits at
            // index 3*i+1.
            String[] lResultString = new String[lResult.length * 3];
            for (int i = 0; i < lResult.length; i++) {
                lResultString[i * 3] = lVisitIDs[i];
                lResultString[(i * 3) + 1] = lResult[i].name();
                lResultString[(i * 3) + 2] = lMessages[i];
            }
            return lResultString;
        }
        logger.log(Level.WARNING, "Couldn''t get a database connection while getting Su_Status for {0}", String.valueOf(iPropID));
        throw new IOException("Couldn't get a database connection while getting Su_Status for " + iPropID);
    }

    /**
     * Renders the full stack trace into a string, for use as a status message; the writers are
     * flushed before reading so nothing buffered is lost.
     */
    private static String getStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, true);
        t.printStackTrace(pw);
        pw.flush();
        sw.flush();
        return sw.toString();
    }

    /**
     * Reads every distinct visit id of the proposal from su_track; an empty result gives an empty
     * array. Requires the Assist connection field to be set.
     */
    protected String[] getVisitsForProp(int iProp) throws SQLException {
        try (PreparedStatement lStartStatement = getAssistDbConnection().prepareStatement(ALL_VISITS_QUERY)) {
            lStartStatement.setInt(1, iProp);
            lStartStatement.setQueryTimeout(APTServers.queryTimeout());
            ResultSet lStartResultSet = lStartStatement.executeQuery();
            List<String> lVisits = new ArrayList<>();
            if (lStartResultSet.isBeforeFirst()) {
                while (lStartResultSet.next()) {
                    lVisits.add(lStartResultSet.getString(1));
                }
            }
            lStartResultSet.close();
            return lVisits.toArray(new String[]{});
        }
    }

    /**
     * Maps a raw su_track status to the Su_Status enum. Error and unknown are decided first from
     * executeStatusQuery's result; any other text is uppercased and matched. Unrecognised text
     * also gives ERROR, with a message naming the SU id and status.
     */
    private StatusServer.Su_Status lookupSuStatus(int iPropID, String iVisitID) {
        String[] lStatusArray = executeStatusQuery(iPropID, iVisitID);
        String lStatus = lStatusArray[0];
        if (ERROR_STRING.equals(lStatus)) {
            // The message is stored on the ERROR constant itself, and lookupAllSuStatusForProp
            // reads it back through getMessage right after this call.
            StatusServer.Su_Status.ERROR.setMessage(lStatusArray[1]);
            return StatusServer.Su_Status.ERROR;
        }
        if (lStatus == null) {
            return StatusServer.Su_Status.UNKNOWN;
        }
        lStatus = lStatus.toUpperCase();
        String lSu_Id = getSU_ID(iPropID, iVisitID);
        // The checks run in a fixed order and the first true one wins. Example: an SU that starts
        // within a week and is also on a flight calendar is EXECUTION_IMMINENT, not BASELINED.
        // FLIGHT_READY is returned only when all four checks are false.
        if ("SCHEDULING".equals(lStatus)) {
            try {
                if (isExecutionImminent(lSu_Id)) {
                    return StatusServer.Su_Status.EXECUTION_IMMINENT;
                }

                if (isOnFlightCalendar(lSu_Id)) {
                    return StatusServer.Su_Status.BASELINED;
                }

                if (isReserved(lSu_Id)) {
                    return StatusServer.Su_Status.RESERVED;
                }

                if (isAboutToSchedule(lSu_Id)) {
                    return StatusServer.Su_Status.ABOUT_TO_SCHEDULE;
                }

                return StatusServer.Su_Status.FLIGHT_READY;
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "Tried to get Su-Status for {0} but encountered SQL Exception: {1}.{2}", new Object[]{lSu_Id, e.getClass().getSimpleName(), e.getMessage()});
                StatusServer.Su_Status.ERROR.setMessage(getStackTrace(e));
                return StatusServer.Su_Status.ERROR;
            } catch (ParseException e) {
                logger.log(Level.SEVERE, "Couldn''t parse a date in the DB while getting SuStatus for {0}: {1}.{2}", new Object[]{lSu_Id, e.getClass().getSimpleName(), e.getMessage()});
                StatusServer.Su_Status.ERROR.setMessage(getStackTrace(e));
                return StatusServer.Su_Status.ERROR;
            }
        } else if ("COMPLETED".equals(lStatus) || "FAILED".equals(lStatus)) {
            return StatusServer.Su_Status.EXECUTED;
        } else if ("WITHDRAWN".equals(lStatus)) {
            return StatusServer.Su_Status.WITHDRAWN;
        } else if ("PI".equals(lStatus) || "IMPLEMENTATION".equals(lStatus)) {
            return StatusServer.Su_Status.IN_PREPARATION;
        } else {
            String lMessage = String.format("Tried to get Su-Status for Su_ID: %s but got unrecognized Status: %s", lSu_Id, lStatus);
            logger.log(Level.WARNING, lMessage);
            StatusServer.Su_Status.ERROR.setMessage(lMessage);
            return StatusServer.Su_Status.ERROR;
        }
    }

    /**
     * Reads the first row of user_constants; an empty table is turned into an SQLException, which
     * makes the caller's status ERROR.
     */
    private int getNumberOfDaysToSubtract() throws SQLException {
        try (PreparedStatement lSubtractHowManyStatement = getAssistDbConnection().prepareStatement(SUBTRACT_HOW_MANY_DAYS)) {
            lSubtractHowManyStatement.setQueryTimeout(APTServers.queryTimeout());
            ResultSet lHowManyResultSet = lSubtractHowManyStatement.executeQuery();
            if (lHowManyResultSet.next()) {
                return lHowManyResultSet.getInt(1);
            } else {
                throw new SQLException("Couldn't find calendar_t_minus in user_constants! Call to isAboutToSchedule failed.");
            }
        }
    }

    /**
     * checks if current time lies inside a planning window, with the windows
     * shifted back by calendar_t_minus days.
     *
     * @param iSu_Id
     * @return
     * @throws SQLException
     */
    private boolean isAboutToSchedule(String iSu_Id) throws SQLException, ParseException {
        // Each plan window of the SU under the latest released LRP is moved earlier by
        // calendar_t_minus days, and the check succeeds if now lies strictly inside any shifted
        // window. Example: with 14 days, a window from day 100 to day 110 becomes day 86 to day
        // 96. The result is true only while today falls between those two shifted bounds.
        int lNegDaysToSubtract = -1 * getNumberOfDaysToSubtract();

        try (PreparedStatement lStartStatement = getAssistDbConnection().prepareStatement(PLAN_WINDOW_START_QUERY);
                PreparedStatement lEndStatement = getAssistDbConnection().prepareStatement(PLAN_WINDOW_END_QUERY)) {

            String lLRP_Name = getReleasedLRPName();
            lStartStatement.setString(1, iSu_Id);
            lStartStatement.setString(2, lLRP_Name);

            lEndStatement.setString(1, iSu_Id);
            lEndStatement.setString(2, lLRP_Name);

            lStartStatement.setQueryTimeout(APTServers.queryTimeout());
            lEndStatement.setQueryTimeout(APTServers.queryTimeout());

            ResultSet lStartResultSet = lStartStatement.executeQuery();
            ResultSet lEndResultSet = lEndStatement.executeQuery();

            Date lToday = new Date();

            while (lStartResultSet.next()) {
                // The end result set advances in step with the start set, so the n-th start is
                // paired with the n-th end; both lists are sorted the same way.
                lEndResultSet.next();

                String lPlanWindowStartTime = lStartResultSet.getString(1);
                String lPlanWindowEndTime = lEndResultSet.getString(1);

                // A new formatter for each row; parse throws ParseException for text not matching
                // WINDOW_DATE_FORMAT, and lookupSuStatus maps that exception to ERROR.
                SimpleDateFormat lWindowDateFormatter = new SimpleDateFormat(WINDOW_DATE_FORMAT);

                Date lStart = lWindowDateFormatter.parse(lPlanWindowStartTime);
                lStart = addDays(lStart, lNegDaysToSubtract);

                Date lEnd = lWindowDateFormatter.parse(lPlanWindowEndTime);
                lEnd = addDays(lEnd, lNegDaysToSubtract);

                if (lStart.before(lToday) && lToday.before(lEnd)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Shifts a date by whole calendar days in the default time zone, with negative counts moving
     * it earlier; a null date gives null.
     */
    private static Date addDays(Date iD, int iNumberOfDays) {
        if (iD == null) {
            return null;
        }

        Calendar lCalendar = Calendar.getInstance();

        lCalendar.setTime(iD);

        lCalendar.add(Calendar.DATE, iNumberOfDays);

        return lCalendar.getTime();
    }

    /**
     * checks if Su is assigned to a week.
     *
     * @param iSu_Id
     * @return
     * @throws SQLException
     */
    private boolean isReserved(String iSu_Id) throws SQLException {
        // True when the SU has at least one qsched_pool row whose week_id is not empty; the row's
        // contents are not read.
        try (PreparedStatement lReservedStatement = getSogsDbConnection().prepareStatement(RESERVED_QUERY)) {
            lReservedStatement.setString(1, iSu_Id);
            lReservedStatement.setQueryTimeout(APTServers.queryTimeout());
            ResultSet lReservedResultSet = lReservedStatement.executeQuery();
            boolean lFoundWeek = lReservedResultSet.next();
            lReservedResultSet.close();
            return lFoundWeek;
        }
    }

    /**
     * checks if the exposure is on future calendars.
     *
     * @param iSu_Id
     * @return
     * @throws SQLException
     */
    private boolean isOnFlightCalendar(String iSu_Id) throws SQLException {
        // True when at least one PMDB row matches the SU on the global base with offbase not 'Y'
        // and status 2 or higher.
        try (PreparedStatement lStartStatement = getSogsDbConnection().prepareStatement(ON_FLIGHT_CALENDAR_QUERY)) {
            lStartStatement.setString(1, iSu_Id);
            lStartStatement.setQueryTimeout(APTServers.queryTimeout());
            ResultSet lStartResultSet = lStartStatement.executeQuery();
            boolean lResult = lStartResultSet.next();
            lStartResultSet.close();
            return lResult;
        }
    }

    /**
     * True when the SU's beg_tim lies within one week of now, before or after, because the
     * absolute difference is compared. Only the first row is used, and no row gives false.
     * Example: a start time 3 days ahead or 3 days past gives true; 8 days ahead gives false.
     */
    private boolean isExecutionImminent(String iSu_Id) throws SQLException {
        try (PreparedStatement lStartStatement = getSogsDbConnection().prepareStatement(EXECUTION_IMMINENT_QUERY)) {
            lStartStatement.setString(1, iSu_Id);
            lStartStatement.setQueryTimeout(APTServers.queryTimeout());
            ResultSet lStartResultSet = lStartStatement.executeQuery();
            boolean lResult = false;
            if (lStartResultSet.next()) {
                long lBegTimeInSeconds = lStartResultSet.getLong(1);
                // beg_tim counts seconds from 1980-01-01; shift to the Java epoch
                long lBegTimeInMillis = (lBegTimeInSeconds * 1000) + MILLIS_FROM_1970_TO_1980;
                lResult = Math.abs(lBegTimeInMillis - System.currentTimeMillis()) < EXECUTION_IMMINENT_MILLIS;
            }
            lStartResultSet.close();
            return lResult;
        }
    }

    /**
     * Picks the lrp_name whose base_time is the latest in lrp_released_cat. It throws SQLException
     * when the Assist connection cannot be ensured or the catalog is empty, which lookupSuStatus
     * turns into ERROR.
     */
    String getReleasedLRPName() throws SQLException {
        if (ensureAssistDB()) {
            try (PreparedStatement lStartStatement = getAssistDbConnection().prepareStatement("select lrp_name from lrp_released_cat where base_time = (select max(base_time) from lrp_released_cat)")) {
                lStartStatement.setQueryTimeout(APTServers.queryTimeout());
                ResultSet lStartResultSet = lStartStatement.executeQuery();

                if (lStartResultSet.next()) {
                    String lResult = lStartResultSet.getString(1);
                    lStartResultSet.close();
                    return lResult;
                }
                lStartResultSet.close();
            }
        }
        throw new SQLException("Couldn't find Released LRP Name.");
    }

    /**
     * Returns the proposal's cycle, or null when no row passes the filters (id above 1000,
     * submitted after the cut-off, edit number not negative) or the cycle is NULL. SQL errors
     * reset the Assist connection and are rethrown as IOException.
     */
    @Override
    public synchronized Integer lookupCycleNumberFromDB(Integer iPropID) throws IOException {
        try {
            if (!ensureAssistDB()) {
                logger.log(Level.WARNING, "Couldn''t get a database connection while getting Su_Status for {0}", String.valueOf(iPropID));
                throw new IOException("Couldn't get a database connection while getting Su_Status for " + iPropID);
            }
            String lQuery = "select cycle from prop_track where prop_id = ? and prop_id > 1000 and init_submit > '01/01/1980' and belsavel_edit_number > -1 ";
            try (PreparedStatement lStatement = getAssistDbConnection().prepareStatement(lQuery)) {
                lStatement.setInt(1, iPropID);
                lStatement.setQueryTimeout(APTServers.queryTimeout());
                ResultSet lResultSet = lStatement.executeQuery();
                // isBeforeFirst is false for an empty result, so next is not reached and the
                // method falls through to return null.
                if (lResultSet.isBeforeFirst() && lResultSet.next()) {
                    int lCycle = lResultSet.getInt(1);
                    if (lResultSet.wasNull()) {
                        lResultSet.close();
                        return null;
                    }
                    lResultSet.close();
                    return lCycle;
                }
                lResultSet.close();
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "SQLException in lookupCycleNumberFromDB({0}) @getList: {1}.{2}", new Object[]{String.valueOf(iPropID), e.getClass().getSimpleName(), e.getMessage()});
            synchronized (fAssistConnectionLock) {
                // Clearing the field makes the next ensureAssistDB open a fresh connection; the
                // connector closes the old one first.
                fAssistConnector.destroy();
                fAssistConnection = null;
            }
            throw new IOException("SQL Exception", e);
        }
        return null;
    }

    /**
     * Returns the edit number, or -1 when no row passes the same filters as
     * lookupCycleNumberFromDB or the value is NULL. A missing connection throws IOException. An
     * SQLException resets the Assist connection and, unlike the cycle lookup, returns null without
     * throwing.
     */
    @Override
    public synchronized Integer lookupBelsaVelEditNumberFromDB(Integer iPropID) throws IOException {
        try {
            if (!ensureAssistDB()) {
                logger.log(Level.WARNING, "Couldn''t get a database connection while getting Su_Status for {0}", String.valueOf(iPropID));
                throw new IOException("Couldn't get a database connection while getting Su_Status for " + iPropID);
            }
            String lQuery = "select belsavel_edit_number from prop_track where prop_id = ? and prop_id > 1000 and init_submit > '01/01/1980' and belsavel_edit_number > -1 ";
            try (PreparedStatement lStatement = getAssistDbConnection().prepareStatement(lQuery)) {
                lStatement.setInt(1, iPropID);
                lStatement.setQueryTimeout(APTServers.queryTimeout());
                ResultSet lResultSet = lStatement.executeQuery();
                if (lResultSet.isBeforeFirst() && lResultSet.next()) {
                    int lEditNumber = lResultSet.getInt(1);
                    if (!lResultSet.wasNull()) {
                        lResultSet.close();
                        return lEditNumber;
                    }
                }
                lResultSet.close();
                return -1;
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "SQLException in lookupBelsaVelEditNumberFromDB({0}) @getList: {1}.{2}", new Object[]{String.valueOf(iPropID), e.getClass().getSimpleName(), e.getMessage()});
            synchronized (fAssistConnectionLock) {
                fAssistConnector.destroy();
                fAssistConnection = null;
            }
        }
        return null;
    }

    /**
     * Returns {external, internal, parallel, remaining} orbits from prop_track, or null when the
     * proposal has no row. Remaining is the total of the estimated orbits of non-withdrawn visits
     * minus the charged orbits, for example 40 - 25 = 15. If either of those queries throws,
     * remaining becomes repeat plus calibration orbits instead, for example 3 + 2 = 5.
     */
    @Override
    public synchronized int[] lookupTACAllocation(Integer iPropID) throws IOException {
        int[] lResult = null;
        if (ensureAssistDB()) {
            // The Integer id is joined straight into the SQL text, since getQryInfo takes a
            // finished query string.
            String lQueryString = "select " + EXTERNAL_ORBITS_FIELD + "," + INTERNAL_ORBITS_FIELD + "," + PARALLEL_ORBITS_FIELD + " from " + PROP_TRACK_TABLE + " where prop_id = " + iPropID;
            ResultSet lResultSet = fAssistConnector.getQryInfo(lQueryString);
            try {
                if (lResultSet.isBeforeFirst()) {
                    if (lResultSet.next()) {
                        lResult = new int[4];
                        lResult[0] = lResultSet.getInt(1);
                        lResult[1] = lResultSet.getInt(2);
                        lResult[2] = lResultSet.getInt(3);
                        try {
                            int lTotal = executeIntQuery(iPropID, TOTAL_ORBITS_QUERY, getAssistDbConnection());
                            int lCharged = executeIntQuery(iPropID, CHARGED_ORBITS_QUERY, getAssistDbConnection());
                            lResult[3] = lTotal - lCharged;
                        } catch (SQLException ex) {
                            int lRepeat = executeIntQuery(iPropID, REPEAT_ORBITS_QUERY, getAssistDbConnection());
                            int lCalib = executeIntQuery(iPropID, CALIB_ORBITS_QUERY, getAssistDbConnection());
                            lResult[3] = lRepeat + lCalib;
                        }
                    }
                }
                // The statement from getQryInfo is closed through the result set's getStatement,
                // which also closes the result set.
                lResultSet.getStatement().close();
            } catch (SQLException e) {
                // A failure here only logs. Whatever lResult holds is still returned, so a
                // fallback that throws after the first three columns were read leaves slot 3 at 0.
                logger.log(Level.WARNING, "Caught SQL Exception getting TAC allocation: {0}", e);
            }
            return lResult;
        } else {
            logger.log(Level.WARNING, "Couldn't get a database connection while getting Su_Status for {0}", String.valueOf(iPropID));
            throw new IOException("Couldn't get a database connection while getting Su_Status for " + iPropID);
        }
    }

    /**
     * Looks up the e-mail address of the program coordinator of a proposal.
     */
    @Override
    public synchronized String lookupPCAddress(Integer iProposalID) {
        // Reads the coordinator name for the proposal, asks ProPerClient for people with the JWST
        // or HST PC role under that name, and takes the email attribute of the person element.
        // Returns null when there is no connection, no prop_track row, or any failure; SQL, XML
        // and IO failures also reset the Assist connection.
        logger.log(Level.INFO, ">>>>> PC Email requested for: " + iProposalID);

        String lEmail = null;

        try {
            if (ensureAssistDB()) {
                try (PreparedStatement lStatement = fAssistConnection.prepareStatement(sPC_QUERY)) {
                    lStatement.setObject(1, iProposalID);
                    lStatement.setQueryTimeout(APTServers.queryTimeout());
                    ResultSet lResultSet = lStatement.executeQuery();

                    if (lResultSet.isBeforeFirst()) {
                        if (lResultSet.next()) {
                            String lPcName = lResultSet.getString(1);
                            Document lDoc = fProPerClient.getPeopleWithRoles(lPcName, ProPerClient.Role.JWST_PC, ProPerClient.Role.HST_PC);
                            lEmail = XmlPath.get(lDoc.getRootElement(), "person", "@email");
                        }
                    }
                }
            }
        } catch (SQLException | JDOMException | IOException ex) {
            Logger.getLogger(AddressServerImpl.class.getName()).log(Level.SEVERE, null, ex);
            fAssistConnector.destroy();
            fAssistConnection = null;
        }

        logger.log(Level.INFO, "<<<<< Found: " + lEmail);
        return lEmail;
    }

    /**
     * Creates and configures the PMDB connector only once, then asks it for a connection with
     * 30_000L as the argument; repeat calls after destroy() reuse the same connector.
     */
    private Connection makeSogsDbConnection() {
        if (fSogsConnector == null) {
            fSogsConnector = new DatabaseConnector();
            fSogsConnector.configureDBConnection(DatabaseConnector.DbPropertySet.PMDB, fProps);
        }
        return fSogsConnector.getConnection(30_000L);
    }

    /**
     * Same lazy pattern as makeSogsDbConnection but configured with the ASSIST property set.
     */
    private Connection makeAssistDbConnection() {
        if (fAssistConnector == null) {
            fAssistConnector = new DatabaseConnector();
            fAssistConnector.configureDBConnection(DatabaseConnector.DbPropertySet.ASSIST, fProps);
        }

        return fAssistConnector.getConnection(30_000L);
    }

    /**
     * Returns the field as it is and never reconnects, so it is null unless ensureAssistDB has
     * succeeded; the lock makes the read see the value last stored by the ensure methods.
     */
    private Connection getAssistDbConnection() {
        synchronized (fAssistConnectionLock) {
            return fAssistConnection;
        }
    }

    /**
     * Sogs twin of getAssistDbConnection: no reconnect, read under the Sogs lock.
     */
    private Connection getSogsDbConnection() {
        synchronized (fSogsConnectionLock) {
            return fSogsConnection;
        }
    }

    @Override
    public String asString() {
        return toString();
    }

    /**
     * Calling this runs both ensure methods, so printing the server can open or reopen database
     * connections; each part shows Successful or Failed and the connector's own string.
     */
    @Override
    public String toString() {
        return "Status Server (Connections: Assist[" + (ensureAssistDB() ? "Successful" : "Failed") + ", " + fAssistConnector + "], PMDB[" + ((ensureSogsDB()) ? "Successful" : "Failed") + ", " + fSogsConnector + "]";
    }
}
