/*
 * Declares the lookup contract for opportunities within an opportunity set: either those available
 * in a cycle, or the one matched to an observation, each returned as a map of strings read through
 * the key constants below.
 */
package edu.belsavel.apt.hst;

import edu.belsavel.apt.Server;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

public interface OpportunityServer extends Server {

    // Keys for getting info from the maps we return
    public static final String ID = "ID";
    public static final String DESCRIPTION = "Description";
    public static final String RA = "RA";
    public static final String DEC = "Dec";
    public static final String VISIBILITIES = "Visibilities";
    public static final String VISIBILITY_PAD = "Visibility Pad";
    public static final String READOUTS = "Readouts";

    /**
     * A null cycle returns available opportunities from every cycle, and a null set id selects the
     * latest baselined set, as the implementation handles both.
     */
    Collection<Map<String, String>> findOpportunities(Integer iCycle, String iParSetID) throws IOException;

    Map<String, String> getAssignedOpportunity(String iObsID, String iParSetID) throws IOException;
}
