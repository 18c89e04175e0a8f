/*
 * Base for clients that run a named operation on a server, either in the same process or over
 * HTTP. sendRequest picks the route: in local mode, when the client does not require a remote
 * server, it calls the server object's localService directly. Otherwise, when online or forced, it
 * attaches the server properties, serializes the APTRequest to the URL registered for this client
 * and reads back an APTResponse. Failures are logged and reported to the connection tracking
 * rather than thrown, so callers always get a response object, possibly empty. Server properties
 * come from a file named by a system property and are cached once loaded.
 */
package edu.belsavel.apt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AptClient<T extends AptServlet> {
    private static final String APT_SERVER_PROPS = "apt.server.prop";

    /**
     * Static, so one call to setEnabled turns every client off or on; while off, sendRequest only
     * logs that the server is offline.
     */
    private static boolean sEnabled = true;

    private String fName;
    private int fTimeout;
    private boolean fRequiresRemote;
    /**
     * Set by the second constructor or by the first file load; null means no properties were
     * found.
     */
    private Properties fProperties = null;
    private boolean fWarnsOnFailure = false;

    public AptClient(String iName, int iTimeout, boolean iRequiresRemote) {
        fName = iName;
        fTimeout = iTimeout;
        fRequiresRemote = iRequiresRemote;
        Logger.getLogger(AptClient.class.getName()).log(Level.INFO, "{0} server default timeout: {1}(ms)", new Object[]{iName, iTimeout});
    }

    public AptClient(String iName, int iTimeout, boolean iRequiresRemote, Properties iProps) {
        fName = iName;
        fTimeout = iTimeout;
        fRequiresRemote = iRequiresRemote;
        fProperties = iProps;
        Logger.getLogger(AptClient.class.getName()).log(Level.INFO, "{0} server default timeout: {1}(ms); Properties: {2}", new Object[]{iName, iTimeout, iProps});
    }

    public static void setEnabled( boolean iEnabled ) {
        sEnabled = iEnabled;
    }


    protected String getName() {
        return fName;
    }

    private static File findPropertiesFile() {
        File lPropsFile = null;
        String lPropsName = System.getProperty(APT_SERVER_PROPS);
        // The name is tried as given, then under an APT folder in the user's home; null is
        // returned when the system property is unset or neither file exists.
        if (lPropsName != null) {
            lPropsFile = new File(lPropsName);
            if (!lPropsFile.exists()) {
                lPropsFile = new File(System.getProperty("user.home") + "/APT/"+lPropsName);
                if (!lPropsFile.exists()) {
                    lPropsFile = null;
                    // The doubled apostrophe is MessageFormat escaping and is logged as one.
                    Logger.getLogger(APTServers.class.getName()).log(Level.WARNING, "Couldn''t find server properties file: {0}", lPropsName);
                }
            }
        }
        return lPropsFile;
    }

    protected Properties getPropertiesForServer() {
        File lPropsFile = findPropertiesFile();
        // Loading happens only while no properties are held, so constructor properties win over
        // the file and a file is read once; a failed read still leaves a partly filled, non-null
        // object that is not retried.
        if (fProperties == null && (lPropsFile != null)) {
            fProperties = new Properties();
            try (FileInputStream lIn = new FileInputStream(lPropsFile)) {
                fProperties.load(lIn);
            } catch (IOException ex) {
                Logger.getLogger(APTServers.class.getName()).log(Level.WARNING, "Failed loading server properties", ex);
            }
        }
        return fProperties;
    }

    protected APTServerImpl getAPTServer() {
        return APTServers.getAPTServer();
    }


    abstract protected T getServer();

    public boolean getWarnsOnFailure() {
        return fWarnsOnFailure;
    }

    public void setWarnsOnFailure( boolean iWarnsOnFailure ) {
        fWarnsOnFailure = iWarnsOnFailure;
    }

    protected void setTimeout( int iTimeout ) {
        fTimeout = iTimeout;
    }

    protected void handleServletException(Exception ex) {
        APTServers.connectionFailure(this);
    }

    protected void handleRemoteMOSSException(MOSSException ex) {
        Logger.getLogger(APTServers.class.getName()).log(Level.SEVERE, "MOSS returned one or more errors, raw MOSS output is dumped below", ex);
        APTServers.mossFailure();
    }


    public APTResponse sendRequest(APTRequest iRequest) {
        return sendRequest(iRequest, false, false);
    }

    public APTResponse sendRequest(APTRequest iRequest, boolean iForceRequest) {
        return sendRequest(iRequest, iForceRequest, false);
    }

    public APTResponse sendRequest(APTRequest iRequest, boolean iForceRequest, boolean iIgnoreError) {
        APTResponse lResponse = new APTResponse();
        // The local route needs local mode on, no remote requirement and clients enabled; its
        // exceptions are only logged, and the empty response is returned.
        if (APTServers.getLocalServer() && !fRequiresRemote && sEnabled) {
            try {
                lResponse = getServer().localService(iRequest);
            } catch (Exception ex) {
                Logger.getLogger(APTServers.class.getName()).log(Level.SEVERE, "Error running the local AptServer", ex);
            }
        } else if ((iForceRequest || ConnectionManager.isOnLine()) && sEnabled) {
            // Null properties are sent as they are, and the servlet then runs the call on itself
            // rather than on a registry instance.
            iRequest.setProperties(getPropertiesForServer());
            try {
                URL url = new URL((ConnectionManager.getPort()==443?"https://":"http://")+
                        ConnectionManager.getHost() + ":" + ConnectionManager.getPort() + "/" +
                        APTServers.getClientRegistry().get(this));
                URLConnection conn = url.openConnection();
                // Both timeouts use the same value in milliseconds, and zero means waiting without
                // limit.
                conn.setConnectTimeout(fTimeout);
                conn.setReadTimeout(fTimeout);
                conn.setDoOutput(true);
                // The output stream is closed before the input is opened, so the whole request is
                // sent before the reply is read.
                try (ObjectOutputStream objOut = new ObjectOutputStream(conn.getOutputStream())) {
                    objOut.writeObject(iRequest);
                    objOut.flush();
                }

                try (ObjectInputStream objIn = new ObjectInputStream(conn.getInputStream())) {
                    lResponse = (APTResponse) objIn.readObject();
                }
                // A server-side error is logged and reported as a connection failure unless
                // ignored, but the response holding it is still returned.
                if (!iIgnoreError && lResponse.getError() != null) {
                    Logger.getLogger(APTServers.class.getName()).log(Level.WARNING, lResponse.getError());
                    ConnectionManager.connectionFailure(this);
                }
            } catch (SocketTimeoutException ex) {
                // A forced request's failures are neither logged nor reported.
                if (!iForceRequest) {
                    // Integer division, so a 2500 ms timeout is reported as 2 seconds.
                    Logger.getLogger(APTServers.class.getName()).log(Level.SEVERE, String.format("Server timed out after %s seconds", fTimeout/1000));
                    ConnectionManager.connectionFailure(this);
                }
            } catch (Exception ex) {
                if (!iForceRequest) {
                    Logger.getLogger(APTServers.class.getName()).log(Level.SEVERE, "Error communicating with the AptServer", ex);
                    ConnectionManager.connectionFailure(this);
                }
            }
        } else {
            Logger.getLogger(APTServers.class.getName()).log(Level.WARNING, "APTServer is offline");
        }
        return lResponse;
    }

    /**
     * Carries the method name with parallel arrays of arguments and declared types; the types let
     * the servlet choose between overloads.
     */
    public static class APTRequest implements Serializable {
        private final String fMethod;
        private final Object[] fArgs;
        private final Class<?>[] fArgTypes;
        private Properties fProperties = null;

        public APTRequest(String iMethod) {
            this(iMethod, new Object[]{}, new Class[]{});
        }

        public APTRequest(String iMethod, Object[] iArgs, Class<?>[] iArgTypes) {
            fMethod = iMethod;
            fArgs = iArgs;
            fArgTypes = iArgTypes;
        }

        public String getMethod() {
            return fMethod;
        }

        public Object[] getArgs() {
            return fArgs;
        }

        public Class<?>[] getArgTypes() {
            return fArgTypes;
        }

        public Properties getProperties() {
            return fProperties;
        }

        public void setProperties(Properties iProperties) {
            fProperties = iProperties;
        }
    }

    /**
     * A new response has both fields null, which is what callers get when no call was made or the
     * call failed.
     */
    public static class APTResponse implements Serializable {

		private static final long serialVersionUID = -5364735030837772185L;
		private Object fResponse;
        private String fError;

        public Object getResponse() {
            return fResponse;
        }

        public String getError() {
            return fError;
        }

        /**
         * Setting either field clears the other, so at most one of them is non-null.
         */
        public void setResponse(Object iResponse) {
            fResponse = iResponse;
            fError = null;
        }

        public void setError(String iError) {
            fResponse = null;
            fError = iError;
        }
    }


}
