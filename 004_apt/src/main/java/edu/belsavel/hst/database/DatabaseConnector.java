package edu.belsavel.hst.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Opens JDBC connections to one of the institute's databases. The database, server, user and
 * password come from the properties {@code apt.db.<set>}, {@code .server}, {@code .user} and
 * {@code .pass}; the JDBC URL is made from the template in {@code apt.db.url}, in which
 * {server} and {database} are replaced.
 */
public class DatabaseConnector {

    private static final Logger logger = Logger.getLogger(DatabaseConnector.class.getName());

    private static final String URL_PROPERTY = "apt.db.url";

    private static final String DEFAULT_URL = "jdbc:sqlserver://{server};databaseName={database}";

    /**
     * The databases that can be configured, each read from the properties with its lower-case name.
     */
    public enum DbPropertySet {
        APTDB, PPS, ASSIST, PMDB
    }

    private DbPropertySet fSet;
    private String fUrl;
    private String fUser;
    private String fPassword;
    private Connection fConnection;

    /**
     * Reads the settings of the given database from iProps, falling back to the System
     * properties for any that iProps lacks (or all, when iProps is null).
     */
    public void configureDBConnection(DbPropertySet iSet, Properties iProps) {
        String lKey = "apt.db." + iSet.name().toLowerCase();
        fSet = iSet;
        fUser = property(iProps, lKey + ".user");
        fPassword = property(iProps, lKey + ".pass");
        String lTemplate = property(iProps, URL_PROPERTY);
        fUrl = (lTemplate == null ? DEFAULT_URL : lTemplate)
                .replace("{server}", String.valueOf(property(iProps, lKey + ".server")))
                .replace("{database}", String.valueOf(property(iProps, lKey)));
    }

    private static String property(Properties iProps, String iKey) {
        String lValue = iProps == null ? null : iProps.getProperty(iKey);
        return lValue == null ? System.getProperty(iKey) : lValue;
    }

    /**
     * Opens a new connection, waiting at most iTimeoutMs to log in; null when it fails.
     */
    public synchronized Connection getConnection(long iTimeoutMs) {
        try {
            DriverManager.setLoginTimeout((int) Math.max(1, iTimeoutMs / 1000));
            fConnection = DriverManager.getConnection(fUrl, fUser, fPassword);
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, "Could not connect to " + this, ex);
            fConnection = null;
        }
        return fConnection;
    }

    /**
     * Closes the connection last opened, if any.
     */
    public synchronized void destroy() {
        if (fConnection != null) {
            try {
                fConnection.close();
            } catch (SQLException ex) {
                logger.log(Level.WARNING, "Could not close " + this, ex);
            }
            fConnection = null;
        }
    }

    /**
     * Runs a query on the connection last opened (opening one if there is none); null on failure.
     */
    public synchronized ResultSet getQryInfo(String iQuery) {
        try {
            if (fConnection == null || fConnection.isClosed()) {
                getConnection(30000L);
            }
            return fConnection == null ? null : fConnection.createStatement().executeQuery(iQuery);
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, "Query failed on " + this + ": " + iQuery, ex);
            return null;
        }
    }

    @Override
    public String toString() {
        return fSet + "[" + fUrl + ", user " + fUser + "]";
    }
}
