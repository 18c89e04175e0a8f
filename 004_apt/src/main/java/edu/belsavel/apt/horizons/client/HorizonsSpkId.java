/*
 * Immutable serializable record of one Horizons search hit: object name, SPK-ID, designation and
 * aliases. Each value is stored exactly as passed in, null included, and read back through
 * getters, so it can travel inside responses between server and client.
 */
package edu.belsavel.apt.horizons.client;

import java.io.Serializable;

public class HorizonsSpkId implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String objectName;
    private final String spkId;
    private final String designation;
    private final String aliases;

    public HorizonsSpkId(String iObjectName, String iSpkId, String iDesignation, String iAliases) {
        objectName = iObjectName;
        spkId = iSpkId;
        designation = iDesignation;
        aliases = iAliases;
    }

    public String getObjectName() {
        return objectName;
    }

    public String getSpkId() {
        return spkId;
    }

    public String getDesignation() {
        return designation;
    }

    public String getAliases() {
        return aliases;
    }

}
