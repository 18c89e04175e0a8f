package edu.belsavel.apt;

import edu.belsavel.apt.horizons.HorizonsServerImpl;
import edu.belsavel.apt.hst.AddressServerImpl;
import edu.belsavel.apt.hst.OpportunityServerImpl;
import edu.belsavel.apt.hst.StatusServerImpl;
import edu.belsavel.apt.jwst.PureParallelSlotServerImpl;

import java.util.Properties;

public interface APTServer extends Server {

    /**
     * Used by APTServerClient as its client name.
     */
    public static final String SERVER_NAME = "APT Server";

    /**
     * APTServerClient sends requests named ping, version and versionInfo, matching these method
     * names.
     */
    public boolean ping();

    public Integer version();

    public String[] versionInfo();

    /**
     * Test state can be changed at runtime through setTest, unlike the ID and submission servers,
     * whose test variants are separate getters.
     */
    public boolean isTest();

    public void setTest(boolean iTest);

    public void stop();

    public String getDeploymentNote();

    @Deprecated
    public APTIDServerImpl getIDServer();

    /**
     * APTIDClient calls these four ID getters: the two JWST forms for mission JWST, the other two
     * for any other mission, each chosen by the test flag.
     */
    public APTIDServerImpl getIDServer(Properties iProperties);

    @Deprecated
    public APTIDServerImpl getTestIDServer();

    public APTIDServerImpl getTestIDServer(Properties iProperties);

    //JWST-specific servers
    @Deprecated
    public APTIDServerImpl getJwstIDServer();

    public APTIDServerImpl getJwstIDServer(Properties iProperties);

    @Deprecated
    public APTIDServerImpl getJwstTestIDServer();

    public APTIDServerImpl getJwstTestIDServer(Properties iProperties);

    @Deprecated
    public APTSubmissionServerImpl getPhaseISubmissionServer();

    public APTSubmissionServerImpl getPhaseISubmissionServer(Properties iProperties);

    @Deprecated
    public APTSubmissionServerImpl getPhaseIISubmissionServer();

    public APTSubmissionServerImpl getPhaseIISubmissionServer(Properties iProperties);

    @Deprecated
    public APTSubmissionServerImpl getPhaseITestSubmissionServer();

    public APTSubmissionServerImpl getPhaseITestSubmissionServer(Properties iProperties);

    @Deprecated
    public APTSubmissionServerImpl getPhaseIITestSubmissionServer();

    public APTSubmissionServerImpl getPhaseIITestSubmissionServer(Properties iProperties);

    @Deprecated
    public APTSubmissionServerImpl getJwstPhaseISubmissionServer();

    public APTSubmissionServerImpl getJwstPhaseISubmissionServer(Properties iProperties);

    @Deprecated
    public APTSubmissionServerImpl getJwstPhaseIISubmissionServer();

    public APTSubmissionServerImpl getJwstPhaseIISubmissionServer(Properties iProperties);

    @Deprecated
    public APTSubmissionServerImpl getJwstPhaseITestSubmissionServer();

    public APTSubmissionServerImpl getJwstPhaseITestSubmissionServer(Properties iProperties);

    @Deprecated
    public APTSubmissionServerImpl getJwstPhaseIITestSubmissionServer();

    public APTSubmissionServerImpl getJwstPhaseIITestSubmissionServer(Properties iProperties);

    /**
     * The MOSS and mail servers have only the no-argument form and take no properties.
     */
    public MOSSServerImpl getMossServer();

    public MailServerImpl getMailServer();

    public AddressServerImpl getAddressServer(Properties iProperties);

    public OpportunityServerImpl getOpportunityServer(Properties iProperties);

    public StatusServerImpl getHstStatusServer(Properties iProperties);

    /**
     * The JWST status server shares the StatusServerImpl simple name with the imported HST one, so
     * it is written fully qualified.
     */
    public edu.belsavel.apt.jwst.StatusServerImpl getJwstStatusServer(Properties iProperties);

    //Management Calls
    @Deprecated
    public APTSubmissionServerImpl getPhaseISubmissionServerManager();

    /**
     * Manager variants return the same APTSubmissionServerImpl type as the plain submission
     * getters, split again by phase, test and mission.
     */
    public APTSubmissionServerImpl getPhaseISubmissionServerManager(Properties iProperties);

    @Deprecated
    public APTSubmissionServerImpl getPhaseITestSubmissionServerManager();

    public APTSubmissionServerImpl getPhaseITestSubmissionServerManager(Properties iProperties);

    @Deprecated
    public APTSubmissionServerImpl getPhaseIISubmissionServerManager();

    public APTSubmissionServerImpl getPhaseIISubmissionServerManager(Properties iProperties);

    @Deprecated
    public APTSubmissionServerImpl getPhaseIITestSubmissionServerManager();

    public APTSubmissionServerImpl getPhaseIITestSubmissionServerManager(Properties iProperties);

    @Deprecated
    public APTSubmissionServerImpl getJwstPhaseISubmissionServerManager();

    public APTSubmissionServerImpl getJwstPhaseISubmissionServerManager(Properties iProperties);

    @Deprecated
    public APTSubmissionServerImpl getJwstPhaseITestSubmissionServerManager();

    public APTSubmissionServerImpl getJwstPhaseITestSubmissionServerManager(Properties iProperties);

    @Deprecated
    public APTSubmissionServerImpl getJwstPhaseIISubmissionServerManager();

    public APTSubmissionServerImpl getJwstPhaseIISubmissionServerManager(Properties iProperties);

    @Deprecated
    public APTSubmissionServerImpl getJwstPhaseIITestSubmissionServerManager();

    public APTSubmissionServerImpl getJwstPhaseIITestSubmissionServerManager(Properties iProperties);

    //Proper Check Server
    public ProperServerImpl getProperServer(Properties iProperties);

    //Horizons Check
    public HorizonsServerImpl getHorizonsServer(Properties iProperties);

    // Return a PureParallelSlotServerImpl for JWST
    public PureParallelSlotServerImpl getPureParallelSlotServer(Properties iProperties);

}
