package edu.belsavel.interfaces.proper;

import java.io.IOException;
import java.util.Properties;

import org.jdom2.Document;
import org.jdom2.JDOMException;

/**
 * Stand-in for the ProPer people and institution directory client (not yet written).
 */
public class ProPerClient {

    public enum Role { JWST_PC, HST_PC }

    public ProPerClient(Properties iProps) {
    }

    public Document findPeople(String iName) throws JDOMException, IOException {
        throw new UnsupportedOperationException("not yet written");
    }

    public Document getPeople(String iIds) throws JDOMException, IOException {
        throw new UnsupportedOperationException("not yet written");
    }

    public Document getInstitutions(String iIds) throws JDOMException, IOException {
        throw new UnsupportedOperationException("not yet written");
    }

    public Document getPeopleWithRoles(String iName, Role... iRoles) throws JDOMException, IOException {
        throw new UnsupportedOperationException("not yet written");
    }

    public Document getInvestigators(String iMission, Integer iProposalID) throws JDOMException, IOException {
        throw new UnsupportedOperationException("not yet written");
    }
}
