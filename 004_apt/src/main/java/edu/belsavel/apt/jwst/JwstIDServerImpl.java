/*
 * Supplies JWST program IDs through a stored procedure reached over the base ID server's database
 * connection. getNextID and setNextID both call the same four-argument procedure with the
 * lowercased mode name and the "apt.db.pps" property, and differ only in the third argument.
 * peekNextIDQuery instead reads the mode's counter column directly. The two procedure calls are
 * synchronized on the server instance.
 */
package edu.belsavel.apt.jwst;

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

public class JwstIDServerImpl extends APTIDServerImpl {

  //
  // This query goes against the jwst stored procedure.
  //
  private static final String NEXT_ID_QUERY = "{call NextProgram (?, ?, ?, ?)}";

  public JwstIDServerImpl(APTServers.Mode iMode) {
    this(iMode, null);
  }
  
  public JwstIDServerImpl(APTServers.Mode iMode, Properties iProps) {
    super(DatabaseConnector.DbPropertySet.APTDB, iProps, APTServers.Mission.JWST, iMode);
    logger.log(Level.INFO, "Starting JWST {0} ID server at {1}", new Object[] {iMode, Calendar.getInstance().getTime()});
  }

  /* (non-Javadoc)
   * @see edu.belsavel.apt.APTIDServerImpl#peekNextIDQuery()
   */
  @Override
  protected String peekNextIDQuery() {
    // The column name is built from getMode()'s string form, while the procedure calls below pass
    // the lowercased enum name.
    return "select next_" + getMode() + "_program from program_id";
  }
  
  /* (non-Javadoc)
   * @see edu.belsavel.apt.APTIDServerImpl#getNextID()
   */
  @Override
  protected synchronized int getNextID() throws SQLException {
    // Only the statement is closed by try-with-resources; the connection from getDBConnection
    // stays open.
    Connection lConnection = getDBConnection();
    try (CallableStatement lStatement = lConnection.prepareCall(NEXT_ID_QUERY)) {
      lStatement.setString(1, getMode().name().toLowerCase());
      lStatement.setString(2, getDbProperty("apt.db.pps"));
      // A null third argument is what separates this call from setNextID, which passes the new ID
      // in that slot.
      lStatement.setString(3, null);
      lStatement.registerOutParameter(4, Types.INTEGER);
      lStatement.execute();
      // The integer out parameter is read after execute; under JDBC an SQL NULL there comes back
      // as 0.
      return lStatement.getInt(4);
    }
  }
  
  /* (non-Javadoc)
   * @see edu.belsavel.apt.APTIDServerImpl#setNextID(int)
   */
  @Override
  protected synchronized void setNextID(int iID) throws SQLException {
    Connection lConnection = getDBConnection();
    try (CallableStatement lStatement = lConnection.prepareCall(NEXT_ID_QUERY)) {
      lStatement.setString(1, getMode().name().toLowerCase());
      lStatement.setString(2, getDbProperty("apt.db.pps"));
      lStatement.setInt(3, iID);
      lStatement.registerOutParameter(4, Types.INTEGER);
      // The procedure's output value is registered but not read here.
      lStatement.execute();
    }
  }
}
