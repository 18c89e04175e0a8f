package edu.belsavel.apt;

import edu.belsavel.CoSI.CosiBoolean;
import edu.belsavel.utilities.SystemProperties;
import edu.belsavel.utilities.view.TinaOptionPane;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

/**
 * The ConnectionManager manages the connection to the server.
 *
 */
public class ConnectionManager {

    // Load the system properties before anything else is initialized.
    static {
        // Static initializers run in textual order, so this block must stay above the one that
        // reads these properties; moved below it, those getProperty calls would see no values.
        SystemProperties.loadSystemProperties("/System.properties");
    }

    public static final Icon OFFLINE_ICON = new ImageIcon(ConnectionManager.class.getResource("/OffLineIcon.png"));
    public static final String OFFLINE_TEXT = "<html><b>Unable to contact the BelsaVel server</b>."
                    + "<br><br>The server could be down, but please check your network connection."
                    + "<br>If you are connected but behind a firewall, try setting the APT"
                    + "<br>preference \"Force HTTP\" (in Edit menu, or APT menu on a Mac)."
                    + "<br>If your institution uses an HTTP proxy, fill it in also.</html>";

	private static final Logger logger = Logger.getLogger(ConnectionManager.class.getName());

	/**
	 * Starts true, so the client counts as online until a failure is reported.
	 */
	private static final CosiBoolean sOnLine = new CosiBoolean(true);

    // The host:port server's address.
	private static final String fServerHost;
	private static final int fServerPort;

    // The host:port of the client
    private static final String fHost;
    private static final int fPort;

    //The Port of the Server that is accessed using the live connector
    private static final int fPortLive;

    //Minimum and Maximum Allowable Ports
    private static final int fPortMin;
    private static final int fPortMax;

    //Should a warning Popup appear when network request fails?
    private static boolean sShowPopupOnError = true;

    //Has the network connection timed out and popup shown since
    //starting or the last server state change?
    private static boolean sWarningGiven = false;

    // Is the warning popup currently visible?
    private static boolean sWarningVisible = false;

    // The Quadra Aptserver UID registry.
    private static HashMap<String, AptServlet> sRegistry = null;

	static {
        fServerHost = System.getProperty("aptserver.server.host");
        // parseInt throws NumberFormatException when a property is missing or not numeric. That
        // fails class initialization, and every later use of ConnectionManager then throws
        // NoClassDefFoundError.
        fServerPort = Integer.parseInt(System.getProperty("aptserver.server.port"));

        fHost = System.getProperty("aptserver.host");
        fPort = Integer.parseInt(System.getProperty("aptserver.port"));
        fPortLive = Integer.parseInt(System.getProperty("aptserver.server.port.live"));

        fPortMin = Integer.parseInt(System.getProperty("aptserver.server.port.min"));
        fPortMax = Integer.parseInt(System.getProperty("aptserver.server.port.max"));
	}

	// Access to this class is only allowed as static.
	private ConnectionManager() {
	}



	/**
	 * Access the APT host name.
	 */
	static String getHost() {
        return fHost;
	}

	/**
	 * Access the APT port.
	 */
	static int getPort() {
        return fPort;
	}

	/**
	 * Access the APT live port.
	 */
	static int getPortLive() {
        return fPortLive;
	}

	/**
	 * Access the APT minimum allowable port.
	 */
	static int getPortMin() {
        return fPortMin;
	}

	/**
	 * Access the APT maximum allowable port.
	 */
	static int getPortMax() {
        return fPortMax;
	}

	/**
	 * Access the APT server host name.
	 */
	static String getServerHost() {
        return fServerHost;
	}

	/**
	 * Access the APT server port.
	 */
	static int getServerPort() {
        return fServerPort;
	}

	/**
	 * Set the server on-line state.
	 */
	protected static void setOnLine(final boolean iOnLine) {
		// Only a real change updates the state and logs. Repeated reports of the same state are
		// no-ops, so repeated online reports do not reset sWarningGiven.
		if (sOnLine.getWithoutDependencies() != iOnLine) {

            sOnLine.set(iOnLine);

            // Reset warning popup if we have achieved connection
            if (iOnLine) {
                // Coming back online re-arms the popup so the next failure warns again; going
                // offline leaves the flag as it is.
                sWarningGiven = false;
            }

            logger.log(Level.INFO, (iOnLine ? "Now Online" : "Now Offline"));
		}
	}

	/**
	 * Determine if the server is on-line.
	 *
	 * @return True if currently on-line.
	 */
	public static boolean isOnLine() {
		return sOnLine.get();
	}

	/**
	 * Sets display popup feature on/off.
	 * Off is useful when development.
	 */
	public static void showPopupOnError(boolean iShowPopupOnError){
        sShowPopupOnError = iShowPopupOnError;
	}

	/**
	 * Returns whether or not the network communication failure warning popup has been displayed.
	 */
	public static boolean wasWarningGiven(){
        return sWarningGiven;
	}

	/**
	 * Access the Quadra Aptserver UID registry.
	 *
	 * @return The registry.
	 */
	public static HashMap<String, AptServlet> getRegistry() {
		// Built lazily and rebuilt after connectionFailure drops it. A fresh registry also re-arms
		// the warning popup.
		if (sRegistry == null) {

			// Create a new registry.
            Logger.getLogger(ConnectionManager.class.getName()).log(Level.INFO, "Connection Manager: [Host: {0}] [Port: {1}]", new Object[]{fServerHost, fServerPort});
            sRegistry = new HashMap<String, AptServlet>();
            sWarningGiven = false;
        }

        return sRegistry;
	}

	/**
	 * Access an On-Line Quadra Aptserver.
	 *
	 * @param iServerName The name of the server, from configuration.
	 * @param iWarnOnFailure Whether to warn on http connection failure
	 * @return The Quadra Aptserver, or null if off-line.
	 */
	protected static AptServlet getServer(String iServerName, boolean iWarnOnFailure) {
        // getRegistry never returns null, so null here only means the name is not registered.
        HashMap<String, AptServlet> lRegistry = getRegistry();
        if (lRegistry != null) {
			return lRegistry.get(iServerName);
		} else {
			return null;
		}
	}

	/**
	 * Get the server name associated with a static server known to this class.
	 *
	 * @param iServer The static server to find.
	 * @return The server name.
	 */
	protected static String getServerName(Server iServer) {
        HashMap<String, AptServlet> lRegistry = getRegistry();
        if (lRegistry != null) {
            // Matches servers with equals. If several names map to equal servers, HashMap
            // iteration order decides which name is returned, and that order is unspecified.
            final Optional<String> lServerName = lRegistry.entrySet().stream()
                    .filter(entry -> Objects.equals(entry.getValue(), iServer))
                    .map(Map.Entry::getKey)
                    .findFirst();
            if (lServerName.isPresent()) {
                return lServerName.get();
            }
        }

        return null;
	}

	/**
	 * Handler for communications failure between a Client and a Server.
	 *
	 * @param iClient The failing Client.
	 */
	public static void connectionFailure(AptClient iClient) {
		Logger.getLogger(ConnectionManager.class.getName()).log(Level.INFO, "Connection Failure: {0}", iClient.getName());
        connectionFailure(iClient.getName(), iClient.getWarnsOnFailure());
	}

	/**
	 * Handler for communications failure between a Client and a Server.
	 *
	 * @param iFailingServerName The name of the failing server.
	 * @param iWarnOnFailure Whether to warn user on failure
	 */
	private static void connectionFailure(String iFailingServerName, boolean iWarnOnFailure) {

        // Drop the registry.
		sRegistry = null;

        // Set offline mode and show user a info window popup.
        setOnLine(false);
        // The registry is dropped and the state set offline before any warning, so the next
        // getRegistry call starts a new registry whether or not a popup is shown.
        if (iWarnOnFailure) {
            showConnectionWarning(iFailingServerName);
        }
	}

	/**
	 * Show a failed server connection warning popup, advising the user what
	 * to do about it.
	 *
	 * @param iServer The failing server.
	 */
	synchronized private static void showConnectionWarning(final String iServer) {

        // Display the warning, unless one has already been displayed.
        if (sShowPopupOnError && !sWarningGiven) {

            // Only give a new warning after the next server state change.
            sWarningGiven = true;

            // Don't give another warning if one is already visible.
            if (!sWarningVisible) {
                // The dialog runs on the Swing event thread. sWarningGiven is already set before
                // it opens, so failures arriving in the meantime do not queue another dialog.
                SwingUtilities.invokeLater(() -> {
                    try {
                        sWarningVisible = true;
                        TinaOptionPane.showMessageDialog(null, OFFLINE_TEXT);

                        // Also log warning on server communication failure
                        Logger.getLogger(ConnectionManager.class.getName()).severe(OFFLINE_TEXT);
                    } finally {
                        // Cleared in finally so the flag does not stay set if showing or logging
                        // throws.
                        sWarningVisible = false;
                    }
                });
            }
        }
	}

}
