/*
 * Client that picks one of eight remote submission servers from a mission, a phase and a test
 * flag, then sends named calls to it. getServer resolves the server through the APTServer and this
 * client's properties, and each request method packs a method name, its arguments and their
 * parameter types into an APTRequest, sends it and casts the reply.
 */
package edu.belsavel.apt;

import java.util.Properties;

public class APTSubmissionClient extends AptClient<APTSubmissionServerImpl> {

  private final APTServers.Mission fObservatory;
  private final APTServers.Phase fPhase;
  private final boolean fTest;

  public APTSubmissionClient(APTServers.Mission iObservatory, APTServers.Phase iPhase, boolean iTest) {
    // The client's label joins the string forms of the mission and phase with a suffix that
    // depends on the test flag.
    super(iObservatory + " " + iPhase + (iTest ? " Test Submission" : " Submission"), 0, true);
    fObservatory = iObservatory;
    fPhase = iPhase;
    fTest = iTest;
  }

  @Override
  protected APTSubmissionServerImpl getServer() {
    APTServer lAPTServer = getAPTServer();
    Properties lProps = getPropertiesForServer();
    // Any mission other than JWST falls through to the HST servers, and any phase other than
    // PHASEI selects a Phase II server.
    if (fObservatory == APTServers.Mission.JWST) {
      if (fPhase == APTServers.Phase.PHASEI) {
        return fTest ? lAPTServer.getJwstPhaseITestSubmissionServer(lProps) : lAPTServer.getJwstPhaseISubmissionServer(lProps);
      } else {
        return fTest ? lAPTServer.getJwstPhaseIITestSubmissionServer(lProps) : lAPTServer.getJwstPhaseIISubmissionServer(lProps);
      }
    } else {
      if (fPhase == APTServers.Phase.PHASEI) {
        return fTest ? lAPTServer.getPhaseITestSubmissionServer(lProps) : lAPTServer.getPhaseISubmissionServer(lProps);
      } else {
        return fTest ? lAPTServer.getPhaseIITestSubmissionServer(lProps) : lAPTServer.getPhaseIISubmissionServer(lProps);
      }
    }
  }

  public int[] getSubmissionCounters(String iProposalID, int[] iDefaults) {
    // The Class array lists the parameter types in the same order as the argument array.
    APTRequest lRequest = new APTRequest("getSubmissionCounters", new Object[] { iProposalID, iDefaults }, new Class[] { String.class, int[].class });
    APTResponse lResponse = sendRequest(lRequest);
    // The cast expects an int[] reply, so a reply of any other type throws ClassCastException
    // here.
    return (int[]) lResponse.getResponse();
  }

  public APTSubmissionServer.SubmissionReceipt submitAndVerifyFiles(String iProposalID,
                                                                    String[] iFilenames,
                                                                    byte[][] iFileContents) {
    APTRequest lRequest = new APTRequest("submitAndVerifyFiles",
                                         new Object[] { iProposalID, iFilenames, iFileContents },
                                         new Class[] { String.class, String[].class, byte[][].class});
    APTResponse lResponse = sendRequest(lRequest);
    return (APTSubmissionServer.SubmissionReceipt) lResponse.getResponse();
  }
}
