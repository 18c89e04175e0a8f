/*
 * Answers investigator lookups by asking a ProPerClient for an XML investigator document per
 * mission and proposal number, then reading attributes from the root element's children. Both
 * lookups fetch the same document. One collects the non-empty id attributes into a set; the other
 * takes the lastName of a child marked isPI="Y". I/O and parse failures are logged and rethrown as
 * IllegalStateException, so callers never see a partial result.
 */
package edu.belsavel.apt;

import edu.belsavel.interfaces.proper.ProPerClient;
import edu.belsavel.utilities.StringUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;

public class ProperServerImpl extends AptServlet implements ProperServer {

    protected static final Logger logger = Logger.getLogger(ProperServerImpl.class.getName());

    private final ProPerClient fProPerClient;

    public ProperServerImpl(Properties iProps) {
        logger.info("Starting Proper Server");
        // A single ProPerClient is built from the given properties and used by every lookup; main
        // passes null properties here.
        fProPerClient = new ProPerClient(iProps);
    }

    @Override
    public Set<String> getInvestigators(APTServers.Mission iMission, Integer iProposalID) {
        logger.info(String.format("Get investigators for %s %d", iMission, iProposalID));
        Set<String> lInvestigators = new HashSet<>();
        try {
            // The mission is sent by its enum constant name, for example HST becomes "HST".
            Document lDocument = fProPerClient.getInvestigators(iMission.name(), iProposalID);
            for (Element lInvestigator : lDocument.getRootElement().getChildren()) {
                String lID = lInvestigator.getAttributeValue("id");
                // Children with a missing or empty id are skipped, and repeated ids collapse into
                // one set entry.
                if (!StringUtils.isNullOrEmpty(lID)) lInvestigators.add(lID);
            }
        } catch (IOException | JDOMException e) {
            logger.log(Level.SEVERE, "Error obtaining investigators", e);
            throw new IllegalStateException("Error obtaining investigators", e);
        }
        logger.info("Found: " + lInvestigators);
        return lInvestigators;
    }

    @Override
    @Deprecated
    public Set<String> getInvestigators(APTServers.Mission iMission, Integer iProposalID, String iProposalType) {
        return getInvestigators(iMission, iProposalID);
    }

    @Override
    public String getPiLastName(APTServers.Mission iMission, Integer iProposalNumber) {
        logger.info(String.format("Get PI last name for %s %d", iMission, iProposalNumber));
        String lastName = null;
        try {
            Document lDocument = fProPerClient.getInvestigators(iMission.name(), iProposalNumber);
            for (Element lInvestigator : lDocument.getRootElement().getChildren()) {
                // If several children carry isPI="Y", the last one's lastName wins; if none does,
                // null is returned.
                if ("Y".equals(lInvestigator.getAttributeValue("isPI"))) {
                    lastName = lInvestigator.getAttributeValue("lastName");
                }
            }
        } catch (IOException | JDOMException e) {
            logger.log(Level.SEVERE, "Error looking up PI Last Name: " + e);
            throw new IllegalStateException("Error looking up PI Last Name", e);
        }
        logger.info("Found: " + lastName);
        return lastName;
    }

    @Override
    public String asString() {
        return "Proper Server";
    }

    public static void main(String[] iArgs) {
        // The results of these two lookups are not used; they appear only in the log output.
        ProperServer server = new ProperServerImpl(null);
        server.getInvestigators(APTServers.Mission.HST, 12065);
        server.getInvestigators(APTServers.Mission.JWST, 1055);
    }

}
