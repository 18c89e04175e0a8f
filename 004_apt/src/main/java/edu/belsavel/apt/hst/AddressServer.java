/*
 * Contract for address lookups by last name, by a partial address record or by a unique ID, served
 * by AddressServerImpl and reached through AddressClient.
 */
package edu.belsavel.apt.hst;

import edu.belsavel.apt.Server;

import java.io.IOException;
import java.util.ArrayList;

public interface AddressServer extends Server {
    
    public ArrayList<String[]> lookupAddress(String iLastName);
    public String[] lookupUniqueAddress(String[] iAddress);
    public String[] lookupUniqueAddress(String iUniqueID);

    @Deprecated
    public String lookupPCAddress(Integer iProposalID) throws IOException;
}
