package edu.belsavel.apt;

import edu.belsavel.apt.horizons.HorizonsServerImpl;
import edu.belsavel.apt.hst.AddressServerImpl;
import edu.belsavel.apt.hst.HstIDServerImpl;
import edu.belsavel.apt.hst.HstSubmissionNotifier;
import edu.belsavel.apt.hst.HstSubmissionServerImpl;
import edu.belsavel.apt.hst.OpportunityServerImpl;
import edu.belsavel.apt.hst.StatusServerImpl;
import edu.belsavel.apt.jwst.JwstIDServerImpl;
import edu.belsavel.apt.jwst.JwstSubmissionNotifier;
import edu.belsavel.apt.jwst.JwstSubmissionServerImpl;
import edu.belsavel.apt.jwst.PureParallelSlotServerImpl;
import edu.belsavel.utilities.SystemProperties;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;

/**
 * Builds one sub-server of each kind and registers them by name. When localServer is true, the ID,
 * submission, MOSS and Horizons servers stay null; the address, proper, opportunity, parallel-slot
 * and status servers are always built.
 */
public class APTServerImpl extends AptServlet implements APTServer {

  /**
   * Shared by every instance, but only main configures and starts it.
   */
  private static final Tomcat fTomcat = new Tomcat();

  private static final Logger logger = Logger.getLogger(APTServer.class.getName());

  /**
   * Holds the per-version mode string ("Test" or "Operational"); isTest, setTest and getServerName
   * all read or write the same "Version <n> Mode" key.
   */
  private static final Preferences preferences = Preferences.userRoot().node("edu/belsavel/apt/server");

  /**
   * Caches one APTServerImpl per distinct Properties, created on first request by getAPTServer and
   * never evicted. Properties compares by content, so a Properties object changed after use as a
   * key will no longer find its entry.
   */
  private static final Map<Properties, APTServerImpl> APTSERVERS = new HashMap<>();

  /**
   * The FTP User Name
   */
  private static final String FTP_USER = "newprop";

  /**
   * True when this Server is running locally (i.e. on localhost). False when deployed for general use.
   */
  private final boolean localServer;

  /**
   * This and the other ID and submission server fields are null in local mode, and so are the
   * getters that return them.
   */
  private final APTIDServerImpl hstIDServer;

  private final APTIDServerImpl hstTestIDServer;

  private final APTIDServerImpl jwstIDServer;

  private final APTIDServerImpl jwstTestIDServer;

  private final APTSubmissionServerImpl hstPhaseISubmissionServer;

  private final APTSubmissionServerImpl hstPhaseIISubmissionServer;

  private final APTSubmissionServerImpl hstPhaseITestSubmissionServer;

  private final APTSubmissionServerImpl hstPhaseIITestSubmissionServer;

  private final APTSubmissionServerImpl jwstPhaseISubmissionServer;

  private final APTSubmissionServerImpl jwstPhaseIISubmissionServer;

  private final APTSubmissionServerImpl jwstPhaseITestSubmissionServer;

  private final APTSubmissionServerImpl jwstPhaseIITestSubmissionServer;

  private final MOSSServerImpl mossServer;

  private final AddressServerImpl addressServer;

  private final ProperServerImpl properServer;

  private final HorizonsServerImpl horizonsServer;

  private final OpportunityServerImpl opportunityServer;

  private final PureParallelSlotServerImpl parallelSlotServer;

  private final StatusServerImpl hstStatusServer;

  private final edu.belsavel.apt.jwst.StatusServerImpl jwstStatusServer;

  /**
   * Maps servlet name to servlet. In main each key becomes both the servlet name and the URL path
   * "/<key>", so renaming a key changes the path clients must call. In local mode several values
   * are null.
   */
  private HashMap<String, AptServlet> serverRegistry = new HashMap<>();

  /**
   * Construct an {@link APTServerImpl} with no server properties providing default instances of each {@link Server}.
   * Calls constructor {@link #APTServerImpl(Properties, boolean)} with a <code>null</code> Properties object and the
   * given localServer flag.
   */
  public APTServerImpl(boolean iLocalServer) {
    this(null, iLocalServer);
  }

  /**
   * Construct an {@link APTServerImpl} with a given set of server properties providing specific instances of each
   * {@link Server}.
   */
  public APTServerImpl(Properties iProps, boolean iLocalServer) {
    // Set first because every field initialization below reads it.
    localServer = iLocalServer;

    // Set up the ID Servers
    hstIDServer = localServer ? null : new HstIDServerImpl(APTServers.Mode.OPERATIONAL, iProps);
    hstTestIDServer = localServer ? null : new HstIDServerImpl(APTServers.Mode.TEST, iProps);
    jwstIDServer = localServer ? null : new JwstIDServerImpl(APTServers.Mode.OPERATIONAL, iProps);
    jwstTestIDServer = localServer ? null : new JwstIDServerImpl(APTServers.Mode.TEST, iProps);

    // Set up the Submission Servers.
    SubmissionNotifier lNotifier = new HstSubmissionNotifier(APTServers.getProperty("phase1.notification.email"), false);
    hstPhaseISubmissionServer = localServer ? null : new HstSubmissionServerImpl("submissions/hst/phase1", FTP_USER, lNotifier, iProps, 1, false);

    hstPhaseIISubmissionServer = localServer ? null : new HstSubmissionServerImpl("submissions/hst/phase2", FTP_USER, null, iProps, 2, false);

    // The test notifier reads the test e-mail property and passes true, matching the test flag
    // given to the server below.
    lNotifier = new HstSubmissionNotifier(APTServers.getProperty("phase1.test.notification.email"), true);
    hstPhaseITestSubmissionServer = localServer ? null : new HstSubmissionServerImpl("submissions/hst/phase1/test", FTP_USER, lNotifier, iProps, 1, true);

    hstPhaseIITestSubmissionServer = localServer ? null : new HstSubmissionServerImpl("submissions/hst/phase2/test", FTP_USER, null, iProps, 2, true);

    lNotifier = new JwstSubmissionNotifier(APTServers.getProperty("phase1.notification.email"), false);
    jwstPhaseISubmissionServer = localServer ? null : new JwstSubmissionServerImpl("submissions/jwst/phase1", FTP_USER, lNotifier, iProps, false);

    jwstPhaseIISubmissionServer = localServer ? null : new JwstSubmissionServerImpl("submissions/jwst/phase2", FTP_USER, null, iProps, false);

    lNotifier = new JwstSubmissionNotifier(APTServers.getProperty("phase1.test.notification.email"), true);
    jwstPhaseITestSubmissionServer = localServer ? null : new JwstSubmissionServerImpl("submissions/jwst/phase1/test", FTP_USER, lNotifier, iProps, true);

    jwstPhaseIITestSubmissionServer = localServer ? null : new JwstSubmissionServerImpl("submissions/jwst/phase2/test", FTP_USER, null, iProps, true);

    mossServer = localServer ? null : new MOSSServerImpl();

    horizonsServer = localServer ? null : new HorizonsServerImpl(iProps);

    // The servers from here on are built in local mode as well.
    addressServer = new AddressServerImpl(iProps);

    properServer = new ProperServerImpl(iProps);

    opportunityServer = new OpportunityServerImpl(iProps);

    parallelSlotServer = new PureParallelSlotServerImpl(iProps);

    hstStatusServer = new StatusServerImpl(iProps);

    jwstStatusServer = new edu.belsavel.apt.jwst.StatusServerImpl(iProps);

    serverRegistry.put("aptServer", this);

    serverRegistry.put("hstIDServer", hstIDServer);
    serverRegistry.put("hstTestIDServer", hstTestIDServer);
    serverRegistry.put("jwstIDServer", jwstIDServer);
    serverRegistry.put("jwstTestIDServer", jwstTestIDServer);
    serverRegistry.put("hstPhaseISubmissionServer", hstPhaseISubmissionServer);

    serverRegistry.put("hstPhaseIISubmissionServer", hstPhaseIISubmissionServer);

    serverRegistry.put("hstPhaseITestSubmissionServer", hstPhaseITestSubmissionServer);

    serverRegistry.put("hstPhaseIITestSubmissionServer", hstPhaseIITestSubmissionServer);

    serverRegistry.put("jwstPhaseISubmissionServer", jwstPhaseISubmissionServer);

    serverRegistry.put("jwstPhaseIISubmissionServer", jwstPhaseIISubmissionServer);

    serverRegistry.put("jwstPhaseITestSubmissionServer", jwstPhaseITestSubmissionServer);

    serverRegistry.put("jwstPhaseIITestSubmissionServer", jwstPhaseIITestSubmissionServer);

    serverRegistry.put("mossServer", mossServer);
    serverRegistry.put("addressServer", addressServer);
    serverRegistry.put("properServer", properServer);
    serverRegistry.put("horizonsServer", horizonsServer);
    serverRegistry.put("opportunityServer", opportunityServer);
    serverRegistry.put("parallelSlotServer", parallelSlotServer);
    serverRegistry.put("hstStatusServer", hstStatusServer);
    serverRegistry.put("jwstStatusServer", jwstStatusServer);
    // Every APTServerImpl registers the same MailServerImpl instance, whatever its Properties.
    serverRegistry.put("mailServer", getMailServer());
  }

  /**
   * Get the instance of {@link APTServerImpl} with the provided Properties. If the instance doesn't exist, create it.
   * If iProps is null, return this instance. Always use this method to get Server object within this class.
   */
  public synchronized APTServerImpl getAPTServer(Properties iProps) {
    // Null props will use default Servers.
    if (iProps == null) {
      // Null returns the receiver, even when the receiver was itself created for some other
      // Properties.
      return this;
    }

    // If this Server doesn't exist, create it and store it for later.
    if (!APTSERVERS.containsKey(iProps)) {
      // The new instance inherits the receiver's localServer flag and builds its own full set of
      // sub-servers. Its registry is never given to Tomcat by main.
      APTSERVERS.put(iProps, new APTServerImpl(iProps, localServer));
    }

    // Return the saved Server.
    return APTSERVERS.get(iProps);
  }

  /**
   * Gets the HashMap that is used to register Servers of the {@link APTServerImpl} for the given properties.
   */
  public HashMap<String, AptServlet> getServerRegistry(Properties iProps) {
    // Selects the per-Properties instance first; null gives this instance's registry.
    return getAPTServer(iProps).serverRegistry;
  }

  /**
   * Always returns <code>true</code>.
   */
  @Override
  public boolean ping() {
    return true;
  }

  /**
   * Returns the APT version number.
   */
  @Override
  public Integer version() {
    return APTServers.version();
  }

  /**
   * Returns information about the APT version/connection.
   */
  @Override
  public String[] versionInfo() {
    return new String[] { version().toString(), getDeploymentNote() };
  }

  /**
   * Stops the running server.
   */
  @Override
  public void stop() {
    // Deregister Server
    String serverName = getServerName();
    logger.info("Stop requested");
    // Only the mode-dependent name that setTest adds is removed. Servlets already added to Tomcat
    // in main stay mapped.
    serverRegistry.remove(serverName);

    // Start a timer so that this call can exit
    // The 60000 ms (60 s) delay lets this call return its response before GrimReaper calls
    // System.exit. new Timer() creates a non-daemon thread, so it keeps the JVM alive until the
    // task runs.
    new Timer().schedule(new GrimReaper(), 60000);
  }

  /**
   * Gets whether this {@link APTServerImpl} should be in test mode
   */
  @Override
  public boolean isTest() {
    // An unset preference defaults to "Test"; any stored value other than exactly "Test" counts as
    // operational.
    return "Test".equals(preferences.get("Version " + APTServers.version() + " Mode", "Test"));
  }

  /**
   * Sets whether this {@link APTServerImpl} should be in test mode
   */
  @Override
  public void setTest(boolean iTest) {
    // Must run before the preference changes, because getServerName depends on the mode. For
    // example, "APT Server:<n>:Test" is removed before "APT Server:<n>" is added.
    serverRegistry.remove(getServerName());
    preferences.put("Version " + APTServers.version() + " Mode", (iTest ? "Test" : "Operational"));
    serverRegistry.put(getServerName(), this);
  }

  /**
   * Returns a {@link String} representation of {@link APTServerImpl} deployment provided at initialization or through
   * {@link System#getProperties()}.
   */
  @Override
  public String getDeploymentNote() {
    return APTServers.getDeploymentNote();
  }

  /**
   * Returns the {@link APTIDServer} for the operational database. Calls {@link #getIDServer(Properties)} with
   * <code>null</code> Properties.
   */
  @Override
  @Deprecated
  public APTIDServerImpl getIDServer() {
    return getIDServer(null);
  }

  /**
   * Returns the {@link APTIDServer} for the operational database which is specific to a set of Server properties.
   */
  @Override
  public APTIDServerImpl getIDServer(Properties iProps) {
    // Through getAPTServer, so null Properties returns this instance's server. The value is null
    // when that instance is local.
    return getAPTServer(iProps).hstIDServer;
  }

  /**
   * Returns the {@link APTIDServer} for the test database. Calls {@link #getTestIDServer(Properties)} with
   * <code>null</code> Properties.
   */
  @Override
  @Deprecated
  public APTIDServerImpl getTestIDServer() {
    return getTestIDServer(null);
  }

  /**
   * Returns the {@link APTIDServer} for the test database which is specific to a set of Server properties.
   */
  @Override
  public APTIDServerImpl getTestIDServer(Properties iProps) {
    return getAPTServer(iProps).hstTestIDServer;
  }

  /**
   * Calls {@link #getJwstIDServer(Properties)} with <code>null</code> Properties.
   */
  @Override
  @Deprecated
  public APTIDServerImpl getJwstIDServer() {
    return getJwstIDServer(null);
  }

  /**
   * Returns the {@link APTIDServer} for the operational database which is specific to a set of Server properties.
   */
  @Override
  public APTIDServerImpl getJwstIDServer(Properties iProps) {
    return getAPTServer(iProps).jwstIDServer;
  }

  /**
   * Calls {@link #getJwstTestIDServer(Properties) } with <code>null</code> Properties.
   */
  @Override
  @Deprecated
  public APTIDServerImpl getJwstTestIDServer() {
    return getJwstTestIDServer(null);
  }

  /**
   * Returns the {@link APTIDServer} for the test database which is specific to a set of Server properties.
   */
  @Override
  public APTIDServerImpl getJwstTestIDServer(Properties iProps) {
    return getAPTServer(iProps).jwstTestIDServer;
  }

  /**
   * Returns the {@link APTSubmissionServer} for Phase I submissions. Calls {@link #getPhaseISubmissionServer(Properties)}
   * with <code>null</code> Properties.
   */
  @Override
  @Deprecated
  public APTSubmissionServerImpl getPhaseISubmissionServer() {
    return getPhaseISubmissionServer(null);
  }

  /**
   * Returns the {@link APTSubmissionServer} for Phase I submissions which is specific to a set of Server properties.
   */
  @Override
  public APTSubmissionServerImpl getPhaseISubmissionServer(Properties iProps) {
    return getAPTServer(iProps).hstPhaseISubmissionServer;
  }

  /**
   * Returns the {@link APTSubmissionServer} for Phase II submissions. Calls {@link #getPhaseIISubmissionServer(Properties)}
   * with <code>null</code> Properties.
   */
  @Override
  @Deprecated
  public APTSubmissionServerImpl getPhaseIISubmissionServer() {
    return getPhaseIISubmissionServer(null);
  }

  /**
   * Returns the {@link APTSubmissionServer} for Phase II submissions which is specific to a set of Server properties.
   */
  @Override
  public APTSubmissionServerImpl getPhaseIISubmissionServer(Properties iProps) {
    return getAPTServer(iProps).hstPhaseIISubmissionServer;
  }

  /**
   * Returns the {@link APTSubmissionServer} for Phase I test submissions. Calls {@link #getPhaseITestSubmissionServer(Properties)}
   * with <code>null</code> Properties.
   */
  @Override
  @Deprecated
  public APTSubmissionServerImpl getPhaseITestSubmissionServer() {
    return getPhaseITestSubmissionServer(null);
  }

  /**
   * Returns the {@link APTSubmissionServer} for Phase I test submissions which is specific to a set of Server properties.
   */
  @Override
  public APTSubmissionServerImpl getPhaseITestSubmissionServer(Properties iProps) {
    return getAPTServer(iProps).hstPhaseITestSubmissionServer;
  }

  /**
   * Returns the {@link APTSubmissionServer} for Phase II test submissions. Calls
   * {@link #getPhaseIITestSubmissionServer(Properties)} with <code>null</code> Properties.
   */
  @Override
  @Deprecated
  public APTSubmissionServerImpl getPhaseIITestSubmissionServer() {
    return getPhaseIITestSubmissionServer(null);
  }

  /**
   * Returns the {@link APTSubmissionServer} for Phase II test submissions which is specific to a set of Server
   * properties.
   */
  @Override
  public APTSubmissionServerImpl getPhaseIITestSubmissionServer(Properties iProps) {
    return getAPTServer(iProps).hstPhaseIITestSubmissionServer;
  }

  /**
   * Returns the {@link APTSubmissionServer} for JWST Phase I submissions. Calls
   * {@link #getJwstPhaseISubmissionServer(Properties)} with <code>null</code> Properties.
   */
  @Override
  @Deprecated
  public APTSubmissionServerImpl getJwstPhaseISubmissionServer() {
    return getJwstPhaseISubmissionServer(null);
  }

  /**
   * Returns the {@link APTSubmissionServer} for JWST Phase I submissions which is specific to a set of Server
   * properties.
   */
  @Override
  public APTSubmissionServerImpl getJwstPhaseISubmissionServer(Properties iProps) {
    return getAPTServer(iProps).jwstPhaseISubmissionServer;
  }

  /**
   * Calls {@link #getJwstPhaseIISubmissionServer(Properties)} with null properties
   */
  @Override
  @Deprecated
  public APTSubmissionServerImpl getJwstPhaseIISubmissionServer() {
    return getJwstPhaseIISubmissionServer(null);
  }

  /**
   * Returns the {@link APTSubmissionServer} for Phase II submissions which is specific to a set of Server properties.
   */
  @Override
  public APTSubmissionServerImpl getJwstPhaseIISubmissionServer(Properties iProps) {
    return getAPTServer(iProps).jwstPhaseIISubmissionServer;
  }

  /**
   * Calls {@link #getJwstPhaseITestSubmissionServer(Properties)} with null properties
   */
  @Override
  @Deprecated
  public APTSubmissionServerImpl getJwstPhaseITestSubmissionServer() {
    return getJwstPhaseITestSubmissionServer(null);
  }

  /**
   * Returns the {@link APTSubmissionServer} for Phase I test submissions which is specific to a set of properties.
   */
  @Override
  public APTSubmissionServerImpl getJwstPhaseITestSubmissionServer(Properties iProps) {
    return getAPTServer(iProps).jwstPhaseITestSubmissionServer;
  }

  /**
   * Calls {@link #getJwstPhaseIITestSubmissionServer(Properties)} with null properties.
   */
  @Override
  @Deprecated
  public APTSubmissionServerImpl getJwstPhaseIITestSubmissionServer() {
    return getJwstPhaseIITestSubmissionServer(null);
  }

  /**
   * Returns the {@link APTSubmissionServer} for Phase II test submissions which is specific to a set of properties.
   */
  @Override
  public APTSubmissionServerImpl getJwstPhaseIITestSubmissionServer(Properties iProps) {
    return getAPTServer(iProps).jwstPhaseIITestSubmissionServer;
  }

  /**
   * Returns the {@link MOSSServerImpl} for this {@link APTServerImpl}.
   */
  @Override
  public MOSSServerImpl getMossServer() {
    // Takes no Properties, so this always returns this instance's MOSS server, which is null in
    // local mode.
    return mossServer;
  }

  @Override
  public MailServerImpl getMailServer() {
    return MailServerImpl.getInstance();
  }

  @Override
  public AddressServerImpl getAddressServer(Properties iProps) {
    // The private helper runs on the selected instance and returns that instance's field, not the
    // receiver's.
    return getAPTServer(iProps).makeAddressServer();
  }

  private AddressServerImpl makeAddressServer() {
    return addressServer;
  }

  @Override
  public ProperServerImpl getProperServer(Properties iProps) {
    return getAPTServer(iProps).properServer;
  }

  @Override
  public HorizonsServerImpl getHorizonsServer(Properties iProps) {
    return getAPTServer(iProps).horizonsServer;
  }

  @Override
  public OpportunityServerImpl getOpportunityServer(Properties iProps) {
    return getAPTServer(iProps).opportunityServer;
  }

  @Override
  public PureParallelSlotServerImpl getPureParallelSlotServer(Properties iProps) {
    return getAPTServer(iProps).parallelSlotServer;
  }

  @Override
  public StatusServerImpl getHstStatusServer(Properties iProps) {
    return getAPTServer(iProps).hstStatusServer;
  }

  @Override
  public edu.belsavel.apt.jwst.StatusServerImpl getJwstStatusServer(Properties iProps) {
    return getAPTServer(iProps).jwstStatusServer;
  }

  /**
   * Calls {@link #getPhaseISubmissionServerManager(Properties)} with <code>null</code> properties. Calling code should
   * call {@link #getPhaseISubmissionServer(Properties)} instead.
   *
   * @deprecated
   */
  @Deprecated
  @Override
  public APTSubmissionServerImpl getPhaseISubmissionServerManager() {
    return getPhaseISubmissionServerManager(null);
  }

  /**
   * Returns the {@link APTSubmissionServer} for the operational Phase I database. Same as
   * {@link #getPhaseISubmissionServer(Properties)}.
   */
  @Override
  public APTSubmissionServerImpl getPhaseISubmissionServerManager(Properties iProps) {
    return getPhaseISubmissionServer(iProps);
  }

  /**
   * Calls {@link #getPhaseITestSubmissionServerManager(Properties)} with <code>null</code> properties. Calling code
   * should call {@link #getPhaseITestSubmissionServer(Properties)} instead.
   *
   * @deprecated
   */
  @Deprecated
  @Override
  public APTSubmissionServerImpl getPhaseITestSubmissionServerManager() {
    return getPhaseITestSubmissionServerManager(null);
  }

  /**
   * Returns the {@link APTSubmissionServer} for the test Phase I database. Same as
   * {@link #getPhaseITestSubmissionServer(Properties)}.
   */
  @Override
  public APTSubmissionServerImpl getPhaseITestSubmissionServerManager(Properties iProps) {
    return getPhaseITestSubmissionServer(iProps);
  }

  /**
   * Calls {@link #getPhaseIISubmissionServerManager(Properties)} with <code>null</code> properties. Calling code should
   * call {@link #getPhaseIISubmissionServer(Properties)} instead.
   *
   * @deprecated
   */
  @Deprecated
  @Override
  public APTSubmissionServerImpl getPhaseIISubmissionServerManager() {
    return getPhaseIISubmissionServerManager(null);
  }

  /**
   * Returns the {@link APTSubmissionServer} for the operational Phase II database. Same as
   * {@link #getPhaseIISubmissionServer(Properties)}.
   */
  @Override
  public APTSubmissionServerImpl getPhaseIISubmissionServerManager(Properties iProps) {
    return getPhaseIISubmissionServer(iProps);
  }

  /**
   * Calls {@link #getPhaseIITestSubmissionServerManager(Properties)} with <code>null</code> properties. Calling code
   * should call {@link #getPhaseIITestSubmissionServer(Properties)} instead.
   *
   * @deprecated
   */
  @Deprecated
  @Override
  public APTSubmissionServerImpl getPhaseIITestSubmissionServerManager() {
    return getPhaseIITestSubmissionServerManager(null);
  }

  /**
   * Returns the {@link APTSubmissionServer} for the test Phase II database. Same as
   * {@link #getPhaseIITestSubmissionServer(Properties)}.
   */
  @Override
  public APTSubmissionServerImpl getPhaseIITestSubmissionServerManager(Properties iProps) {
    return getPhaseIITestSubmissionServer(iProps);
  }

  /**
   * Calls {@link #getJwstPhaseISubmissionServerManager(Properties)} with <code>null</code> properties. Calling code
   * should call {@link #getJwstPhaseISubmissionServer(Properties)} instead.
   *
   * @deprecated
   */
  @Deprecated
  @Override
  public APTSubmissionServerImpl getJwstPhaseISubmissionServerManager() {
    return getJwstPhaseISubmissionServerManager(null);
  }

  /**
   * Returns the {@link APTSubmissionServer} for the operational JWST Phase I database. Same as
   * {@link #getJwstPhaseISubmissionServer(Properties)}.
   */
  @Override
  public APTSubmissionServerImpl getJwstPhaseISubmissionServerManager(Properties iProps) {
    return getJwstPhaseISubmissionServer(iProps);
  }

  /**
   * Calls {@link #getJwstPhaseITestSubmissionServerManager(Properties)} with <code>null</code> properties. Calling code
   * should call {@link #getJwstPhaseITestSubmissionServer(Properties)} instead.
   *
   * @deprecated
   */
  @Deprecated
  @Override
  public APTSubmissionServerImpl getJwstPhaseITestSubmissionServerManager() {
    return getJwstPhaseITestSubmissionServerManager(null);
  }

  /**
   * Return the {@link APTSubmissionServer} for the test JWST Phase I database. Same as
   * {@link #getJwstPhaseITestSubmissionServer(Properties)}.
   */
  @Override
  public APTSubmissionServerImpl getJwstPhaseITestSubmissionServerManager(Properties iProps) {
    return getJwstPhaseITestSubmissionServer(iProps);
  }

  /**
   * Calls {@link #getJwstPhaseIISubmissionServerManager(Properties)} with <code>null</code> properties. Calling code
   * should call {@link #getJwstPhaseIISubmissionServer(Properties)} instead.
   *
   * @deprecated
   */
  @Deprecated
  @Override
  public APTSubmissionServerImpl getJwstPhaseIISubmissionServerManager() {
    return getJwstPhaseIISubmissionServerManager(null);
  }

  /**
   * Returns the {@link APTSubmissionServer} for the operational JWST Phase II database. Same as
   * {@link #getJwstPhaseIISubmissionServer(Properties)}.
   */
  @Override
  public APTSubmissionServerImpl getJwstPhaseIISubmissionServerManager(Properties iProps) {
    return getJwstPhaseIISubmissionServer(iProps);
  }

  /**
   * Calls {@link #getJwstPhaseIITestSubmissionServerManager(Properties)} with <code>null</code> properties. Calling
   * code should call {@link #getJwstPhaseIITestSubmissionServer(Properties)} instead.
   *
   * @deprecated
   */
  @Deprecated
  @Override
  public APTSubmissionServerImpl getJwstPhaseIITestSubmissionServerManager() {
    return getJwstPhaseIITestSubmissionServerManager(null);
  }

  /**
   * Returns the {@link APTSubmissionServer} for the test JWST Phase II database. Same as
   * {@link #getJwstPhaseIITestSubmissionServer(Properties)}.
   */
  @Override
  public APTSubmissionServerImpl getJwstPhaseIITestSubmissionServerManager(Properties iProps) {
    return getJwstPhaseIITestSubmissionServer(iProps);
  }

  /**
   * Returns the name for this {@link APTServerImpl} servlet.
   */
  public static String getServerName() {
    // With version 25 in test mode this gives "APT Server:25:Test", and in operational mode "APT
    // Server:25". The mode test repeats isTest and must keep its key and default in step with
    // setTest.
    String name = "APT Server:" + APTServers.version();

    if ("Test".equals(preferences.get("Version " + APTServers.version() + " Mode", "Test"))) {
      name += ":Test";
    }
    return name;
  }

  /**
   * Reports the system properties of a working APT Server instance.
   */
  private static void reportSystemProperties() {
    // Sort the system properties
    List<String> lProperties = new ArrayList<>(System.getProperties().stringPropertyNames());
    // Sorted so the logged report lists properties alphabetically.
    Collections.sort(lProperties);

    // Create a report
    StringBuilder lReport = new StringBuilder();
    lReport.append("\nSystem Properties\n-----------------");
    for (String lProperty : lProperties) {
      // Names are left-aligned and padded to 30 columns; longer names push their value further
      // right.
      lReport.append(String.format("\n%-30s%s", lProperty, System.getProperty(lProperty)));
    }
    lReport.append("\n\nMemory\n-----------------");
    // 1048576 is 1024 * 1024 bytes, and integer division truncates, so 1.9 MB reports as 1.
    lReport.append("\nMax Memory (MB): " + (Runtime.getRuntime().maxMemory() / 1048576L));
    lReport.append("\nFree Memory (MB): " + (Runtime.getRuntime().freeMemory() / 1048576L));
    lReport.append("\nTotal Memory (MB): " + (Runtime.getRuntime().totalMemory() / 1048576L));
    lReport.append("\n-----------------\n");
    logger.log(Level.INFO, lReport.toString());
  }

  /**
   * If the port on which this server is configured to run is not already taken, return true, if it is, return false.
   * Useful for determining if another server is already running.
   *
   * @return true if the server's port is free.
   */
  private static boolean isPortAvailable() {
    try {
      // A successful connect means something is already listening on the configured host and port.
      new Socket(ConnectionManager.getServerHost(), ConnectionManager.getServerPort());
      return false;
    } catch (IOException ex) {
      // Any IOException counts as available, not only a refused connection.
      return true;
    }
  }

  @Override
  public String asString() {
    return "APT Server";
  }

  /**
   * This {@link TimerTask} exists only to kill this process. It is scheduled by the {@link APTServerImpl#stop()}
   * method.
   */
  private class GrimReaper extends TimerTask {
    @Override
    public void run() {
      logger.info("Shutting down server");
      // Exit status 0 ends the whole JVM, including the embedded Tomcat.
      System.exit(0);
    }
  };

  /**
   * Runs this Server in an embedded Tomcat container.
   */
  public static void main(String[] iArgs) {

    // Check that we're not already running.
    if (!isPortAvailable()) {
      // Exits with status 1 before any properties are loaded or servlets registered.
      logger.log(Level.SEVERE, "Port {0} in use", ConnectionManager.getServerPort());
      System.exit(1);
    }

    // Disable the security manager.
    System.setSecurityManager(null);

    // Load system Properties files.
    SystemProperties.loadSystemProperties("/System.properties");
    // Both loads run after the port check above, so that check sees only what ConnectionManager
    // had before these files.
    SystemProperties.loadSystemProperties("/APTServer.properties");

    // Write a report of these Properties to the log
    reportSystemProperties();

    // Create and register the Server.
    APTServerImpl server = new APTServerImpl(false); // False = not LocalServer
    // Registered before Tomcat starts, so the server is in place before any request is served.
    APTServers.setAPTServer(server);

    logger.log(Level.INFO, "Server {0} registered", APTServerImpl.getServerName());

    // Configure a new tomcat server to serve the APT Servlets
    fTomcat.setPort(ConnectionManager.getServerPort());
    // An empty context path is the root context, so each servlet is reachable at "/<registry
    // key>"; the base directory is the current working directory.
    Context ctx = fTomcat.addContext("", new File(".").getAbsolutePath());

    // Register all of the Servers with the tomcat container
    for (Map.Entry<String, AptServlet> lServlet : server.serverRegistry.entrySet()) {
      // Only this instance's registry is mapped; instances created later by getAPTServer are
      // reached through this one's getters.
      Tomcat.addServlet(ctx, lServlet.getKey(), lServlet.getValue());
      ctx.addServletMapping("/" + lServlet.getKey(), lServlet.getKey());
    }

    try {
      // Start the tomcat container; a connector that cannot take its port fails the start.
      System.setProperty("org.apache.catalina.startup.EXIT_ON_INIT_FAILURE", "true");
      fTomcat.start();
    } catch (LifecycleException ex) {
      // A failed start exits with status 1, as when the port is in use.
      logger.log(Level.SEVERE, null, ex);
      System.exit(1);
    }

    // And now await stoppage
    fTomcat.getServer().await();
  }
}
