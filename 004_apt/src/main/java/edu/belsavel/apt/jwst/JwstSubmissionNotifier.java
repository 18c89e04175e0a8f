/*
 * Pulls the fields for JWST submission e-mails out of an uploaded proposal. getDocument opens the
 * uploaded bytes as a JAR, finds the entry named by the ProposalFilename attribute in the
 * manifest's AptAttributes section, and parses that entry as XML without external entities or
 * DTDs. The other overrides read single values from a proposal element by XmlPath lookups. Those
 * values are the ID, PI name, title, submission counter and recipient list.
 */
package edu.belsavel.apt.jwst;

import edu.belsavel.apt.SubmissionNotifier;
import edu.belsavel.utilities.StringUtils;
import edu.belsavel.utilities.XmlPath;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class JwstSubmissionNotifier extends SubmissionNotifier {

  public JwstSubmissionNotifier(String iEmailFromAddress, boolean iTest) {
    super(iEmailFromAddress, "JWST", iTest);
  }

  @Override
  protected Document getDocument(byte[] iProposal) throws JDOMException, IOException {
    ByteArrayInputStream lStream = new ByteArrayInputStream(iProposal);
    
    JarInputStream jarStream = new JarInputStream(lStream);
    // A JAR with no manifest, or with no AptAttributes section, fails here with a
    // NullPointerException.
    String proposalName = jarStream.getManifest().getAttributes("AptAttributes").getValue("ProposalFilename");
    JarEntry lEntry = jarStream.getNextJarEntry();
    
    // Entries are scanned in stream order, so the loop stops with the stream positioned at the
    // matching entry's data; builder.build then reads only that entry.
    while(lEntry != null && !lEntry.getName().equals(proposalName)) {
      lEntry = jarStream.getNextJarEntry();
    }
    
    SAXBuilder builder = new SAXBuilder();
    // Do not resolve external entities or DTDs from submitted proposals.
    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    // If no entry matched, the loop ran out and the method returns null instead of a document.
    return lEntry == null ? null : builder.build(jarStream);
  }

  @Override
  protected String getPhase1ID(Element iProposal) {
    // Falls back to ProposalID when Phase1ID is null or empty.
    String proposalID = XmlPath.get(iProposal, new String[]{"ProposalInformation", "Phase1ID"});
    if (StringUtils.isNullOrEmpty(proposalID)) {
      proposalID = XmlPath.get(iProposal, new String[]{"ProposalInformation", "ProposalID"});
    }
    return proposalID;
  }
  
  @Override
  protected String getPILastName(Element iProposal) {
    return XmlPath.get(iProposal, new String[]{"ProposalInformation", "PrincipalInvestigator", "InvestigatorAddress", "LastName"});
  }

  @Override
  protected String getTitle(Element iProposal) {
    return XmlPath.get(iProposal, new String[]{"ProposalInformation", "Title"});
  }

  @Override
  protected String getSubmissionNumber(Element iProposal, boolean iTest) {
    List<Element> lToolData = XmlPath.getAll(iProposal, new String[]{"ToolData", "ToolData"});
    if (lToolData != null) {
      // Test submissions keep their counter under a separate ToolData name from live ones.
      String lSubmissionDataKey = iTest ? "TestSubmissionData" : "SubmissionData";
      for (Element lElement : lToolData) {
        if (lElement.getAttributeValue("Name").equals(lSubmissionDataKey)) {
          // The first matching ToolData wins; its counter value is read by the
          // "@Name=SubmissionCounter" path and turned into text, so 3 becomes "3".
          return String.valueOf(XmlPath.getInt(lElement, new String[]{"@Name=SubmissionCounter"}));
        }
      }
    }
    // An empty string is returned when there is no ToolData list or no entry matches the key.
    return "";
  }
  
  @Override
  protected String getEmailList(Element iProposal) {
    StringBuilder lMailList = new StringBuilder();
    
    // The PI's address always comes first; co-investigators follow in document order.
    lMailList.append(XmlPath.get(iProposal,
            new String[]{
      "ProposalInformation",
      "PrincipalInvestigator",
      "InvestigatorAddress",
      "EMail"}));
    
    //
    // Get the list of co-investigator email addresses.
    //
    for (Element lCoI : XmlPath.getAll(iProposal, new String[]{"ProposalInformation", "CoInvestigator"})) {
      // Co-investigators without an address are skipped, so the result looks like "pi@x, a@y" with
      // no empty slots.
      String email = XmlPath.get(lCoI, new String[]{"InvestigatorAddress", "EMail"});
      if (email != null) {
        lMailList.append(", ").append(email);
      }
    }
    
    return lMailList.toString();
  }

}
