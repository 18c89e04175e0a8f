/*
 * Client side of the proposal ID service. It builds named requests for getNextProposalID,
 * getCurrentProposalID and setCurrentProposalID, sends them through the inherited sendRequest, and
 * casts each response value to the type the server method returns. The mission and test flag given
 * at construction decide, in getServer, which of four ID servers the APTServer hands back.
 */
package edu.belsavel.apt;

import java.util.Properties;

public class APTIDClient extends AptClient<APTIDServerImpl> {

    //Local Fields*****************************************************************************************************/
    private APTServers.Mission fMission = APTServers.Mission.HST;
    private boolean fTest = false;

    //Constructors*****************************************************************************************************/
    public APTIDClient(APTServers.Mission iMission, boolean iTest) {
        // The timeout comes from the system property apt.id.timeout, which must hold an integer or
        // Integer.parseInt throws. With a mission printing as HST and test true, the name reads
        // "HST Test ID".
        super(String.format("%s %sID", iMission, (iTest ? "Test " : "")), Integer.parseInt(System.getProperty("apt.id.timeout")), true);
        fMission = iMission;
        fTest = iTest;
    }


    //Class Methods****************************************************************************************************/
    @Override
    protected APTIDServerImpl getServer() {
        APTServer aptServer = getAPTServer();
        Properties lProps = getPropertiesForServer();
        // Only JWST gets the JWST ID servers; every other mission falls through to the general
        // ones, each split by the test flag.
        if (fMission == APTServers.Mission.JWST) {
            return (fTest ? aptServer.getJwstTestIDServer(lProps) : aptServer.getJwstIDServer(lProps));
        } else {
            return (fTest ? aptServer.getTestIDServer(lProps) : aptServer.getIDServer(lProps));

        }
    }

    public String getNextProposalID(String iEmailAddress, String iIP) {

        APTRequest lRequest = new APTRequest("getNextProposalID", new Object[]{iEmailAddress, iIP}, new Class[]{String.class, String.class});
        APTResponse lResponse = sendRequest(lRequest);
        return (String) lResponse.getResponse();
    }

    public int getCurrentProposalID() {

        APTRequest lRequest = new APTRequest("getCurrentProposalID");
        APTResponse lResponse = sendRequest(lRequest);
        // The response is cast to Integer and unboxed, so a null response value throws
        // NullPointerException here.
        return (Integer) lResponse.getResponse();
    }

    public void setCurrentProposalID(Integer iNewNextID) {

        APTRequest lRequest = new APTRequest("setCurrentProposalID", new Object[]{iNewNextID}, new Class[]{Integer.class});
        sendRequest(lRequest);
    }
}
