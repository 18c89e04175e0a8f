package edu.belsavel.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Loads properties files from the class path into the System properties.
 */
public final class SystemProperties {

    private static final Logger logger = Logger.getLogger(SystemProperties.class.getName());

    private SystemProperties() {
    }

    /**
     * Loads the named class path resource (e.g. "/System.properties") into the System properties.
     * A property already set (e.g. by -D on the command line) keeps its value. A missing resource
     * is logged and leaves the System properties unchanged.
     */
    public static void loadSystemProperties(String iResource) {
        try (InputStream lStream = SystemProperties.class.getResourceAsStream(iResource)) {
            if (lStream == null) {
                logger.log(Level.WARNING, "Properties resource {0} not found", iResource);
                return;
            }
            Properties lProperties = new Properties();
            lProperties.load(lStream);
            for (String lName : lProperties.stringPropertyNames()) {
                if (System.getProperty(lName) == null) {
                    System.setProperty(lName, lProperties.getProperty(lName));
                }
            }
        } catch (IOException ex) {
            logger.log(Level.WARNING, "Failed loading properties resource " + iResource, ex);
        }
    }

    /**
     * True when the tools run in BelsaVel (institute staff) mode, set by the system property
     * "belsavel.mode".
     */
    public static boolean isBelsaVelMode() {
        return Boolean.getBoolean("belsavel.mode");
    }
}
