/*
 * Client for the top-level APT server itself, registered under SERVER_NAME. It sends ping, version
 * and versionInfo requests and casts each response to the declared return type.
 */
package edu.belsavel.apt;

public class APTServerClient extends AptClient<APTServerImpl> {

    public APTServerClient() {
        // Unlike the ID client, the timeout is fixed at 5000 rather than read from a system
        // property.
        super(APTServer.SERVER_NAME, 5000, true);
    }

    @Override
    protected APTServerImpl getServer() {
        return getAPTServer();
    }

    public Boolean ping() {
        APTRequest lRequest = new APTRequest("ping");
        APTResponse lResponse = sendRequest(lRequest, true);
        return (Boolean) lResponse.getResponse();
    }

    public Integer version() {
        APTRequest lRequest = new APTRequest("version");
        APTResponse lResponse = sendRequest(lRequest, true, true);
        return (Integer) lResponse.getResponse();
    }

    public String[] versionInfo() {
        APTRequest lRequest = new APTRequest("versionInfo");
        APTResponse lResponse = sendRequest(lRequest, true, true);
        return (String[]) lResponse.getResponse();
    }
}
