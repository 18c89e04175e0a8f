/*
 * Sends a file name and its characters to the MOSS server as a runMOSS request and returns the
 * reply cast to char[][]; getServer reaches that server through getAPTServer.
 */
package edu.belsavel.apt;

/**
 * Client for the MOSS server.
 *
 */
public class MOSSClient extends AptClient<MOSSServerImpl> {

	public MOSSClient() {
		super("MOSS", 0, true);
	}

	@Override
	protected MOSSServerImpl getServer() {
		return getAPTServer().getMossServer();
	}

        public char[][] runMOSS(String iFilename, char[] iFileContents) {
            APTRequest lRequest = new APTRequest("runMOSS", new Object[]{iFilename, iFileContents}, new Class[]{String.class, char[].class});
            APTResponse lResponse = sendRequest(lRequest);
            return (char[][]) lResponse.getResponse();
        }

}
