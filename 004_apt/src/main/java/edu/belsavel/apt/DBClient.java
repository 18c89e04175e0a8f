package edu.belsavel.apt;

import edu.belsavel.hst.database.DatabaseConnector;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Holds one lazily opened JDBC Connection, obtained through a DatabaseConnector configured once in
 * the constructor.
 */
public abstract class DBClient extends AptServlet {

    private static final String APT_PPS_DB = "apt.db.pps";
    private static final String APT_PPS_SERVER = "apt.db.pps.server";

    private final Properties fProps;
    private final DatabaseConnector.DbPropertySet fDB;
    private final DatabaseConnector fConnector;
    private Connection fConnection = null;

    /**
     *
     * Create a new DB Client configured from the supplied {@code iDB} and {@code iProps} Properties set.
     *
     * @param iDB The DbPropertySet used for this client. The client will retrieve properties from this set using
     *            the supplied DbPropertySet.PropertyType.
     * @param iProps The configuration properties.
     *
     */
    protected DBClient(DatabaseConnector.DbPropertySet iDB, Properties iProps) {

        fDB = iDB;
        fProps = iProps;
        // Must run before configureDBConnection reads fProps, or the connector would keep the
        // original database. It modifies the caller's Properties object in place.
        overrideProperties();
        fConnector = new DatabaseConnector();
        fConnector.configureDBConnection(fDB, fProps);
    }


    /**
     * Allow database properties to be overridden on non-production systems to point clients to simulated replacements.
     * The override earmarks the src ppssim db so that they point to the replacement rep db.
     */
    private void overrideProperties() {

        // Applies only when the system property apt.server.prop.overrides is "true", props are
        // present and the server name matches case-insensitively; any other database name passes
        // unchanged.
        if (Boolean.getBoolean("apt.server.prop.overrides") && fProps != null && fProps.getProperty(APT_PPS_SERVER, "").equalsIgnoreCase("gort"))
        {
            if (fProps.getProperty(APT_PPS_DB, "").equalsIgnoreCase("pps_simulation")) {
                fProps.setProperty(APT_PPS_SERVER, "marx");
                fProps.setProperty(APT_PPS_DB, "pps_simulation_rep");

                Logger.getLogger(getClass().getName()).info(
                        "Overriding PPSDB from GORT.pps_simulation to MARX.pps_simulation_rep");
            }
            else if (fProps.getProperty(APT_PPS_DB, "").equalsIgnoreCase("pps_ops_test")) {
                fProps.setProperty(APT_PPS_SERVER, "r2d2");
                fProps.setProperty(APT_PPS_DB, "pps_ops_test_rep");

                Logger.getLogger(getClass().getName()).info(
                        "Overriding PPSDB from GORT.pps_ops_test to R2D2.pps_ops_test_rep");
            }
        }
    }
    /**
     * Retrieves the {@code Connection} for the {@code DBClient}. If a connection is not established, a new one will be established.
     * Subclasses should call {@code closeDBConnection()} on a regular schedule to ensure that open cursors are closed.
     */
    protected synchronized Connection getDBConnection() {

        // Null, closed, and connections whose check throws all count as closed. The connector is
        // destroyed before reconnecting so the stale connection is not kept.
        if (isClosed()) {
            Logger.getLogger(getClass().getName()).info("Creating a new DB Connection...");
            fConnector.destroy();
            fConnection = fConnector.getConnection(30000L);
            Logger.getLogger(getClass().getName()).info("...done");
        }
        return fConnection;
    }

    private boolean isClosed() {
        try {
            return (fConnection == null || fConnection.isClosed());
        }
        // if the connection has a problem, we also force it closed
        catch (SQLException e) {
            // A failed check counts as closed, so getDBConnection reopens instead of returning a
            // broken connection.
            return true;
        }
    }

    /**
     * Closes the {@code Connection} for the {@code DBClient}. Subclasses should call this regularly
     * to ensure cursors are closed.
     */
    protected synchronized void closeDBConnection() {

        Logger.getLogger(getClass().getName()).info("Closing DB Connection");
        fConnector.destroy();
        // Clearing the field makes the next getDBConnection open a fresh connection.
        fConnection = null;
    }

    /**
     * Returns the Properties set supplied to the constructor.
     */
    protected Properties getProperties() {
        return fProps;
    }

    /**
     * Returns the named configuration value. If the supplied Properties set
     * does not have a value for the supplied property, the {@code System}
     * Property is queried for the value.
     *
     * @param iProperty The name of the property to query.
     * @return The property value, or {@code null} if the property is undefined.
     */
    protected String getDbProperty(String iProperty) {
        // The Properties set wins over System properties; an empty string found there is returned,
        // not treated as missing.
        String lValue = null;
        if (fProps != null) {
            lValue = fProps.getProperty(iProperty);
        }
        if (lValue == null) {
            lValue = System.getProperty(iProperty);
        }
        return lValue;
    }

    /**
     * Describes the state of this resource for debugging.
     */
    public String asString() throws IOException {
        return toString();
    }

    @Override
    public String toString() {
        return fConnector.toString();
    }
}
