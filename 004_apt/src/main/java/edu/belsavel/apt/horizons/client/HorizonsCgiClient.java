package edu.belsavel.apt.horizons.client;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Looks bodies up by name through the Horizons HTTP interface.
 */
public class HorizonsCgiClient {

    public static ArrayList<String> queryHorizonsCgi(String iQuery) throws HorizonsConnectionException, IOException {
        throw new UnsupportedOperationException("not yet written");
    }

    public static ArrayList<HorizonsSpkId> parseCgiResponse(ArrayList<String> iResponse) {
        throw new UnsupportedOperationException("not yet written");
    }

    /**
     * Horizons could not be reached.
     */
    public static class HorizonsConnectionException extends Exception {
        private static final long serialVersionUID = 1L;

        public HorizonsConnectionException(String iMessage) {
            super(iMessage);
        }
    }
}
