package edu.belsavel.roman;

import edu.belsavel.pcg.PcgNetworkClient;
import edu.belsavel.tina.controller.AbstractTinaController;

/**
 * Version hand-off runs once, at class load, and only when enabled.
 */
public class RPCG {

    static {
        // Pass the application version to the PCG network client
        if (isEnabled()) {
            PcgNetworkClient.setAptVersion(AbstractTinaController.getApplicationVersionString());
        }
    }

    /**
     * True unless the system property "rpcg.engine.disabled" equals "true", ignoring case.
     */
    public static boolean isEnabled() {
        return !Boolean.getBoolean("rpcg.engine.disabled");
    }
}
