/*
 * HST version of SubmissionNotifier. It parses a submitted proposal from bytes and reads the
 * fields the base class needs (Phase1 ID, PI last name, title) through XmlPath paths into the
 * proposal XML. It also derives the submission counter and the list of addresses to notify.
 */
package edu.belsavel.apt.hst;

import edu.belsavel.apt.SubmissionNotifier;
import edu.belsavel.utilities.XmlPath;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class HstSubmissionNotifier extends SubmissionNotifier {

    public HstSubmissionNotifier(String iEmailFromAddress, boolean iTest) {
        super(iEmailFromAddress, "HST", iTest);
    }
    
    @Override
    protected Document getDocument(byte[] iProposal) throws JDOMException, IOException {
        final ByteArrayInputStream lStream = new ByteArrayInputStream(iProposal);
        final SAXBuilder lBuilder = new SAXBuilder();
        // Do not resolve external entities or DTDs from submitted proposals.
        lBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        lBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        lBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return lBuilder.build(lStream);
    }
    
    @Override
    protected String getPhase1ID(Element iProposal) {
        return XmlPath.get(iProposal, "@Phase1ID");
    }

    @Override
    protected String getPILastName(Element iProposal) {
        return XmlPath.get(iProposal, "ProposalInformation", "PrincipalInvestigator", "@LastName");
    }

    @Override
    protected String getTitle(Element iProposal) {
        return XmlPath.get(iProposal, "ProposalInformation", "Title");
    }
    
    /**
     * Picks the ToolDataItem whose Key is TestSubmissionData in test mode, or SubmissionData
     * otherwise, and returns the SubmissionCounter attribute of its SubmissionData child. The
     * first match wins, and an empty string means no item matched.
     */
    protected String getSubmissionNumber(Element iProposal, boolean iTest) {
        final String lSubmissionDataKey = iTest ? "TestSubmissionData" : "SubmissionData";
        for (Element lElement : XmlPath.getAll(iProposal, "ToolData", "ToolDataItem")) {
            if (lElement.getAttributeValue("Key").equals(lSubmissionDataKey)) {
                return XmlPath.get(lElement, "SubmissionData", "@SubmissionCounter");
            }
        }
        return "";
    }
    
    protected String getEmailList(Element iProposal) {
        // The PI email comes first, then each co-investigator email after ", ". Co-investigators
        // without an EMail attribute are skipped, so PI P with co-investigators C1 and one with no
        // email gives "P, C1".
        final StringBuilder lMailList = new StringBuilder();
        lMailList.append(XmlPath.get(iProposal, "ProposalInformation", "PrincipalInvestigator", "@EMail"));

        for (final Element lCoI : XmlPath.getAll(iProposal, "ProposalInformation", "CoInvestigator")) {
            final String email = lCoI.getAttributeValue("EMail");
            if (email != null) {
                lMailList.append(", ");
                lMailList.append(email);
            }
        }

        return lMailList.toString();
    }

}
