package edu.belsavel.interfaces.proper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * Stand-in for the ProPer people and institution directory client. It answers from a small XML
 * directory named by the setting {@code apt.proper.directory} (a file, else a class path
 * resource; by default {@code /proper-directory.xml}): {@code person} and {@code institution}
 * elements, and {@code proposal} elements listing their {@code investigator}s. Each search reads
 * the directory afresh.
 */
public class ProPerClient {

    public enum Role { JWST_PC, HST_PC }

    private static final String DIRECTORY_PROPERTY = "apt.proper.directory";

    private final String fDirectory;

    public ProPerClient(Properties iProps) {
        String lDirectory = iProps == null ? null : iProps.getProperty(DIRECTORY_PROPERTY);
        fDirectory = lDirectory != null ? lDirectory : System.getProperty(DIRECTORY_PROPERTY, "/proper-directory.xml");
    }

    /**
     * The people whose last name, or first and last name, is iName (case ignored).
     */
    public Document findPeople(String iName) throws JDOMException, IOException {
        Element lPeople = new Element("people");
        for (Element lPerson : read().getChildren("person")) {
            if (isNamed(lPerson, iName)) {
                lPeople.addContent(lPerson.clone());
            }
        }
        return new Document(lPeople);
    }

    /**
     * The people with the given comma-separated ids.
     */
    public Document getPeople(String iIds) throws JDOMException, IOException {
        return withIds("people", "person", iIds);
    }

    /**
     * The institutions with the given comma-separated ids.
     */
    public Document getInstitutions(String iIds) throws JDOMException, IOException {
        return withIds("institutions", "institution", iIds);
    }

    /**
     * The people named iName (as in findPeople) who hold at least one of the roles.
     */
    public Document getPeopleWithRoles(String iName, Role... iRoles) throws JDOMException, IOException {
        Document lDocument = findPeople(iName);
        for (Element lPerson : lDocument.getRootElement().getChildren("person").toArray(new Element[0])) {
            List<String> lRoles = Arrays.asList(lPerson.getAttributeValue("roles", "").split(" "));
            if (Arrays.stream(iRoles).noneMatch(r -> lRoles.contains(r.name()))) {
                lPerson.detach();
            }
        }
        return lDocument;
    }

    /**
     * The investigators of a proposal of the mission (HST or JWST): one element each with the
     * person's id, isPI (Y or N), firstName and lastName; none when the proposal is unknown.
     */
    public Document getInvestigators(String iMission, Integer iProposalID) throws JDOMException, IOException {
        Element lDirectory = read();
        Element lInvestigators = new Element("investigators");
        for (Element lProposal : lDirectory.getChildren("proposal")) {
            if (lProposal.getAttributeValue("mission").equalsIgnoreCase(iMission)
                    && String.valueOf(iProposalID).equals(lProposal.getAttributeValue("id"))) {
                for (Element lInvestigator : lProposal.getChildren("investigator")) {
                    String lId = lInvestigator.getAttributeValue("person");
                    Element lPerson = lDirectory.getChildren("person").stream()
                            .filter(p -> lId.equals(p.getAttributeValue("id"))).findFirst().orElse(new Element("person"));
                    lInvestigators.addContent(new Element("investigator").setAttribute("id", lId)
                            .setAttribute("isPI", lInvestigator.getAttributeValue("isPI", "N"))
                            .setAttribute("firstName", lPerson.getAttributeValue("firstName", ""))
                            .setAttribute("lastName", lPerson.getAttributeValue("lastName", "")));
                }
            }
        }
        return new Document(lInvestigators);
    }

    private static boolean isNamed(Element iPerson, String iName) {
        String lLast = iPerson.getAttributeValue("lastName");
        return iName != null && (iName.trim().equalsIgnoreCase(lLast)
                || iName.trim().equalsIgnoreCase(iPerson.getAttributeValue("firstName") + " " + lLast));
    }

    private Document withIds(String iRoot, String iName, String iIds) throws JDOMException, IOException {
        Set<String> lIds = new HashSet<>(Arrays.asList(String.valueOf(iIds).split(",")));
        Element lResult = new Element(iRoot);
        for (Element lElement : read().getChildren(iName)) {
            if (lIds.contains(lElement.getAttributeValue("id"))) {
                lResult.addContent(lElement.clone());
            }
        }
        return new Document(lResult);
    }

    private Element read() throws JDOMException, IOException {
        File lFile = new File(fDirectory);
        if (lFile.isFile()) {
            return new SAXBuilder().build(lFile).getRootElement();
        }
        try (InputStream lStream = ProPerClient.class.getResourceAsStream(fDirectory)) {
            if (lStream == null) {
                throw new IOException("ProPer directory not found: " + fDirectory);
            }
            return new SAXBuilder().build(lStream).getRootElement();
        }
    }

    @Override
    public String toString() {
        return "ProPer directory " + fDirectory;
    }
}
