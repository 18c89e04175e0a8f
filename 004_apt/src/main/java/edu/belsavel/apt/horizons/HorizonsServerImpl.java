/*
 * Server-side Horizons service that runs each query synchronously and logs both the request and
 * the result. CGI searches fetch raw response lines through HorizonsCgiClient and parse them into
 * HorizonsSpkId records. Telnet queries create a new HorizonsTelnetClient per call and return its
 * map of orbital elements to their text values.
 */
package edu.belsavel.apt.horizons;

import edu.belsavel.apt.AptServlet;
import edu.belsavel.apt.ProperServerImpl;
import edu.belsavel.apt.horizons.client.HorizonsCgiClient;
import edu.belsavel.apt.horizons.client.HorizonsSpkId;
import edu.belsavel.apt.horizons.client.HorizonsTelnetClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

public class HorizonsServerImpl extends AptServlet implements HorizonsServer {
    protected static final Logger logger = Logger.getLogger(ProperServerImpl.class.getName());

    public HorizonsServerImpl(Properties iProps) {
        logger.info("Starting Horizons Server");
    }

    public String asString() {
        return "Horizons Server";
    }

    public ArrayList<HorizonsSpkId> queryHorizonsCgi(String iQuery) throws IOException {
        logger.info("Horizons CGI Query: " + iQuery);
        try {
            ArrayList<String> lRawResponse = HorizonsCgiClient.queryHorizonsCgi(iQuery);
            logger.info("Horizons Response: " + lRawResponse);

            return HorizonsCgiClient.parseCgiResponse(lRawResponse);
        }
        catch (HorizonsCgiClient.HorizonsConnectionException | IOException e) {
            // Both failure kinds are rethrown as a plain IOException that carries only the
            // message, so callers lose the original exception type and its stack trace.
            throw new IOException(e.getMessage());
        }
    }

    public Map<HorizonsTelnetClient.HorizonsOrbitalElements, String> queryHorizonsTelnet(String iSpkId, HorizonsTelnetClient.HorizonsMinorBodyType iType) throws IOException {
        logger.info("Horizons Telnet Query: " + iSpkId);
        try {
            // A new telnet client is built for every call instead of being kept in a field, so
            // nothing from one query is held on this object for the next.
            Map<HorizonsTelnetClient.HorizonsOrbitalElements, String> lResult = new HorizonsTelnetClient().queryHorizons(iSpkId, iType);
            logger.info("Horizons Response: " + lResult);
            return lResult;
        }
        catch (IOException e) {
            // As on the CGI path, only the message survives the rewrap.
            throw new IOException(e.getMessage());
        }
    }

}
