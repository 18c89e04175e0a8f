package edu.belsavel.apt.jwst;

import com.microsoft.sqlserver.jdbc.SQLServerPreparedStatement;

import edu.belsavel.apt.DBClient;
import edu.belsavel.hst.database.DatabaseConnector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Reads pure parallel slots and their assignments from the PPS database through the DBClient
 * connection. The public lookups are synchronized, so only one request at a time uses the
 * connection from getDBConnection.
 */
public class PureParallelSlotServerImpl extends DBClient implements PureParallelSlotServer {

    private static final Logger logger = Logger.getLogger(PureParallelSlotServerImpl.class.getName());
    /**
     * Slot durations must exceed this value; a slot of exactly this duration is excluded.
     */
    private static final int MIN_SLOT_DURATION = 30;  // slots must be longer than this duration
    /**
     * Only visits that allow parallels and use one of the four listed templates qualify. Every
     * query built on this one keeps this select list, which findPureParallelSlots reads by
     * position.
     */
    private static final String BASE_PARALLEL_SLOT_QUERY = "select "
            + "visit.program, "
            + "visit.observation, "
            + "visit.visit, "
            + "visit.visit_id, "
            + "visit.data_volume, "
            + "visit.number_of_scas, "
            + "exposures.pointing_sequence_number, "
            + "exposures.external_parallel_slot_duration, "
            + "exposures.dark_parallel_slot_duration, "
            + "instruments.prime_si, "
            + "instruments.serial_si, "
            + "instruments.parallel_si, "
            + "fixed_target.ra_computed, "
            + "fixed_target.dec_computed, "
            + "target.target_name, "
            + "visit_track.visit_status, "
            + "exposures.v2, "
            + "exposures.v3, "
            + "exposures.ideal_x_position, "
            + "exposures.ideal_y_position, "
            + "exposures.AperName, "
            + "exposures.dither_point_index, "
            + "exposures.exposure_spec_order_number "
            + "from visit, exposures, instruments, fixed_target, target, visit_track "
            + "with (READUNCOMMITTED) "
            + "where fixed_target.program  = exposures.program "
            + "and fixed_target.target_id  = exposures.target_id "
            + "and target.program          = exposures.program "
            + "and target.target_id        = exposures.target_id "
            + "and instruments.visit_id    = exposures.visit_id "
            + "and visit.visit_id          = exposures.visit_id "
            + "and visit_track.visit_id    = exposures.visit_id "
            + "and visit.parallels_allowed = 'Y' "
            + "and visit.template in ('MIRI Imaging', 'NIRISS Imaging', "
            + "'NIRCam Imaging', 'NIRSpec MultiObject Spectroscopy') ";
    // SQL query to get parallel slots of PI or implementation visits that are not attached
    private static final String UNATTACHED_PARALLEL_SLOT_QUERY = BASE_PARALLEL_SLOT_QUERY
            + "and visit_track.visit_status in ('PI', 'IMPLEMENTATION') "
            + "and not exists"
            + " (select * from pure_parallel_visit_attachment "
            + "where prime_visit_id = visit.visit_id "
            + "and pointing_sequence_number = exposures.pointing_sequence_number) ";
    // SQL query to look up parallel slots by ID
    private static final String LOOKUP_PARALLEL_SLOT_QUERY = BASE_PARALLEL_SLOT_QUERY
            + "and concat(exposures.visit_id, '_', exposures.pointing_sequence_number) in ('?') ";
    // SQL query to get pointing sequence numbers associated with a parallel program
    private static final String ASSIGNED_PARALLEL_SLOTS_FOR_PROGRAM_QUERY = "select prime_visit_id, pointing_sequence_number "
            + "from pure_parallel_assignment with (READUNCOMMITTED) "
            + "where pure_parallel_assignment.parallel_program = ? ";
    // SQL query to get pointing sequence numbers attached to a parallel program
    private static final String ATTACHED_PARALLEL_SLOTS_FOR_PROGRAM_QUERY = "select prime_visit_id, pointing_sequence_number "
            + "from pure_parallel_visit_attachment with (READUNCOMMITTED) "
            + "where pure_parallel_visit_attachment.parallel_program = ? ";
    // SQL query to get all parallel slot assignments
    private static final String PARALLEL_SLOT_ASSIGNMENTS_QUERY = "select distinct prime_visit_id, parallel_program "
            + "from pure_parallel_assignment with (READUNCOMMITTED) ";

    public PureParallelSlotServerImpl(final Properties iProps) {
        super(DatabaseConnector.DbPropertySet.PPS, iProps);
        logger.info("Starting " + toString());
    }

    /**
     * Runs a query whose single parameter is the parallel program ID. Each row yields a slot ID of
     * the form visit_sequence, and duplicates collapse in the set.
     */
    private Set<String> associatedParallelSlots(String iQuery, int iParallelProgramID) {
        final Set<String> lResult = new HashSet<>();
        final Connection lConnection = getDBConnection();
        try (PreparedStatement lStatement = lConnection.prepareStatement(iQuery)) {
            lStatement.setQueryTimeout(15);
            lStatement.setInt(1, iParallelProgramID);
            // Execute query to get pointing sequence numbers of given parallel program
            try (ResultSet lResultSet = lStatement.executeQuery()) {
                if (lResultSet != null) {
                    while (lResultSet.next()) {
                        // Get prime visit and pointing sequence numbers from the result row
                        final String primeVisitID = lResultSet.getString(1);
                        final int pointingSequenceNumber = lResultSet.getInt(2);
                        // Create pure parallel slot ID from prime visit ID and pointing sequence
                        lResult.add(String.format("%s_%d", primeVisitID, pointingSequenceNumber));
                    }
                }
            }
        } catch (SQLException ex) {
            // The error is logged and thrown on, so callers never take a partial set for the whole.
            logger.log(Level.SEVERE, "Error looking up parallel slots", ex);
            // Close connection to the database
            closeDBConnection();
            throw new IllegalStateException("Error looking up parallel slots", ex);
        }
        return lResult;
    }

    private Set<String> assignedParallelSlotIDs(final Integer iParallelProgramID) {
        logger.log(Level.INFO, String.format("Assigned Pure Parallel Slot IDs requested for ID %d...", iParallelProgramID));
        // Only look up assigned slots if program ID is provided
        final Set<String> slotIDs = iParallelProgramID != null
                ? associatedParallelSlots(ASSIGNED_PARALLEL_SLOTS_FOR_PROGRAM_QUERY, iParallelProgramID)
                : Collections.emptySet();
        logger.log(Level.INFO, String.format("Found %d assigned Pure Parallel Slots for ID %d.", slotIDs.size(), iParallelProgramID));
        return slotIDs;
    }

    private Set<String> attachedParallelSlotIDs(final Integer iParallelProgramID) {
        logger.log(Level.INFO, String.format("Attached Pure Parallel Slot IDs requested for ID %d...", iParallelProgramID));
        // Only look up attached slots if program ID is provided
        final Set<String> slotIDs = iParallelProgramID != null
                ? associatedParallelSlots(ATTACHED_PARALLEL_SLOTS_FOR_PROGRAM_QUERY, iParallelProgramID)
                : Collections.emptySet();
        logger.log(Level.INFO, String.format("Found %d attached Pure Parallel Slots for ID %d.", slotIDs.size(), iParallelProgramID));
        return slotIDs;
    }

    private Set<PureParallelSlotServer.PureParallelSlot> findPureParallelSlots(final String iQuery,
            final PureParallelSlot.PureParallelSlotStatus iStatus, Map<String, PrimeVisit> iVisits) {
        final Set<PureParallelSlotServer.PureParallelSlot> lResult = new HashSet<>();
        final Connection lConnection = getDBConnection();
        try ( SQLServerPreparedStatement lStatement = (SQLServerPreparedStatement) lConnection.prepareStatement(iQuery)) {
            // Timeouts are in seconds. This multi-table query gets 45, against 15 for the
            // single-table lookups.
            lStatement.setQueryTimeout(45);
            // Buffer the full response from the server
            lStatement.setResponseBuffering("full");
            try (ResultSet lResultSet = lStatement.executeQuery()) {
                if (lResultSet != null) {
                    while (lResultSet.next()) {
                        // Get prime visit attributes from the result row
                        final int program = lResultSet.getInt(1);
                        final int observation = lResultSet.getInt(2);
                        final int visit = lResultSet.getInt(3);
                        final String visit_id = lResultSet.getString(4);
                        final float data_volume = lResultSet.getFloat(5);
                        final int number_of_scas = lResultSet.getInt(6);
                        // Get pure parallel slot information from the remaining result row fields
                        final int pointing_sequence_number = lResultSet.getInt(7);
                        final int external_parallel_slot_duration = lResultSet.getInt(8);
                        final int dark_parallel_slot_duration = lResultSet.getInt(9);
                        final String prime_si = lResultSet.getString(10);
                        final String serial_si = lResultSet.getString(11);
                        final String parallel_si = lResultSet.getString(12);
                        final float ra = lResultSet.getFloat(13);
                        final float dec = lResultSet.getFloat(14);
                        final String target_name = lResultSet.getString(15);
                        // valueOf throws IllegalArgumentException for a status with no matching
                        // constant. That is not a SQLException, so it propagates to the caller
                        // instead of being logged below.
                        final StatusServer.JwstVisitStatus visit_status = StatusServer.JwstVisitStatus.valueOf(lResultSet.getString(16));
                        final float v2 = lResultSet.getFloat(17);
                        final float v3 = lResultSet.getFloat(18);
                        final float idealX = lResultSet.getFloat(19);
                        final float idealY = lResultSet.getFloat(20);
                        final String aperName = lResultSet.getString(21);
                        final int dither_point_index = lResultSet.getInt(22);
                        final int exposure_spec_order_number = lResultSet.getInt(23);
                        // Only the external duration is tested, and strictly, so a slot of exactly
                        // 30 is dropped. Rows that fail the test add no prime visit to iVisits.
                        if (external_parallel_slot_duration > MIN_SLOT_DURATION) {
                            // When a new prime visit is found create prime visit object and store in iVisits map
                            if (!iVisits.containsKey(visit_id)) {
                                iVisits.put(visit_id, new PrimeVisit(program, observation, visit, visit_status, data_volume, number_of_scas, prime_si,
                                        serial_si, parallel_si, target_name, ra, dec));
                            }
                            // Add pure parallel slot with prime visit — adds prime observation attributes as well
                            lResult.add(new PureParallelSlot(iVisits.get(visit_id), pointing_sequence_number, external_parallel_slot_duration,
                                    dark_parallel_slot_duration, v2, v3, idealX, idealY, aperName, iStatus, dither_point_index,
                                    exposure_spec_order_number));
                        }
                    }
                }
            }
        } catch (SQLException ex) {
            // As above, a failure is thrown on rather than returning the slots read so far.
            logger.log(Level.SEVERE, "Error looking up parallel slots", ex);
            // Close connection to the database
            closeDBConnection();
            throw new IllegalStateException("Error looking up parallel slots", ex);
        }
        return lResult;
    }

    private Set<PureParallelSlotServer.PureParallelSlot> findPureParallelSlots(final Collection<String> iSlotIDs,
            final PureParallelSlot.PureParallelSlotStatus iStatus, Map<String, PrimeVisit> iVisits) {
        logger.log(Level.INFO, String.format("%s Pure Parallel Slots requested for %d IDs...", iStatus, iSlotIDs.size()));
        // Build the quoted, comma-separated list of slot IDs for the query (quotes inside IDs are escaped)
        final String slotIDs = iSlotIDs.stream().map(id -> id.replace("'", "''")).collect(Collectors.joining("','"));
        // replace substitutes every "?" in the query text, so the lookup query must hold no other
        // question mark. With no IDs the clause becomes in (''). That matches no row, because the
        // concatenated slot ID always contains an underscore.
        final Set<PureParallelSlotServer.PureParallelSlot> lResult = new HashSet<>(findPureParallelSlots(
                LOOKUP_PARALLEL_SLOT_QUERY.replace("?", slotIDs), iStatus, iVisits));
        logger.log(Level.INFO, String.format("Found %d Pure Parallel Slots for %d IDs.", lResult.size(), iSlotIDs.size()));
        return lResult;
    }

    /**
     * Returns unattached slots of visits in PI or IMPLEMENTATION status, all marked AVAILABLE. The
     * connection is closed even when the lookup throws.
     */
    @Override
    public synchronized Collection<PureParallelSlotServer.PureParallelSlot> findPureParallelSlots() {
        logger.log(Level.INFO, "Available Pure Parallel Slots requested...");
        Set<PureParallelSlotServer.PureParallelSlot> lSlots;
        try {
            // Look up available (unattached) slots
            lSlots = findPureParallelSlots(UNATTACHED_PARALLEL_SLOT_QUERY, PureParallelSlot.PureParallelSlotStatus.AVAILABLE, new HashMap<>());
        } finally {
            // Close connection to the database
            closeDBConnection();
        }
        logger.log(Level.INFO, String.format("Found %d Pure Parallel Slots.", lSlots.size()));
        return lSlots;
    }

    /**
     * A null program ID gives empty attached and assigned ID sets. Both slot lookups then run with
     * an empty list and return nothing, and the log messages print "null" for the ID.
     */
    @Override
    public synchronized Collection<PureParallelSlotServer.PureParallelSlot> findPureParallelSlots(final Integer iParallelProgramID) {
        logger.log(Level.INFO, String.format("Look up parallel slots for ID %d...", iParallelProgramID));
        Map<String, PrimeVisit> lVisits = new HashMap<>();
        // Get sets of attached and assigned slot IDs for specified parallel program
        final Set<String> lAttachedSlotIDs = attachedParallelSlotIDs(iParallelProgramID);
        final Set<String> lAssignedSlotIDs = assignedParallelSlotIDs(iParallelProgramID);
        // Start with attached parallel slots and then add assigned slots
        final Set<PureParallelSlot> lSlots = findPureParallelSlots(lAttachedSlotIDs, PureParallelSlot.PureParallelSlotStatus.ATTACHED, lVisits);
        // Attached slots are collected first. addAll leaves existing elements in place, so a slot
        // equal to an attached one keeps its ATTACHED status.
        lSlots.addAll(findPureParallelSlots(lAssignedSlotIDs, PureParallelSlot.PureParallelSlotStatus.ASSIGNED, lVisits));
        logger.log(Level.INFO, String.format("Found %d parallel slots for ID %d.", lSlots.size(), iParallelProgramID));
        return lSlots;
    }

    @Override
    public synchronized Map<String, String> findPureParallelSlotAssignments() {
        logger.log(Level.INFO, "Look up parallel slots assignments.");
        final Map<String, String> lAssignments = new HashMap<>();
        final Connection lConnection = getDBConnection();
        try (PreparedStatement lStatement = lConnection.prepareStatement(PARALLEL_SLOT_ASSIGNMENTS_QUERY)) {
            lStatement.setQueryTimeout(15);
            // Execute query to get all parallel slot assignments
            try (ResultSet lResultSet = lStatement.executeQuery()) {
                if (lResultSet != null) {
                    while (lResultSet.next()) {
                        // Get prime visit ID and parallel program from the result row
                        final String primeVisitID = lResultSet.getString(1);
                        final String parallelProgram = lResultSet.getString(2);
                        // Add to assignments map
                        lAssignments.put(primeVisitID, parallelProgram);
                    }
                }
            }
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, "Error looking up parallel slot assignments", ex);
            // Close connection to the database
            closeDBConnection();
        }
        return lAssignments;
    }

    @Override
    public String toString() {
        return "JWST Pure Parallel Slot Server: PPSDB [" + super.toString() + "]";
    }

    /**
     * Runs both lookups once against the database named by the system properties set below. Null
     * properties are passed to the constructor.
     */
    public static void main(String[] args) {
        // Set defaults for local testing
        System.setProperty("apt.db.pps", "pps_apt_test");
        System.setProperty("apt.db.pps.server", "dbserver.example");
        System.setProperty("apt.db.pps.user", "db_user");
        PureParallelSlotServerImpl server = new PureParallelSlotServerImpl(null);
        // Look up parallel slots for an ID
        Collection<PureParallelSlotServer.PureParallelSlot> pureParallelSlots = server.findPureParallelSlots(123);
        System.out.println(pureParallelSlots);
        Map<String, String> assignments = server.findPureParallelSlotAssignments();
        System.out.println(assignments);
    }
}
