package edu.belsavel.apt.horizons;

import edu.belsavel.apt.Server;
import edu.belsavel.apt.horizons.client.HorizonsSpkId;
import edu.belsavel.apt.horizons.client.HorizonsTelnetClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public interface HorizonsServer extends Server {

    public ArrayList<HorizonsSpkId> queryHorizonsCgi(String iQuery) throws IOException;

    /**
     * Query the orbital elements of an object through the Horizons telnet interface.
     * @param iSpkId The Major Body SPK-ID or Minor Body Designation
     * @param iType The minor body type of the object
     * @return Map of orbital elements to their values from the results
     */
    public Map<HorizonsTelnetClient.HorizonsOrbitalElements, String> queryHorizonsTelnet(String iSpkId, HorizonsTelnetClient.HorizonsMinorBodyType iType) throws IOException;
}
