/*
 * Client-side proxy for Horizons lookups. Each public method packs its method name, arguments and
 * parameter types into an APTRequest, sends it through the inherited sendRequest and casts the
 * returned payload to the expected type. getServer supplies the HorizonsServerImpl obtained from
 * the APT server, using the properties the base class prepares.
 */
package edu.belsavel.apt.horizons;

import edu.belsavel.apt.AptClient;
import edu.belsavel.apt.horizons.client.HorizonsSpkId;
import edu.belsavel.apt.horizons.client.HorizonsTelnetClient;

import java.util.List;
import java.util.Map;

public class HorizonsClient extends AptClient<HorizonsServerImpl> {

    public HorizonsClient() {
        // The timeout comes from the apt.horizons.timeout system property, and Integer.getInteger
        // yields null when that property is unset.
        super("Horizons", Integer.getInteger("apt.horizons.timeout"), true);
    }

    @Override
    protected HorizonsServerImpl getServer() {
        return getAPTServer().getHorizonsServer(getPropertiesForServer());
    }

    public List<HorizonsSpkId> queryHorizonsCgi(String iQuery) {
        final AptClient.APTRequest lRequest = new AptClient.APTRequest("queryHorizonsCgi", new Object[]{iQuery}, new Class[]{String.class});
        final AptClient.APTResponse lResponse = sendRequest(lRequest);
        return (List<HorizonsSpkId>)lResponse.getResponse();
    }

    public Map<HorizonsTelnetClient.HorizonsOrbitalElements, String> queryHorizonsTelnet(String iSpkId, HorizonsTelnetClient.HorizonsMinorBodyType iType) {
        final AptClient.APTRequest lRequest = new AptClient.APTRequest("queryHorizonsTelnet", new Object[]{iSpkId, iType}, new Class[]{String.class, HorizonsTelnetClient.HorizonsMinorBodyType.class});
        final AptClient.APTResponse lResponse = sendRequest(lRequest);
        return (Map<HorizonsTelnetClient.HorizonsOrbitalElements, String>)lResponse.getResponse();
    }
}
