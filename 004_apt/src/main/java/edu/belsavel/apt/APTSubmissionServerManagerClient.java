/*
 * Gives a caller the submission-manager operations of one mission, phase and test-or-production
 * server as remote calls. Each public method packs its name, arguments and argument types into an
 * APTRequest and sends it through the inherited sendRequest, whose server side looks the method up
 * by exactly that name and those types. The method then casts whatever the response holds. When
 * the request fails or the server is offline the response is empty, so the getters return null,
 * markSubmissionComplete returns false and the void methods show no effect.
 */
package edu.belsavel.apt;

import java.util.List;
import java.util.Properties;

public class APTSubmissionServerManagerClient extends AptClient<APTSubmissionServerImpl> {
    private final APTServers.Mission fObservatory;
    private final APTServers.Phase fPhase;
    private final boolean fTest;

    APTSubmissionServerManagerClient( APTServers.Mission iObservatory, APTServers.Phase iPhase, boolean iTest ) {
        // A zero timeout means connecting and reading never time out, and requiring a remote
        // server keeps sendRequest off its in-process branch.
        super(iObservatory + " " + iPhase + (iTest ? " Test Submission" : " Submission"), 0, true);
        fObservatory = iObservatory;
        fPhase = iPhase;
        fTest = iTest;
    }

    @Override
    protected APTSubmissionServerImpl getServer() {
        APTServer lAPTServer = getAPTServer();
        Properties lProps = getPropertiesForServer();
        // Missions other than JWST get the general servers, and phases other than PHASEI the Phase
        // II ones; the test flag then picks between the two variants.
        if (fObservatory == APTServers.Mission.JWST) {
            if (fPhase == APTServers.Phase.PHASEI) {
                return (fTest) ? lAPTServer.getJwstPhaseITestSubmissionServerManager(lProps) : lAPTServer.getJwstPhaseISubmissionServerManager(lProps);
            } else {
                return (fTest) ? lAPTServer.getJwstPhaseIITestSubmissionServerManager(lProps) : lAPTServer.getJwstPhaseIISubmissionServerManager(lProps);
            }
        } else {
            if (fPhase == APTServers.Phase.PHASEI) {
                return (fTest) ? lAPTServer.getPhaseITestSubmissionServerManager(lProps) : lAPTServer.getPhaseISubmissionServerManager(lProps);
            } else {
                return (fTest) ? lAPTServer.getPhaseIITestSubmissionServerManager(lProps) : lAPTServer.getPhaseIISubmissionServerManager(lProps);
            }
        }
    }

    public void resetCounters() {
        APTRequest lRequest = new APTRequest("resetCounters");
        sendRequest(lRequest);
    }

    public String getUploadDirectory() {
        APTRequest lRequest = new APTRequest("getUploadDirectory");
        APTResponse lResponse = sendRequest(lRequest);
        return (String) lResponse.getResponse();
    }

    public List<String> findNewSubmissions(String iFTPUser) {
        APTRequest lRequest = new APTRequest("findNewSubmissions",
        new Object[]{ iFTPUser },
        new Class[]{ String.class });
        APTResponse lResponse = sendRequest(lRequest);
        // The cast is unchecked, and a failed call yields null rather than an empty list.
        return (List<String>) lResponse.getResponse();
    }

    public List<String> findNewSubmissions( String iFTPUser, Integer minProp, Integer maxProp )
    {
        APTRequest lRequest = new APTRequest("findNewSubmissions",
        new Object[]{ iFTPUser, minProp, maxProp },
        new Class[]{ String.class, Integer.class, Integer.class });
        APTResponse lResponse = sendRequest(lRequest);
        return (List<String>) lResponse.getResponse();
    }


    public boolean markSubmissionComplete(String iSubmission, String iFTPUser) {
        APTRequest lRequest = new APTRequest("markSubmissionComplete",
            new Object[] { iSubmission, iFTPUser },
            new Class[] { String.class, String.class });
        APTResponse lResponse = sendRequest( lRequest );
        // Comparing with Boolean.TRUE turns the missing response of a failed call into false
        // rather than a null unboxing error.
        return Boolean.TRUE.equals(lResponse.getResponse());
    }

    public String getReceiptNotificationText() {
        APTRequest lRequest = new APTRequest("getReceiptNotificationText");
        APTResponse lResponse = sendRequest(lRequest);
        return (String) lResponse.getResponse();
    }

    public void setReceiptNotificationText( String iText ) {
        APTRequest lRequest = new APTRequest("setReceiptNotificationText",
                new Object[] {iText},
                new Class[] { String.class });
        sendRequest(lRequest);
    }
}
