package edu.belsavel.apt.horizons.client;

import java.io.IOException;
import java.util.Map;

/**
 * Reads a body's orbital elements through the Horizons telnet interface.
 */
public class HorizonsTelnetClient {

    public enum HorizonsOrbitalElements { }

    public enum HorizonsMinorBodyType { ASTEROID, COMET }

    public Map<HorizonsOrbitalElements, String> queryHorizons(String iSpkId, HorizonsMinorBodyType iType) throws IOException {
        throw new UnsupportedOperationException("not yet written");
    }
}
