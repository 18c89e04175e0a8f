/*
 * Gathers the clients the APT application uses to reach its back-end services behind static
 * accessors, and picks and caches the server connection they share. Fixed clients, one for each
 * mission, phase and test-or-operational mode, are built once in static initializers. Address,
 * opportunity, parallel-slot and status clients are made on demand and cached per Properties key.
 * Each accessor sets the caller's warn-on-failure flag on the shared instance before returning it,
 * and a lazily built registry maps every client to a server name for error reports. The remote
 * server is chosen from version and test markers in ConnectionManager's registry names and cached
 * until connectionFailure clears it, while a daemon timer started by monitorConnection pings the
 * server and marks the connection online or failed.
 */
package edu.belsavel.apt;

import edu.belsavel.apt.horizons.HorizonsClient;
import edu.belsavel.apt.hst.AddressClient;
import edu.belsavel.apt.hst.OpportunityClient;
import edu.belsavel.apt.hst.StatusClient;
import edu.belsavel.apt.jwst.PureParallelSlotClient;
import edu.belsavel.utilities.SystemProperties;
import edu.belsavel.utilities.view.TinaOptionPane;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * APT Server aggregator class
 *
 */
public class APTServers {

    /**
     * Delegate behind both static jwstStatus methods; replacing it through setInstance sends those
     * calls to the new object. The default implementation reads and fills the shared
     * jwstStatusClientMap declared below.
     */
    public static DefaultAptServersImpl INSTANCE = new DefaultAptServersImpl();
    
    /**
     * Swaps the delegate that jwstStatus uses; if null is passed, later jwstStatus calls throw
     * NullPointerException.
     */
    public static void setInstance(DefaultAptServersImpl iImplementation) {
        INSTANCE = iImplementation;
    }

    // Mission identifiers
    public static final String HST = "HST";
    public static final String JWST = "JWST";
    
    // Phase identifiers
    public static final String PHASEI = "Phase I";
    /**
     * These display strings are what the deprecated String overloads accept: Phase.get maps
     * exactly "Phase I" to PHASEI and every other value to PHASEII, while Mission.valueOf needs
     * exactly "HST" or "JWST".
     */
    public static final String PHASEII = "Phase II";
            
    public static final String MOSS_ERROR_TEXT =
    "<html><b>MOSS was unable to process the moving target</b>.<br><br>"
    + "The actual MOSS error can be retrieved from the most recent file<br>"
    + "in a subdirectory of your home directory called \".APTLogs\".<br>"
    + "Please mail this to your Program Coordinator for assistance.<br>";
    
    static {
        // Static initializers run in textual order, so both property files are loaded into the
        // system properties before the client fields below are constructed. Any system property
        // read while those clients are built is therefore already set.
        SystemProperties.loadSystemProperties("/System.properties");
        SystemProperties.loadSystemProperties("/APTClient.properties");
    }    

    // An "AptClient" object manages the communications mechanism with an APT back-end service.

    // Singleton clients, one per APT back-end service and mode.
    public static final APTServerClient sAPTServerClient = new APTServerClient();
    /**
     * Fixed clients keyed by mission, phase and test flag: four ID clients, eight submission
     * clients and eight submission manager clients, so each combination has exactly one shared
     * instance.
     */
    private static final APTIDClient sHstIDClient;
    private static final APTIDClient sHstTestIDClient;
    private static final APTIDClient sJwstIDClient;
    private static final APTIDClient sJwstTestIDClient;
    private static final APTSubmissionClient sPhaseISubmissionClient;
    private static final APTSubmissionClient sPhaseITestSubmissionClient;
    private static final APTSubmissionClient sPhaseIISubmissionClient;
    private static final APTSubmissionClient sPhaseIITestSubmissionClient;
    private static final APTSubmissionClient sJwstPhaseISubmissionClient;
    private static final APTSubmissionClient sJwstPhaseITestSubmissionClient;
    private static final APTSubmissionClient sJwstPhaseIISubmissionClient;
    private static final APTSubmissionClient sJwstPhaseIITestSubmissionClient;
    private static final MOSSClient sMOSSClient;
    private static final MailClient sMailClient;
    private static final ProperClient sProperClient;
    private static final HorizonsClient sHorizonsClient;
    private static final APTSubmissionServerManagerClient sPhaseISubmissionManagementClient;
    private static final APTSubmissionServerManagerClient sPhaseITestSubmissionManagementClient;
    private static final APTSubmissionServerManagerClient sPhaseIISubmissionManagementClient;
    private static final APTSubmissionServerManagerClient sPhaseIITestSubmissionManagementClient;
    private static final APTSubmissionServerManagerClient sJwstPhaseISubmissionManagementClient;
    private static final APTSubmissionServerManagerClient sJwstPhaseITestSubmissionManagementClient;
    private static final APTSubmissionServerManagerClient sJwstPhaseIISubmissionManagementClient;
    private static final APTSubmissionServerManagerClient sJwstPhaseIITestSubmissionManagementClient;
    /**
     * Caches for the on-demand clients, keyed by the Properties handed to the server; a null key
     * stands for the default server, which HashMap permits. Properties compares by contents, so
     * two equal property sets share one client. Changing a Properties object after it has been
     * used as a key changes its hash, and the cached client can then no longer be found under it.
     */
    private static final Map<Properties, AddressClient> addressClientMap = new HashMap<>();
    private static final Map<Properties, OpportunityClient> opportunityClientMap = new HashMap<>();
    private static final Map<Properties, PureParallelSlotClient> parallelClientMap = new HashMap<>();
    private static final Map<Properties, StatusClient> hstStatusClientMap = new HashMap<>();
    private static final Map<Properties, edu.belsavel.apt.jwst.StatusClient> jwstStatusClientMap = new HashMap<>();

    // Caching for APT Server
    private static APTServerImpl sAPTServer = null;
    /**
     * Cached connection to the selected remote server; it stays null until getRemoteAPTServer
     * finds a server, and connectionFailure resets it so the next call selects again.
     */
    private static APTServer sAPTRemoteServer = null;

    // False in normal operation, true if a local server should be used instead of the remote server.
    private static boolean sUseLocalServer = false;

    static {
        // Each of these constructors runs once, after the property files above have been loaded.
        sHstIDClient = new APTIDClient(Mission.HST, false);
        sHstTestIDClient = new APTIDClient(Mission.HST, true);
        sJwstIDClient = new APTIDClient(Mission.JWST, false);
        sJwstTestIDClient = new APTIDClient(Mission.JWST, true);
        sPhaseISubmissionClient = new APTSubmissionClient(Mission.HST, Phase.PHASEI, false);
        sPhaseITestSubmissionClient = new APTSubmissionClient(Mission.HST, Phase.PHASEI, true);
        sPhaseIISubmissionClient = new APTSubmissionClient(Mission.HST, Phase.PHASEII, false);
        sPhaseIITestSubmissionClient = new APTSubmissionClient(Mission.HST, Phase.PHASEII, true);
        sJwstPhaseISubmissionClient = new APTSubmissionClient(Mission.JWST, Phase.PHASEI, false);
        sJwstPhaseITestSubmissionClient = new APTSubmissionClient(Mission.JWST, Phase.PHASEI, true);
        sJwstPhaseIISubmissionClient = new APTSubmissionClient(Mission.JWST, Phase.PHASEII, false);
        sJwstPhaseIITestSubmissionClient = new APTSubmissionClient(Mission.JWST, Phase.PHASEII, true);
        sMOSSClient = new MOSSClient();
        sMailClient = new MailClient();
        sProperClient = new ProperClient();
        sHorizonsClient = new HorizonsClient();
        sPhaseISubmissionManagementClient = new APTSubmissionServerManagerClient(Mission.HST, Phase.PHASEI, false);
        sPhaseITestSubmissionManagementClient = new APTSubmissionServerManagerClient(Mission.HST, Phase.PHASEI, true);
        sPhaseIISubmissionManagementClient = new APTSubmissionServerManagerClient(Mission.HST, Phase.PHASEII, false);
        sPhaseIITestSubmissionManagementClient = new APTSubmissionServerManagerClient(Mission.HST, Phase.PHASEII, true);
        sJwstPhaseISubmissionManagementClient = new APTSubmissionServerManagerClient(Mission.JWST, Phase.PHASEI, false);
        sJwstPhaseITestSubmissionManagementClient = new APTSubmissionServerManagerClient(Mission.JWST, Phase.PHASEI, true);
        sJwstPhaseIISubmissionManagementClient = new APTSubmissionServerManagerClient(Mission.JWST, Phase.PHASEII, false);
        sJwstPhaseIITestSubmissionManagementClient = new APTSubmissionServerManagerClient(Mission.JWST, Phase.PHASEII, true);

    }

    // Strings used to index the clients when we need to make error reports.
    public static final String aptServerName = "aptServer";
    public static final String hstIDServerName = "hstIDServer";
    public static final String hstTestIDServerName = "hstTestIDServer";
    public static final String jwstIDServerName = "jwstIDServer";
    public static final String jwstTestIDServerName = "jwstTestIDServer";
    public static final String hstPhaseISubmissionServerName = "hstPhaseISubmissionServer";
    public static final String hstPhaseIISubmissionServerName = "hstPhaseIISubmissionServer";
    public static final String hstPhaseITestSubmissionServerName = "hstPhaseITestSubmissionServer";
    public static final String hstPhaseIITestSubmissionServerName = "hstPhaseIITestSubmissionServer";
    public static final String jwstPhaseISubmissionServerName = "jwstPhaseISubmissionServer";
    public static final String jwstPhaseIISubmissionServerName = "jwstPhaseIISubmissionServer";
    public static final String jwstPhaseITestSubmissionServerName = "jwstPhaseITestSubmissionServer";
    public static final String jwstPhaseIITestSubmissionServerName = "jwstPhaseIITestSubmissionServer";
    public static final String mossServerName = "mossServer";
    /**
     * The address, opportunity, parallel-slot and status names are added to the registry only when
     * the matching on-demand client is first created.
     */
    public static final String addressServerName = "addressServer";
    public static final String properServerName = "properServer";
    public static final String horizonsServerName = "horizonsServer";
    public static final String opportunityServerName = "opportunityServer";
    public static final String parallelSlotServerName = "parallelSlotServer";
    public static final String hstStatusServerName = "hstStatusServer";
    public static final String jwstStatusServerName = "jwstStatusServer";
    public static final String mailServerName = "mailServer";


    /**
     * Built on first use by getClientRegistry; the new*Client factories add entries to it later.
     */
    private static HashMap<AptClient, String> clientRegistry = null;

    /**
     * Returns the registry of all APT server clients currently in use, mapped to their server names.
     */
    public static HashMap<AptClient, String> getClientRegistry() {
        // First call only: fills the map with every fixed client and logs which server is in use.
        // Later calls return the same map, including any on-demand clients added since.
        if (clientRegistry == null) {
            clientRegistry = new HashMap<>();
            clientRegistry.put(sAPTServerClient, aptServerName);
            clientRegistry.put(sHstIDClient, hstIDServerName);
            clientRegistry.put(sHstTestIDClient, hstTestIDServerName);
            clientRegistry.put(sJwstIDClient, jwstIDServerName);
            clientRegistry.put(sJwstTestIDClient, jwstTestIDServerName);
            clientRegistry.put(sPhaseISubmissionClient, hstPhaseISubmissionServerName);
            clientRegistry.put(sPhaseIISubmissionClient, hstPhaseIISubmissionServerName);
            clientRegistry.put(sPhaseITestSubmissionClient, hstPhaseITestSubmissionServerName);
            clientRegistry.put(sPhaseIITestSubmissionClient, hstPhaseIITestSubmissionServerName);
            clientRegistry.put(sJwstPhaseISubmissionClient, jwstPhaseISubmissionServerName);
            clientRegistry.put(sJwstPhaseIISubmissionClient, jwstPhaseIISubmissionServerName);
            clientRegistry.put(sJwstPhaseITestSubmissionClient, jwstPhaseITestSubmissionServerName);
            clientRegistry.put(sJwstPhaseIITestSubmissionClient, jwstPhaseIITestSubmissionServerName);
            clientRegistry.put(sMOSSClient, mossServerName);
            clientRegistry.put(sProperClient, properServerName);
            clientRegistry.put(sHorizonsClient, horizonsServerName);
            clientRegistry.put(sMailClient, mailServerName);

            // Each submission manager client gets the same name as the submission client for its
            // mission, phase and mode. The map is keyed by client, so both entries stay and
            // several clients can report under one name.
            clientRegistry.put(sPhaseISubmissionManagementClient, hstPhaseISubmissionServerName);
            clientRegistry.put(sPhaseIISubmissionManagementClient, hstPhaseIISubmissionServerName);
            clientRegistry.put(sPhaseITestSubmissionManagementClient, hstPhaseITestSubmissionServerName);
            clientRegistry.put(sPhaseIITestSubmissionManagementClient, hstPhaseIITestSubmissionServerName);
            clientRegistry.put(sJwstPhaseISubmissionManagementClient, jwstPhaseISubmissionServerName);
            clientRegistry.put(sJwstPhaseIISubmissionManagementClient, jwstPhaseIISubmissionServerName);
            clientRegistry.put(sJwstPhaseITestSubmissionManagementClient, jwstPhaseITestSubmissionServerName);
            clientRegistry.put(sJwstPhaseIITestSubmissionManagementClient, jwstPhaseIITestSubmissionServerName);

            // Logged once, when the registry is built. For the local server the client-side
            // version() is reported; otherwise the version comes from sAPTServerClient, with host
            // and port from ConnectionManager.
            if (getLocalServer()) {
                Logger.getLogger(APTServers.class.getName()).log(Level.INFO, "Using local APTServer: [Version:{0}]", version());
            } else {
                Logger.getLogger(APTServers.class.getName()).log(Level.INFO, "Using APTServer: [Version:{0}] [Host: {1}] [Port: {2}]", new Object[]{sAPTServerClient.version(), ConnectionManager.getHost(), ConnectionManager.getPort()});
            }

        }
        return clientRegistry;
    }

    /**
     * Returns the APT server's version number.
     *
     * @return int, the server's current version number.
     */
    public static int version() {
        // Integer.getInteger returns the default 0 when "aptserver.version" is absent or not a
        // valid integer.
        return Integer.getInteger("aptserver.version", 0);
    }

    /**
     * Returns a note describing the current deployment of APT
     *
     * @return String, a note describing the current deployment
     */
    public static String getDeploymentNote() {
        // Empty string when "aptserver.note" is not set.
        return System.getProperty("aptserver.note", "");
    }

    // Returns the given system property.
    public static String getProperty(final String iProperty) {
        return System.getProperty(iProperty);
    }


    /**
     * Falls back to 30 when "apt.query.timeout" is absent or not an integer.
     */
    public static int queryTimeout() {
        return Integer.getInteger("apt.query.timeout", 30);
    }

    /**
     * Returns the most suitable server to use or null if no server is
     * available. An operational server with a version at least the client's
     * (the highest such) is preferred, then a test server with exactly the
     * client's version, then the newest older operational server.
     *
     * @return the registry name of the selected server, or null
     */
    private static String selectServer() {
        String lOpServer = null;
        String lTestServer = null;
        String lOldServer = null;
        // Operational and test thresholds start at the client version. The operational threshold
        // rises as higher versions are found, so after the loop lOpServer holds the highest
        // qualifying version whatever order the keys come in.
        int lOpServerVer = version();
        int lTestServerVer = version();
        int lOldServerVer = 0;

        for (String lServerName : ConnectionManager.getRegistry().keySet()) {
            // Only registry names beginning with "APT Server" are candidates. A name is split on
            // ':' into name, version and an optional mode field.
            if (lServerName.startsWith("APT Server")) {
                boolean lTest = false;
                String[] lNameVerTest = lServerName.split(":");
                // A name with no ':' is skipped. A version field that is not a plain integer makes
                // Integer.parseInt throw NumberFormatException, which ends the selection.
                if (lNameVerTest.length > 1) {
                    int lVersion = Integer.parseInt(lNameVerTest[1]);
                    if (lNameVerTest.length > 2) {
                        // Only a third field exactly equal to "Test" marks a test server; any
                        // other third field is treated as operational.
                        lTest = "Test".equals(lNameVerTest[2]);
                    }

                    // Example with client version 5 and names "APT Server:6", "APT Server:5:Test"
                    // and "APT Server:4": 6 >= 5 becomes the operational choice, the test server
                    // matches 5 exactly, and 4 falls to the older branch. A test server whose
                    // version differs from the client's matches no branch and is ignored. An
                    // operational server below the current operational threshold is treated as an
                    // older candidate.
                    if (lTest && lVersion == lTestServerVer) {
                        lTestServer = lServerName;
                        lTestServerVer = lVersion;
                    } else if (!lTest && lVersion >= lOpServerVer) {
                        lOpServer = lServerName;
                        lOpServerVer = lVersion;
                    } else if (!lTest && lVersion > lOldServerVer) {
                        lOldServer = lServerName;
                        lOldServerVer = lVersion;
                    }
                }
            }
        }
        // Preference order: the newest operational server at or above the client version, then a
        // test server at exactly the client version, then the newest older operational server;
        // null if none qualified.
        if (lOpServer != null) {
            return lOpServer;
        } else if (lTestServer != null) {
            return lTestServer;
        } else {
            return lOldServer;
        }
    }

    /**
     * Convenience function to enable or disable the clients from APT.
     *
     * @param iEnabled
     */
    public static final void setEnabled(boolean iEnabled) {
        // Applies to every AptClient through the static flag on AptClient, not to individual
        // clients.
        AptClient.setEnabled(iEnabled);
    }

    /**
     * Sets whether the local server should be used.
     *
     * @param iLocalServer
     */
    public static final void setLocalServer(boolean iLocalServer) {
        // The cached embedded server is cleared only when the setting actually changes, so
        // repeated calls with the same value keep it.
        if (sUseLocalServer != iLocalServer) {
            sUseLocalServer = iLocalServer;
            sAPTServer = null; // ensure that local service is recreated.
        }
    }

    /**
     * Returns whether the local server is used.
     *
     */
    public static boolean getLocalServer() {
        return sUseLocalServer;
    }

    /**
     * Returns a connection to the master APT backend services server.
     *
     */
    public static synchronized APTServer getRemoteAPTServer() {
        // When selectServer finds nothing, the cache stays null and null is returned, so the next
        // call tries selection again.
        if (sAPTRemoteServer == null) {
            String lSelectedServer = selectServer();
            Logger.getLogger(APTServers.class.getName()).log(Level.INFO, "Select server: {0}", lSelectedServer);
            if (lSelectedServer != null) {
                // The registry entry is cast to APTServer; an object of any other type here throws
                // ClassCastException.
                sAPTRemoteServer = (APTServer) ConnectionManager.getServer(lSelectedServer, true);
            }
        }
        return sAPTRemoteServer;
    }

    // Returns the local, embedded server, creating it on first use.
    public static synchronized APTServerImpl getAPTServer() {
        if (sAPTServer == null) {
            // Built lazily, and again after setLocalServer, setAPTServer(null) or
            // connectionFailure has cleared the cache.
            sAPTServer = new APTServerImpl(true);
            Logger.getLogger(APTServers.class.getName()).log(Level.INFO, "Using embedded server");
        }
        return sAPTServer;
    }

    /**
     * Sets the server.
     *
     * @param iAPTServer
     */
    public static synchronized void setAPTServer(APTServerImpl iAPTServer) {
        // Replaces the cached embedded server; passing null makes the next getAPTServer build a
        // fresh one.
        sAPTServer = iAPTServer;
    }

    /**
     * One of our clients failed to get a response, so we should reset the connection cache.
     * @param iClient
     */
    public static void connectionFailure(AptClient iClient) {
        // Uses the class monitor, the same lock as the synchronized static getters, so a getter
        // never returns a server that is half cleared. Both caches are dropped, and the next
        // getRemoteAPTServer reruns server selection.
        synchronized (APTServers.class) {
            sAPTServer = null;
            sAPTRemoteServer = null;
        }
        // The ConnectionManager is told about the failure after the lock has been released.
        ConnectionManager.connectionFailure(iClient);
    }

    /**
     * Shows the MOSS error dialog.
     */
    public static void mossFailure() {
        // Returns at once; the dialog itself is shown later on the Swing event thread.
        showMOSSError();
    }

    /**
     * Returns a specific, specialized APTServer client.
     *
     * These methods return singleton objects.
     *
     */
    @Deprecated
    public static APTIDClient id(String iObservatory, boolean iTest, boolean iWarnsOnFailure) {
        // Mission.valueOf throws IllegalArgumentException for any string other than "HST" or
        // "JWST", and NullPointerException for null.
        return id(Mission.valueOf(iObservatory), iTest, iWarnsOnFailure);
    }

    /**
     * JWST goes to the JWST clients; any other mission, HST included, goes to the HST clients.
     */
    public static APTIDClient id(Mission iObservatory, boolean iTest, boolean iWarnsOnFailure) {
        if (iObservatory == Mission.JWST) {
            return iTest ? jwstTestId(iWarnsOnFailure) : jwstId(iWarnsOnFailure);
        }
        return iTest ? testId(iWarnsOnFailure) : id(iWarnsOnFailure);
    }

    private static APTIDClient id(boolean iWarnsOnFailure) {
        // The flag is set on the single shared instance, so it also changes the behaviour seen by
        // every earlier caller that holds this client; the last caller's value wins.
        sHstIDClient.setWarnsOnFailure(iWarnsOnFailure);
        return sHstIDClient;
    }

    private static APTIDClient testId(boolean iWarnsOnFailure) {
        sHstTestIDClient.setWarnsOnFailure(iWarnsOnFailure);
        return sHstTestIDClient;
    }

    private static APTIDClient jwstId(boolean iWarnsOnFailure) {
        sJwstIDClient.setWarnsOnFailure(iWarnsOnFailure);
        return sJwstIDClient;
    }

    private static APTIDClient jwstTestId(boolean iWarnsOnFailure) {
        sJwstTestIDClient.setWarnsOnFailure(iWarnsOnFailure);
        return sJwstTestIDClient;
    }

    @Deprecated
    public static APTSubmissionClient submission(String iObservatory, String iPhase, boolean iTest, boolean iWarnsOnFailure) {
        // Phase.get never fails: any string other than "Phase I", including null, selects Phase
        // II.
        return submission(Mission.valueOf(iObservatory), Phase.get(iPhase), iTest, iWarnsOnFailure);
    }

    /**
     * Selects one of the eight fixed submission clients. Any phase other than PHASEI, including
     * null, takes the Phase II branch.
     */
    public static APTSubmissionClient submission(Mission iObservatory, Phase iPhase, boolean iTest, boolean iWarnsOnFailure) {
        if (iObservatory == Mission.JWST) {
            if (iPhase == Phase.PHASEI){
                return iTest ? jwstPhaseITestSubmission(iWarnsOnFailure) : jwstPhaseISubmission(iWarnsOnFailure);
            }
            return iTest ? jwstPhaseIITestSubmission(iWarnsOnFailure) : jwstPhaseIISubmission(iWarnsOnFailure);
        }
        if (iPhase == Phase.PHASEI){
            return iTest ? phaseITestSubmission(iWarnsOnFailure) : phaseISubmission(iWarnsOnFailure);
        }
        return iTest ? phaseIITestSubmission(iWarnsOnFailure) : phaseIISubmission(iWarnsOnFailure);
    }

    private static APTSubmissionClient phaseISubmission(boolean iWarnsOnFailure) {
        sPhaseISubmissionClient.setWarnsOnFailure(iWarnsOnFailure);
        return sPhaseISubmissionClient;
    }

    private static APTSubmissionClient phaseIISubmission(boolean iWarnsOnFailure) {
        sPhaseIISubmissionClient.setWarnsOnFailure(iWarnsOnFailure);
        return sPhaseIISubmissionClient;
    }


    private static APTSubmissionClient phaseITestSubmission(boolean iWarnsOnFailure) {
        sPhaseITestSubmissionClient.setWarnsOnFailure(iWarnsOnFailure);
        return sPhaseITestSubmissionClient;
    }

    private static APTSubmissionClient phaseIITestSubmission(boolean iWarnsOnFailure) {
        sPhaseIITestSubmissionClient.setWarnsOnFailure(iWarnsOnFailure);
        return sPhaseIITestSubmissionClient;
    }

    private static APTSubmissionClient jwstPhaseISubmission(boolean iWarnsOnFailure) {
        sJwstPhaseISubmissionClient.setWarnsOnFailure(iWarnsOnFailure);
        return sJwstPhaseISubmissionClient;
    }

    private static APTSubmissionClient jwstPhaseITestSubmission(boolean iWarnsOnFailure) {
        sJwstPhaseITestSubmissionClient.setWarnsOnFailure(iWarnsOnFailure);
        return sJwstPhaseITestSubmissionClient;
    }

    private static APTSubmissionClient jwstPhaseIISubmission(boolean iWarnsOnFailure) {
        sJwstPhaseIISubmissionClient.setWarnsOnFailure(iWarnsOnFailure);
        return sJwstPhaseIISubmissionClient;
    }

    private static APTSubmissionClient jwstPhaseIITestSubmission(boolean iWarnsOnFailure) {
        sJwstPhaseIITestSubmissionClient.setWarnsOnFailure(iWarnsOnFailure);
        return sJwstPhaseIITestSubmissionClient;
    }

    /**
     * These single-service accessors follow the same pattern: set the shared flag on one fixed
     * client and return it.
     */
    public static MOSSClient moss(boolean iWarnsOnFailure) {
        sMOSSClient.setWarnsOnFailure(iWarnsOnFailure);
        return sMOSSClient;
    }

    public static MailClient mail(boolean iWarnsOnFailure) {
        sMailClient.setWarnsOnFailure(iWarnsOnFailure);
        return sMailClient;
    }

    public static ProperClient proper(boolean iWarnsOnFailure) {
        sProperClient.setWarnsOnFailure(iWarnsOnFailure);
        return sProperClient;
    }

    public static HorizonsClient horizons(boolean iWarnsOnFailure) {
        sHorizonsClient.setWarnsOnFailure(iWarnsOnFailure);
        return sHorizonsClient;
    }

    /**
     * Returns an address client with no properties. In cases where a non-default server is needed, use the
     * APTServers.address(Properties, boolean) method.
     *
     * @param iWarnsOnFailure
     * @return the AddressClient with no properties
     */
    public static AddressClient address(boolean iWarnsOnFailure) {
        // A null key selects the default-server client in the cache.
        return APTServers.address(null, iWarnsOnFailure);
    }

    /**
     * @param iProperties A set of properties to be passed to the server. This object should implement
     * hashCode(). If this is null, the default server will be used.
     * @param iWarnsOnFailure
     * @return an AddressClient that matches the set of properties in the map
     */
    public static AddressClient address(Properties iProperties, boolean iWarnsOnFailure) {
        // The first call for a given property set creates and registers a client; later calls with
        // equal properties return that same client. The warn flag is then updated on it, as with
        // the fixed clients.
        AddressClient lAddressClient = addressClientMap.computeIfAbsent(iProperties, APTServers::newAddressClient);
        lAddressClient.setWarnsOnFailure(iWarnsOnFailure);
        return lAddressClient;
    }

    private static AddressClient newAddressClient(final Properties iProperties) {
        AddressClient lAddressClient = new AddressClient(iProperties);
        // Calling getClientRegistry here builds the registry first if it does not exist yet, so a
        // new client is never registered into a null map.
        APTServers.getClientRegistry().put(lAddressClient, addressServerName);
        return lAddressClient;
    }

    /**
     * Returns an HST OpportunityClient. In cases where a non-default server is needed, use the
     * APTServers.opportunity(Properties, boolean) method.
     *
     */
    public static OpportunityClient opportunity(boolean iWarnsOnFailure) {
        return APTServers.opportunity(null, iWarnsOnFailure);
    }

    /**
     * @param iProperties A set of properties to be passed to the server. This object should implement
     * hashCode(). If this is null, the default server will be used.
     * @param iWarnsOnFailure
     * @return an OpportunityClient
     */
    public static OpportunityClient opportunity(Properties iProperties, boolean iWarnsOnFailure) {
        // Same caching and flag rules as address(Properties, boolean), but using the opportunity
        // cache.
        OpportunityClient lOpportunityClient = opportunityClientMap.computeIfAbsent(iProperties, APTServers::newOpportunityClient);
        lOpportunityClient.setWarnsOnFailure(iWarnsOnFailure);
        return lOpportunityClient;
    }

    private static OpportunityClient newOpportunityClient(Properties iProperties) {
        OpportunityClient lOpportunityClient = new OpportunityClient(iProperties);
        APTServers.getClientRegistry().put(lOpportunityClient, opportunityServerName);
        return lOpportunityClient;
    }

    /**
     * Returns a PureParallelSlotClient with no properties. In cases where a non-default server is needed, use the
     * APTServers.jwstParallel(Properties, boolean) method.
     *
     */
    public static PureParallelSlotClient jwstParallel(boolean iWarnsOnFailure) {
        return APTServers.jwstParallel(null, iWarnsOnFailure);
    }

    /**
     * @param iProperties A set of properties to be passed to the server. This object should implement
     * hashCode(). If this is null, the default server will be used.
     * @param iWarnsOnFailure
     * @return an PureParallelSlotClient that matches the set of properties in the map
     */
    public static PureParallelSlotClient jwstParallel(Properties iProperties, boolean iWarnsOnFailure) {
        // Same caching and flag rules as address(Properties, boolean), but using the parallel-slot
        // cache.
        PureParallelSlotClient lPureParallelSlotClient = parallelClientMap.computeIfAbsent(iProperties, APTServers::newPureParallelSlotClient);
        lPureParallelSlotClient.setWarnsOnFailure(iWarnsOnFailure);
        return lPureParallelSlotClient;
    }

    private static PureParallelSlotClient newPureParallelSlotClient(Properties iProperties) {
        PureParallelSlotClient lPureParallelSlotClient = new PureParallelSlotClient(iProperties);
        APTServers.getClientRegistry().put(lPureParallelSlotClient, parallelSlotServerName);
        return lPureParallelSlotClient;
    }

    /**
     * Returns a StatusClient for HST with no properties. In cases where a non-default server is needed, use the
     * APTServers.hstStatus(Properties, boolean) method.
     *
     */
    public static StatusClient hstStatus(boolean iWarnsOnFailure) {
        return APTServers.hstStatus(null, iWarnsOnFailure);
    }

    /**
     * @param iProperties A set of properties to be passed to the server. This object should implement
     * hashCode(). If this is null, the default server will be used.
     * @param iWarnsOnFailure
     * @return an StatusClient that matches the set of properties in the map
     */
    public static StatusClient hstStatus(Properties iProperties, boolean iWarnsOnFailure) {
        // Same caching and flag rules as address(Properties, boolean), but using the HST status
        // cache.
        StatusClient lHstStatusClient = hstStatusClientMap.computeIfAbsent(iProperties, APTServers::newHstStatusClient);
        lHstStatusClient.setWarnsOnFailure(iWarnsOnFailure);
        return lHstStatusClient;
    }

    private static StatusClient newHstStatusClient(Properties iProperties) {
        StatusClient lStatusClient = new StatusClient(iProperties);
        APTServers.getClientRegistry().put(lStatusClient, hstStatusServerName);
        return lStatusClient;
    }

    public static edu.belsavel.apt.jwst.StatusClient jwstStatus(boolean iWarnsOnFailure) {
        // Routed through INSTANCE, unlike the other accessors, so the delegate installed with
        // setInstance decides which client is returned.
        return INSTANCE.jwstStatus(iWarnsOnFailure);
    }

    public static edu.belsavel.apt.jwst.StatusClient jwstStatus(Properties iProperties, boolean iWarnsOnFailure) {
        return INSTANCE.jwstStatus(iProperties, iWarnsOnFailure);
    }

    /**
     * Factory that DefaultAptServersImpl passes to computeIfAbsent; it registers each new JWST
     * status client under jwstStatusServerName.
     */
    private static edu.belsavel.apt.jwst.StatusClient newJwstStatusClient(Properties iProperties) {
        edu.belsavel.apt.jwst.StatusClient lStatusClient = new edu.belsavel.apt.jwst.StatusClient(iProperties);
        APTServers.getClientRegistry().put(lStatusClient, jwstStatusServerName);
        return lStatusClient;
    }

    @Deprecated
    public static APTSubmissionServerManagerClient submissionManager(String iObservatory, String iPhase, boolean iTest, boolean iWarnsOnFailure) {
        return submissionManager(Mission.valueOf(iObservatory), Phase.get(iPhase), iTest, iWarnsOnFailure);
    }

    /**
     * Same routing as submission(Mission, Phase, boolean, boolean), but returning one of the eight
     * submission manager clients.
     */
    public static APTSubmissionServerManagerClient submissionManager(Mission iObservatory, Phase iPhase, boolean iTest, boolean iWarnsOnFailure) {
        if (iObservatory == Mission.JWST) {
            if (iPhase == Phase.PHASEI){
                return iTest ? jwstPhaseITestSubmissionManager(iWarnsOnFailure) : jwstPhaseISubmissionManager(iWarnsOnFailure);
            }
            return iTest ? jwstPhaseIITestSubmissionManager(iWarnsOnFailure) : jwstPhaseIISubmissionManager(iWarnsOnFailure);
        }
        if (iPhase == Phase.PHASEI){
            return iTest ? phaseITestSubmissionManager(iWarnsOnFailure) : phaseISubmissionManager(iWarnsOnFailure);
        }
        return iTest ? phaseIITestSubmissionManager(iWarnsOnFailure) : phaseIISubmissionManager(iWarnsOnFailure);
    }


    private static APTSubmissionServerManagerClient phaseISubmissionManager(boolean iWarnsOnFailure) {
        sPhaseISubmissionManagementClient.setWarnsOnFailure(iWarnsOnFailure);
        return sPhaseISubmissionManagementClient;
    }


    private static APTSubmissionServerManagerClient phaseITestSubmissionManager(boolean iWarnsOnFailure) {
        sPhaseITestSubmissionManagementClient.setWarnsOnFailure(iWarnsOnFailure);
        return sPhaseITestSubmissionManagementClient;
    }

    private static APTSubmissionServerManagerClient phaseIISubmissionManager(boolean iWarnsOnFailure) {
        sPhaseIISubmissionManagementClient.setWarnsOnFailure(iWarnsOnFailure);
        return sPhaseIISubmissionManagementClient;
    }

    private static APTSubmissionServerManagerClient phaseIITestSubmissionManager(boolean iWarnsOnFailure) {
        sPhaseIITestSubmissionManagementClient.setWarnsOnFailure(iWarnsOnFailure);
        return sPhaseIITestSubmissionManagementClient;
    }

    private static APTSubmissionServerManagerClient jwstPhaseISubmissionManager(boolean iWarnsOnFailure) {
        sJwstPhaseISubmissionManagementClient.setWarnsOnFailure(iWarnsOnFailure);
        return sJwstPhaseISubmissionManagementClient;
    }

    private static APTSubmissionServerManagerClient jwstPhaseITestSubmissionManager(boolean iWarnsOnFailure) {
        sJwstPhaseITestSubmissionManagementClient.setWarnsOnFailure(iWarnsOnFailure);
        return sJwstPhaseITestSubmissionManagementClient;
    }

    private static APTSubmissionServerManagerClient jwstPhaseIISubmissionManager(boolean iWarnsOnFailure) {
        sJwstPhaseIISubmissionManagementClient.setWarnsOnFailure(iWarnsOnFailure);
        return sJwstPhaseIISubmissionManagementClient;
    }

    private static APTSubmissionServerManagerClient jwstPhaseIITestSubmissionManager(boolean iWarnsOnFailure) {
        sJwstPhaseIITestSubmissionManagementClient.setWarnsOnFailure(iWarnsOnFailure);
        return sJwstPhaseIITestSubmissionManagementClient;
    }

    /**
     * Specifies whether or not online mode should be used.
     */
    public static void setOnLine(boolean iOnLine) {
        // The ping task calls this when a ping succeeds; a failed ping goes through
        // connectionFailure instead.
        ConnectionManager.setOnLine(iOnLine);
    }

    /*===========================================================================================
    Keep the connection alive
    */

    private static final Timer sServerPingTimer = new Timer("APT Server Ping", true); // daemon = true

    /**
     * Runs on the timer thread every tick but pings the server only on every rate-th tick. The
     * result decides between marking the connection online and reporting a failure.
     */
    private static class APTServerPing extends TimerTask {

        /**
         * Both states use the same spacing of 15 ticks, which is one ping every 30 seconds at the
         * 2-second tick.
         */
        private static final int ONLINE_PING_RATE = 15;
        private static final int OFFLINE_PING_RATE = 15;
        private int counter = 0;
        private int rate = 1;

        @Override
        public void run() {
            // Example: rate starts at 1, so tick 1 pings at once, and rate then becomes 15. The
            // next pings fall on counters 15, 30, 45 and so on, about 28 seconds after the first
            // and every 30 seconds after that.
            if (++counter % rate == 0) {
                try {
                    if (sAPTServerClient.ping()) {
                        doOnline();
                    } else {
                        doOffline();
                    }
                } catch (Exception ex) {
                    // Catching the exception keeps the task alive. An exception escaping run would
                    // stop the timer thread and end all further pings.
                    doOffline();
                }
            }
        }

        private void doOnline() {
            rate = ONLINE_PING_RATE;
            APTServers.setOnLine(true);
        }

        private void doOffline() {
            rate = OFFLINE_PING_RATE;
            // Drops the cached servers and informs ConnectionManager, so the next server request
            // selects a server again.
            APTServers.connectionFailure(sAPTServerClient);
        }
    }

    /**
     * Connect to the server and periodically check the connection
     */
    public static void monitorConnection() {
        // The timer ticks every two seconds; the task pings on every rate-th tick.
        sServerPingTimer.schedule(new APTServerPing(), 0, 2000);
    }

    /**
     * invokeLater puts the dialog onto the Swing event thread, so it can be called from any
     * thread. The synchronized modifier covers only the scheduling, not the display.
     */
    private synchronized static void showMOSSError() {
        SwingUtilities.invokeLater(()-> {
                TinaOptionPane.showMessageDialog(null, MOSS_ERROR_TEXT);
        });
    }

    /** 
     * There are two supported missions, HST and JWST.
     */
    public enum Mission {HST, JWST};

    /** 
     * Supported modes are operational and test
     */
    public enum Mode {OPERATIONAL, TEST};

    /* 
     * Supported phases
     */
    public enum Phase {
        PHASEI, PHASEII;

        /**
         * Returns the Phase value given the deprecated Phase strings
         * Phase I and Phase II.
         *
         * @param iPhase
         * @return
         */
        public static Phase get(String iPhase) {
            // Only the exact string "Phase I" maps to PHASEI; any other value, including null,
            // returns PHASEII.
            return APTServers.PHASEI.equals(iPhase) ? PHASEI : PHASEII;
        }
    };

    /**
     * Default delegate for the jwstStatus accessors; its methods work on the static
     * jwstStatusClientMap, so every instance shares one cache.
     */
    public static class DefaultAptServersImpl {
    
        public edu.belsavel.apt.jwst.StatusClient jwstStatus(boolean iWarnsOnFailure){
            return jwstStatus(null, iWarnsOnFailure);
        }
        
        public edu.belsavel.apt.jwst.StatusClient jwstStatus(Properties iProperties, boolean iWarnsOnFailure) {
            // Equal property sets, or null for the default server, return the same cached client,
            // created and registered by newJwstStatusClient on first use. The caller's warn flag
            // is then set on it.
            edu.belsavel.apt.jwst.StatusClient lJwstStatusClient = jwstStatusClientMap.computeIfAbsent(iProperties, APTServers::newJwstStatusClient);
            lJwstStatusClient.setWarnsOnFailure(iWarnsOnFailure);
            return lJwstStatusClient;
        }
    
    }
    
}
