package edu.belsavel.apt;

import edu.belsavel.utilities.SystemProperties;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

public class ServerMonitor {

    static {
        // The server's settings: the mail host and the web server to ping.
        SystemProperties.loadSystemProperties("/APTServer.properties");
    }

    private static final Preferences sPreferences = Preferences.userRoot().node("edu/belsavel/apt/ServerMonitor");
    private static final String WEB_SERVER_WAS_UP = "WebServerWasUp";

    private static boolean webServerWasUp(){
        return sPreferences.getBoolean(WEB_SERVER_WAS_UP, true);
    }
    
    private static void setWebServerWasUp(boolean iServerWasUp){
        sPreferences.putBoolean(WEB_SERVER_WAS_UP, iServerWasUp);
    }

    private static boolean sendServerDownMessage(String address, String message) {
        try {
            Properties props = new Properties();
            props.setProperty("TO", address);
            props.setProperty("FROM", "admin@mail.example");
            MailServerImpl.getInstance().sendMail(props, message, message);
            return true;
        } catch (Exception ex) {
            Logger.getLogger(ServerMonitor.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }

    public static void pingLiveServer(String address) {
        try {
            URLConnection connection = new URL(System.getProperty("apt.webserver.url", "https://webserver.example")).openConnection();
            connection.connect();
            setWebServerWasUp(true);
        } catch (IOException ex) {
            // Only send another server down message if the server was up at the last ping; one
            // that could not be sent is sent at the next ping.
            if(webServerWasUp() && sendServerDownMessage(address, "APT Web Server Down")){
                setWebServerWasUp(false);
            }
        }
    }

}
