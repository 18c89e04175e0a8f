/*
 * Client-side proxy for address lookups. Each call is wrapped as an APTRequest naming the server
 * method, its arguments and its parameter types, then sent, and the response payload is cast. The
 * second constructor hands caller-supplied properties to the base class. In both constructors the
 * timeout comes from the apt.address.timeout system property.
 */
package edu.belsavel.apt.hst;

import edu.belsavel.apt.AptClient;

import java.util.List;
import java.util.Properties;

public class AddressClient extends AptClient<AddressServerImpl> {
    
    public AddressClient() {
        super("Address", Integer.getInteger("apt.address.timeout"), false);
    }
    
    public AddressClient(Properties iProperties) {
        super("Address", Integer.getInteger("apt.address.timeout"), false, iProperties);
    }
    
    @Override
    protected AddressServerImpl getServer() {
        return getAPTServer().getAddressServer(getPropertiesForServer());
    }

    public List<String[]> lookupAddress(String iLastName) {
        final AptClient.APTRequest lRequest = new AptClient.APTRequest("lookupAddress", new Object[]{iLastName}, new Class[]{String.class});
        final AptClient.APTResponse lResponse = sendRequest(lRequest);
        return (List<String[]>) lResponse.getResponse();
    }

    public String[] lookupUniqueAddress(String[] iAddress) {
        // Both lookupUniqueAddress overloads send the same method name. Only the parameter-type
        // array, String[] here and String below, tells the server which overload to run.
        final AptClient.APTRequest lRequest = new AptClient.APTRequest("lookupUniqueAddress", new Object[]{iAddress}, new Class[]{String[].class});
        final AptClient.APTResponse lResponse = sendRequest(lRequest);
        return (String[]) lResponse.getResponse();
    }

    public String[] lookupUniqueAddress(String iUniqueID) {
        final AptClient.APTRequest lRequest = new AptClient.APTRequest("lookupUniqueAddress", new Object[]{iUniqueID}, new Class[]{String.class});
        final AptClient.APTResponse lResponse = sendRequest(lRequest);
        return (String[]) lResponse.getResponse();
    }

}
