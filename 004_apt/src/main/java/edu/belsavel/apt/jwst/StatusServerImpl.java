/*
 * Answers read-only status questions about proposals, visits and investigators from the PPS
 * database, plus person details from a ProPer people service. Most lookups follow one pattern: get
 * the connection inherited from DBClient, run one parameterized query with a READUNCOMMITTED hint
 * and the shared APTServers timeout, and fold the rows into a map, list or value object. On
 * SQLException they log, close the connection and return what was built so far, a default, or
 * null. Many public methods are synchronized, which serializes their use of the single shared
 * connection. Person names and e-mail addresses come from XML documents returned by ProPerClient
 * and read with XmlPath.
 */
package edu.belsavel.apt.jwst;

import edu.belsavel.apt.APTServers;
import edu.belsavel.apt.DBClient;
import edu.belsavel.apt.hst.AddressServerImpl;
import edu.belsavel.hst.database.DatabaseConnector;
import edu.belsavel.interfaces.proper.ProPerClient;
import edu.belsavel.utilities.XmlPath;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import jwstdates.JwstDateUtil;

import org.jdom2.Document;
import org.jdom2.JDOMException;

public class StatusServerImpl extends DBClient implements StatusServer {

  /**
   * The logger is named after the interface rather than this class, so its output is filed under
   * StatusServer.
   */
  private static final Logger logger = Logger.getLogger(StatusServer.class.getName());
  /**
   * Client for the people service, built once in the constructor and used by lookupNameForUniqueID
   * and lookupPCAddress.
   */
  private ProPerClient fProPerClient = null;

  // Constructor
  public StatusServerImpl() {
    // Passes null properties, so both the database client and the ProPer client are built without
    // explicit settings.
    this(null);
  }

  public StatusServerImpl(Properties iProps) {
    // Selects the PPS property set, so every query below runs against the PPS database through the
    // inherited connection.
    super(DatabaseConnector.DbPropertySet.PPS, iProps);
    // Built from the same Properties as the database client, so one configuration drives both back
    // ends.
    fProPerClient = new ProPerClient(iProps);
    // Only the property names are logged so that credentials stay out of the log
    logger.info("Starting JWST Status Server: " + (iProps == null ? null : iProps.stringPropertyNames()));
  }

  @Override
  @Deprecated
  public synchronized JwstVisitStatus lookupVisitStatus(Integer iPropID, String iVisitID) throws IOException {
    // A visit absent from the program's table maps to UNKNOWN instead of null, so callers always
    // get a status.
    return lookupVisitStatuses(iPropID).getOrDefault(iVisitID, JwstVisitStatus.UNKNOWN);
  }

  @Override
  @Deprecated
  public Map<String, JwstVisitStatus> lookupVisitStatuses(Integer iPropID) throws IOException {
    Map<String, JwstVisitStatus> lResult = new HashMap<>();
    try {

      if (getDBConnection() == null) {
        // The doubled apostrophe is required by the logger's MessageFormat-style formatting, in
        // which a single quote would start a quoted section and swallow the {0} placeholder.
        logger.log(Level.WARNING, "Couldn''t get a database connection while getting Visit Status for {0}", new Object[]{String.valueOf(iPropID)});
        // This IOException is not caught below, because the catch handles only SQLException, so a
        // missing connection reaches the caller as an exception, not as an empty map.
        throw new IOException("Couldn't get a database connection while getting Visit Status");
      }

      String lQuery = "select visit_id, visit_status from visit_track with (READUNCOMMITTED) where program = ?";
      try (PreparedStatement lStatement = getDBConnection().prepareStatement(lQuery)) {
        lStatement.setInt(1, iPropID);
        lStatement.setQueryTimeout(APTServers.queryTimeout());

        ResultSet lResultSet = lStatement.executeQuery();
        while (lResultSet.next()) {
          String visit_id = lResultSet.getString(1);
          // Status text must match a JwstVisitStatus constant name exactly; otherwise Enum.valueOf
          // throws IllegalArgumentException out of this method, past the SQLException handler.
          JwstVisitStatus visit_status = JwstVisitStatus.valueOf(lResultSet.getString(2));
          lResult.put(visit_id, visit_status);
        }
        lResultSet.close();
      }
    } catch (SQLException e) {
      logger.log(Level.SEVERE, "SQLException in lookupVisitStatus({0})", new Object[]{String.valueOf(iPropID)});
      // After a SQL failure the method still returns the map, holding whatever rows were read
      // before the error, possibly none.
      closeDBConnection();
    }

    return lResult;
  }

  @Override
  public Map<String, JwstVisitStatusAndStructure> lookupVisitStatusAndStructures(Integer iPropID) throws IOException {
    Map<String, JwstVisitStatusAndStructure> lResult = new HashMap<>();
    try {

      if (getDBConnection() == null) {
        logger.log(Level.WARNING, "Couldn''t get a database connection while getting Visit Status for {0}", new Object[]{String.valueOf(iPropID)});
        throw new IOException("Couldn't get a database connection while getting Visit Status");
      }

      // The inner join keeps only visits that have at least one SCIENCE exposure with
      // visit_file_sequence 1, so other visits are missing from the result. Because pointing_type
      // is fixed by the filter, the grouping yields one row per visit. For example, three such
      // exposures give a count of 3.
      String lQuery = "select v.visit_id, v.visit_status, count(e.pointing_type) from visit_track v "
              + "with (READUNCOMMITTED) "
              + "join exposures e on v.visit_id = e.visit_id "
              + "where v.program = ? and e.pointing_type = 'SCIENCE' and e.visit_file_sequence = 1 "
              + "group by v.visit_id, v.visit_status, e.pointing_type";
      try (PreparedStatement lStatement = getDBConnection().prepareStatement(lQuery)) {
        lStatement.setInt(1, iPropID);
        lStatement.setQueryTimeout(APTServers.queryTimeout());

        ResultSet lResultSet = lStatement.executeQuery();
        while (lResultSet.next()) {
          String visit_id = lResultSet.getString(1);
          String visit_status = lResultSet.getString(2);
          int num_pointings = lResultSet.getInt(3);
          // The status goes in as raw text, so unlike lookupVisitStatuses no enum conversion can
          // fail here.
          JwstVisitStatusAndStructure visit_result = new JwstVisitStatusAndStructure(visit_status, num_pointings);
          lResult.put(visit_id, visit_result);
        }
        lResultSet.close();
      }
    } catch (SQLException e) {
      logger.log(Level.SEVERE, "SQLException in lookupVisitStatus({0})", new Object[]{String.valueOf(iPropID)});
      closeDBConnection();
    }

    return lResult;
  }

  @Override
  @Deprecated
  public Map<String, JwstVisitStatus> lookupVisitStatuses(Integer iPropID, ArrayList<String> iVisits) throws IOException {
    Map<String, JwstVisitStatus> lResult = new HashMap<>();
    // Fetches the whole program once and then picks entries, rather than querying per visit.
    Map<String, JwstVisitStatus> lAllVisitStatus = lookupVisitStatuses(iPropID);

    for (String lVisitID : iVisits) {
      // Each requested id gets an entry, with UNKNOWN where the program has no row. A repeated id
      // collapses to one key.
      lResult.put(lVisitID, lAllVisitStatus.getOrDefault(lVisitID, JwstVisitStatus.UNKNOWN));
    }
    return lResult;
  }

  @Override
  public synchronized List<String> lookupLinkIds(Integer iPropID) {
    logger.log(Level.INFO, "lookupLinkIds({0})", iPropID);
    List<String> lResult = new ArrayList<String>();
    try {

      if (getDBConnection() == null) {
        logger.log(Level.WARNING, "Couldn''t get a database connection while getting Link IDs for {0}", new Object[]{String.valueOf(iPropID)});
        // Here the IOException is caught by the multi-catch below, so this method never throws.
        // Without a connection it returns an empty list.
        throw new IOException("Couldn't get a database connection while getting Link IDs");
      }

      String lQuery = "select link_id from link where program = ?";
      try (PreparedStatement lStatement = getDBConnection().prepareStatement(lQuery)) {
        lStatement.setInt(1, iPropID);
        lStatement.setQueryTimeout(APTServers.queryTimeout());

        ResultSet lResultSet = lStatement.executeQuery();
        while (lResultSet.next()) {
          String link_id = lResultSet.getString(1);
          lResult.add(link_id);
        }
        lResultSet.close();
      }
    } catch (SQLException | IOException e) {
      logger.log(Level.SEVERE, "SQLException in lookupLinkIds({0})", new Object[]{String.valueOf(iPropID)});
      closeDBConnection();
    }

    logger.log(Level.INFO, "lookupLinkIds found: {0}", lResult);

    return lResult;
  }

  @Override
  public synchronized VisitExecution lookupVisitExecution(Integer iPropID, String iVisitID) throws IOException {
    // Default result for a visit with no execution row, or with a NULL start time: a null date and
    // an angle of 0.0.
    VisitExecution lResult = new VisitExecution(null, 0.0);
    try {

      if (getDBConnection() == null) {
        logger.log(Level.WARNING, "Couldn''t get a database connection while getting Visit Status for {0} {1}", new Object[]{String.valueOf(iPropID), iVisitID});
        throw new IOException("Couldn't get a database connection while getting Visit Status");
      }

      // CONVERT style 126 renders the start time as ISO 8601 text, for example
      // 2023-01-05T10:20:30.000, which JwstDateUtil.parse then reads.
      String lQuery = "select CONVERT(char(30), executed_start_time, 126), v3_pa from visit_execution with (READUNCOMMITTED) where program = ? and visit_id = ?";
      try (PreparedStatement lStatement = getDBConnection().prepareStatement(lQuery)) {
        lStatement.setInt(1, iPropID);
        lStatement.setString(2, iVisitID);
        lStatement.setQueryTimeout(APTServers.queryTimeout());

        ResultSet lResultSet = lStatement.executeQuery();
        // For an empty result isBeforeFirst is false, so next is never called. Only the first
        // matching row is used.
        if (lResultSet.isBeforeFirst() && lResultSet.next()) {
          if (lResultSet.getString(1) != null) {
            // A NULL v3_pa reads as 0.0 through getDouble, so a start time can be paired with a
            // zero angle.
            lResult = new VisitExecution(JwstDateUtil.parse(lResultSet.getString(1), false).toDate(), lResultSet.getDouble(2));
          }
        }
        lResultSet.close();
      }

    } catch (SQLException e) {
      logger.log(Level.SEVERE, "SQLException in lookupVisitExecution({0}, {1})", new Object[]{String.valueOf(iPropID), iVisitID});
      closeDBConnection();
      // SQL failure is signalled by null, which callers must tell apart from the default object
      // returned for "not executed".
      lResult = null;
    }

    return lResult;
  }

  @Override
  public Map<String, VisitExecution> lookupVisitExecutions(Integer iPropID, ArrayList<String> iVisits) throws IOException {
    Map<String, VisitExecution> lResult = new HashMap<>();

    for (String lVisitID : iVisits) {
      // One query per visit, each under its own lock. A null value marks a visit whose query
      // failed, and an IOException from a missing connection stops the loop and loses the whole
      // map.
      lResult.put(lVisitID, lookupVisitExecution(iPropID, lVisitID));
    }

    return lResult;
  }

  @Override
  @Deprecated
  public synchronized int lookupCycleNumber(Integer iPropID) throws IOException {
    // -1 is returned when the program has no program_track row or when a SQL error occurs. A NULL
    // column reads as 0 through getInt.
    int result = -1;
    try {

      if (getDBConnection() == null) {
        logger.log(Level.WARNING, "Couldn''t get a database connection while getting Cycle Number for {0}", String.valueOf(iPropID));
        throw new IOException("Couldn't get a database connection while getting Cycle Number for " + iPropID);
      }

      String lQuery = "select observing_cycle from program_track with (READUNCOMMITTED) where program = ?";
      try (PreparedStatement lStatement = getDBConnection().prepareStatement(lQuery)) {
        lStatement.setInt(1, iPropID);
        lStatement.setQueryTimeout(APTServers.queryTimeout());

        ResultSet lResultSet = lStatement.executeQuery();
        if (lResultSet.isBeforeFirst() && lResultSet.next()) {
          result = lResultSet.getInt(1);
        }
        lResultSet.close();
      }

    } catch (SQLException e) {
      logger.log(Level.SEVERE, "SQLException in lookupCycleNumber({0})", String.valueOf(iPropID));
      closeDBConnection();
    }
    return result;
  }

  @Override
  public synchronized int lookupBelsaVelEditNumber(Integer iPropID) throws IOException {
    // -1 is returned when the program has no row or a SQL error occurs, and 0 when the column is
    // NULL, matching lookupCycleNumber.
    int result = -1;
    try {

      if (getDBConnection() == null) {
        logger.log(Level.WARNING, "Couldn''t get a database connection while getting BelsaVel Edit Number for {0}", String.valueOf(iPropID));
        throw new IOException("Couldn't get a database connection while getting BelsaVel Edit Number for " + iPropID);
      }

      String lQuery = "select belsavel_edit_number from program_track with (READUNCOMMITTED) where program = ?";
      try (PreparedStatement lStatement = getDBConnection().prepareStatement(lQuery)) {
        lStatement.setInt(1, iPropID);
        lStatement.setQueryTimeout(APTServers.queryTimeout());

        ResultSet lResultSet = lStatement.executeQuery();
        if (lResultSet.isBeforeFirst() && lResultSet.next()) {
          result = lResultSet.getInt(1);
        }
        lResultSet.close();
      }

    } catch (SQLException e) {
      logger.log(Level.SEVERE, "SQLException in lookupBelsaVelEditNumber({0})", String.valueOf(iPropID));
      closeDBConnection();
    }
    return result;
  }

  @Override
  public synchronized ArrayList<ArrayList<String>> lookupLimitedAccessPermissions(Integer iPropID) {
    try {
      // The caller gets null on SQL failure or without a connection, and an empty list when there
      // are no rows. Each inner list is [entity, parameter, value].
      ArrayList<ArrayList<String>> result = new ArrayList<>();

      if (getDBConnection() == null) {
        // This throw is caught by the handler at the end of the method, which logs it and returns
        // null.
        throw new IOException("Couldn't get a database connection while getting Limited Access Permissions for " + iPropID);
      }

      String lQuery = "select entity, parameter, value from limited_access_permission with (READUNCOMMITTED) where program = ?";
      try (PreparedStatement lStatement = getDBConnection().prepareStatement(lQuery)) {
        lStatement.setInt(1, iPropID);
        lStatement.setQueryTimeout(APTServers.queryTimeout());

        ResultSet lResultSet = lStatement.executeQuery();
        if (lResultSet.isBeforeFirst()) {
          while (lResultSet.next()) {
            ArrayList<String> thisResult = new ArrayList<>();
            thisResult.add(lResultSet.getString(1));
            thisResult.add(lResultSet.getString(2));
            thisResult.add(lResultSet.getString(3));
            result.add(thisResult);
          }
        }
        lResultSet.close();
        // Returning inside the try-with-resources closes the statement before the list reaches the
        // caller.
        return result;
      }
    } catch (SQLException | IOException e) {
      logger.log(Level.SEVERE, "SQLException in lookupLimitedAccessPermission({0})", String.valueOf(iPropID));
      closeDBConnection();
    }
    return null;
  }

  @Override
  public synchronized JwstProgramTrack lookupProgramTrack(Integer iPropID) throws IOException {
    logger.log(Level.INFO, "lookupProgramTrack({0})", iPropID);
    // Stays null when the program has no row or any SQL error occurs, including one raised by the
    // repeat-allocation query.
    JwstProgramTrack programTrack = null;
    try {
      if (getDBConnection() == null) {
        logger.log(Level.WARNING, "Couldn''t get a database connection while looking up program_track for {0}", String.valueOf(iPropID));
        throw new IOException("Couldn't get a database connection while looking up program_track for " + iPropID);
      }
      try (PreparedStatement lStatement = getDBConnection().prepareStatement(
              "select observing_cycle, belsavel_edit_number, external_allocation, "
              + "internal_allocation, parallel_allocation "
              + "from program_track with (READUNCOMMITTED) "
              + "where program = ?")) {
        lStatement.setInt(1, iPropID);
        lStatement.setQueryTimeout(APTServers.queryTimeout());

        ResultSet lResultSet = lStatement.executeQuery();
        if (lResultSet.isBeforeFirst() && lResultSet.next()) {
          // The repeat allocation is queried while this result set is still open on the same
          // connection, so that query's failure lands in the SQLException handler and discards the
          // whole track.
          programTrack = new JwstProgramTrack(
                  lResultSet.getInt(1), // observing cycle
                  lResultSet.getInt(2), // BelsaVel edit number
                  lResultSet.getFloat(3), // external allocation
                  lResultSet.getFloat(4), // internal allocation
                  lResultSet.getFloat(5), // parallel allocation
                  lookupRepeatAllocation(iPropID));
        }
        lResultSet.close();
      }
    } catch (SQLException e) {
      logger.log(Level.SEVERE, "SQLException in lookupProgramTrack", e);
      closeDBConnection();
    }
    return programTrack;
  }

  /**
   * The caller must already hold a non-null connection, because this method does not check it. SQL
   * errors are passed up to the caller.
   */
  private float lookupRepeatAllocation(int iPropID) throws SQLException {
    // Look up the total repeat time in a second query
    float lRepeatAllocation = 0;
    try (PreparedStatement lRepeatQuery = getDBConnection().prepareStatement(
            "select sum(repeat_duration) from failed_visit with (READUNCOMMITTED) "
            + "where repeat_program = ? and wopr_decision = 'APPROVED'")) {
      lRepeatQuery.setInt(1, iPropID);
      lRepeatQuery.setQueryTimeout(APTServers.queryTimeout());
      ResultSet lResultSet = lRepeatQuery.executeQuery();
      // SUM over no matching rows still returns one row holding NULL, which getFloat reads as 0,
      // so programs without approved repeats get 0.
      if (lResultSet.isBeforeFirst() && lResultSet.next()) {
        lRepeatAllocation = lResultSet.getFloat(1);
      }
    }
    return lRepeatAllocation;
  }

  @Override
  public synchronized Map<String, JwstVisitOverheads> lookupOverheadsForVisits(ArrayList<String> iVisits) {
    logger.log(Level.INFO, "lookupOverheadsForVisits: {0}", iVisits);
    Map<String, JwstVisitOverheads> lOverheads = new HashMap<>();

    // One query per visit id. A visit with no row or a failed query maps to null, and a repeated
    // id keeps a single entry.
    for (String lVisitID : iVisits) {
      JwstVisitOverheads lOverhead = lookupVisitOverheads(lVisitID);
      lOverheads.put(lVisitID, lOverhead);
    }

    logger.log(Level.INFO, "Overheads: {0}", lOverheads);

    return lOverheads;
  }

  private JwstVisitOverheads lookupVisitOverheads(String iVisitID) {
    JwstVisitOverheads result = null;
    try {
      String lQuery = "select science_duration, overhead_duration, slew_duration, scheduling_duration, "
              + "charged_duration, initial_overhead_duration, realtime_handoff_duration "
              + "from visit with (READUNCOMMITTED) where visit_id = ?";
      try (PreparedStatement lStatement = getDBConnection().prepareStatement(lQuery)) {
        lStatement.setString(1, iVisitID);
        lStatement.setQueryTimeout(APTServers.queryTimeout());

        ResultSet lResultSet = lStatement.executeQuery();
        logger.log(Level.INFO, "ResultSet: {0}", lResultSet);

        // The seven int columns are passed in select order: science, overhead, slew, scheduling,
        // charged, initial overhead and realtime handoff durations.
        if (lResultSet.isBeforeFirst() && lResultSet.next()) {
          result = new JwstVisitOverheads(lResultSet.getInt(1), lResultSet.getInt(2), lResultSet.getInt(3),
                  lResultSet.getInt(4), lResultSet.getInt(5), lResultSet.getInt(6), lResultSet.getInt(7));
        }
        lResultSet.close();
      }
    } catch (Exception e) {
      logger.log(Level.SEVERE, "SQLException in lookupVisitOverheads({0})", iVisitID);
      closeDBConnection();
    }

    return result;
  }

  @Override
  public synchronized Collection<GtoTimeSource> lookupGtoTimeSources(Integer iUniqueID) {
    logger.log(Level.INFO, "lookupGtoTimeSources: {0}", iUniqueID);
    Collection<GtoTimeSource> lGtoTimeSources = new HashSet<>();

    // No null-connection check is made here; any resulting exception falls into the broad catch
    // and leaves the collection as it stands.
    try (PreparedStatement lStatement = getDBConnection().prepareStatement("select investigator, benefactor from "
              + "gto_allocation with (READUNCOMMITTED) where investigator = ?")) {
      lStatement.setInt(1, iUniqueID);
      lStatement.setQueryTimeout(APTServers.queryTimeout());

      ResultSet lResultSet = lStatement.executeQuery();
      if (lResultSet.isBeforeFirst()) {
        while (lResultSet.next()) {
          int lBenefactorID = lResultSet.getInt(2);
          // A benefactor of 0, which is also what getInt returns for NULL, stands for the
          // investigator's own time, so the investigator's id is used. For example, rows with
          // benefactor 0 and 20856 for investigator 21779 produce sources for 21779 and 20856.
          if (lBenefactorID == 0) {
            lBenefactorID = iUniqueID;
          }
          // One ProPer call is made per row. If a call fails, the catch ends the loop, keeps the
          // sources added so far and closes the database connection even though the database did
          // not fail.
          String lName = lookupNameForUniqueID(lBenefactorID);
          lGtoTimeSources.add(new GtoTimeSource(lName, lBenefactorID));
        }
      }
      lResultSet.close();
    } catch (Exception ex) {
      logger.log(Level.SEVERE, "SQLException in lookupGtoTimeSources", ex);
      closeDBConnection();
    }

    logger.log(Level.INFO, "lookupGtoTimeSources found: {0}", lGtoTimeSources);

    return lGtoTimeSources;
  }

  /**
   * The name is the honorific, first name and last name of the first person element, in that order
   * with single spaces between them.
   */
  private String lookupNameForUniqueID(int iUniqueID) throws IOException, JDOMException {
    Document lDoc = fProPerClient.getPeople(String.valueOf(iUniqueID));
    String lHonorific = XmlPath.get(lDoc.getRootElement(), "person", "@honorific");
    String lFirstName = XmlPath.get(lDoc.getRootElement(), "person", "@firstName");
    String lLastName = XmlPath.get(lDoc.getRootElement(), "person", "@lastName");

    return String.format("%s %s %s", lHonorific, lFirstName, lLastName);
  }

  @Override
  public synchronized Map<String, Float> lookupMsaSelectedAngles(Integer iPropID) {
    logger.log(Level.INFO, "lookupMsaSelectedAngles: {0}", iPropID);
    Map<String, Float> lAngles = new HashMap<>();

    try (PreparedStatement lStatement = getDBConnection().prepareStatement(
              "select visit_id, angle from nirspec_msa_selected_angle "
              + "with (READUNCOMMITTED) where program = ?")) {
      lStatement.setInt(1, iPropID);
      lStatement.setQueryTimeout(APTServers.queryTimeout());

      ResultSet lResultSet = lStatement.executeQuery();
      if (lResultSet.isBeforeFirst()) {
        while (lResultSet.next()) {
          // Keys are visit ids, so if several rows share a visit the last row read wins.
          lAngles.put(lResultSet.getString(1), lResultSet.getFloat(2));
        }
      }
      lResultSet.close();
    } catch (Exception ex) {
      logger.log(Level.SEVERE, "SQLException in lookupMsaSelectedAngles", ex);
      closeDBConnection();
    }

    logger.log(Level.INFO, "lookupMsaSelectedAngles found: {0}", lAngles);

    return lAngles;
  }

  private static final String sVisitStatusAndStructureQuery = "select v.visit_id, v.visit_status, count(e.pointing_type) from visit_track v "
          + "with (READUNCOMMITTED) "
          + "join exposures e on v.visit_id = e.visit_id "
          + "where v.program = ? and e.pointing_type = 'SCIENCE' and e.visit_file_sequence = 1 "
          + "group by v.visit_id, v.visit_status, e.pointing_type";
  private static final String sLinkIdQuery = "select link_id from link where program = ?";
  private static final String sProgramTrackQuery = "select observing_cycle, belsavel_edit_number, external_allocation, "
          + "internal_allocation, parallel_allocation "
          + "from program_track with (READUNCOMMITTED) "
          + "where program = ?";
  private static final String sRepeatAllocationQuery = "select sum(repeat_duration) from failed_visit with (READUNCOMMITTED) "
          + "where repeat_program = ? and wopr_decision = 'APPROVED'";
  /**
   * The only statement text here read by a method, used by lookupPCAddress. The other queries
   * build their SQL inline.
   */
  private static final String sPC_QUERY = "SELECT pc FROM program_track with (READUNCOMMITTED) WHERE program = ?";

  @Override
  public synchronized String lookupPCAddress(Integer iProposalID) {

    logger.log(Level.INFO, ">>>>> PC Email requested for: " + iProposalID);
    String lEmail = null;
    try {
      if (getDBConnection() == null) {
        throw new IOException("Couldn't get a database connection while looking up the PC for " + iProposalID);
      }
      try (PreparedStatement lStatement = getDBConnection().prepareStatement(sPC_QUERY)) {
        // setObject binds the Integer as given, unlike the setInt calls elsewhere, which unbox the
        // id.
        lStatement.setObject(1, iProposalID);
        lStatement.setQueryTimeout(APTServers.queryTimeout());

        ResultSet lResultSet = lStatement.executeQuery();
        if (lResultSet.isBeforeFirst() && lResultSet.next()) {
          String lPcName = lResultSet.getString(1);
          // The PC name from program_track is resolved only among people holding the JWST or HST
          // PC role. The e-mail is the email attribute of the first person element returned.
          Document lDoc = fProPerClient.getPeopleWithRoles(lPcName,
                  new ProPerClient.Role[]{ProPerClient.Role.JWST_PC, ProPerClient.Role.HST_PC});
          lEmail = XmlPath.get(lDoc.getRootElement(), "person", "@email");
        }
      }
    } catch (JDOMException | SQLException | IOException ex) {
      Logger.getLogger(AddressServerImpl.class.getName()).log(Level.SEVERE, null, ex);
      closeDBConnection();
    }

    logger.log(Level.INFO, "<<<<< Found: " + lEmail);

    return lEmail;
  }
  
  /**
   * Returns null without a connection or if the metadata call fails. This method is not synchronized.
   */
  @Override
  public String getDbDescription() {
    String lDescription = null;
    try {
      // The JDBC URL from the connection metadata identifies which server and database the
      // instance is using.
      lDescription = getDBConnection() == null ? null : getDBConnection().getMetaData().getURL();
    } catch (SQLException ex) {
      Logger.getLogger(AddressServerImpl.class.getName()).log(Level.SEVERE, null, ex);
    }
    return lDescription;
  }
  
  @Override
  public String asString() throws IOException {
    // "Failed" or "Successful" reflects only whether a connection could be obtained at this
    // moment, followed by the base client's own description.
    return "Status Server (Connection: PPS[" + (getDBConnection() == null ? "Failed" : "Successful") + ", " + super.asString() + "]";
  }

  /**
   * Manual check that builds PPS connection properties by hand and runs a few lookups. The results
   * are only logged, not returned or printed.
   */
  public static void main(String args[]) {

    Properties props = new Properties();
    props.setProperty("apt.db.pps", "pps_rep");
    props.setProperty("apt.db.pps.server", "dbserver.example");
    props.setProperty("apt.db.pps.user", "apt");
    props.setProperty("apt.db.pps.pass", "PASSWORD_PLACEHOLDER");

    StatusServerImpl server = new StatusServerImpl(props);

    // The angle lookup is run twice with the same id, so the log shows whether a repeated call on
    // the same connection behaves the same.
    server.lookupMsaSelectedAngles(98765);
    server.lookupGtoTimeSources(21779);
    server.lookupMsaSelectedAngles(98765);

    server.lookupGtoTimeSources(20856);
    server.lookupPCAddress(1120);
  }

}
