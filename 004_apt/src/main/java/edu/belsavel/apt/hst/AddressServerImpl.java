/*
 * Resolves people and their addresses through a ProPerClient and returns each person as a 15-slot
 * String array. A name search collects person IDs from findPeople. lookupUniqueAddresses then
 * fetches those people in one getPeople call, and populateCountryStateEsa fills the
 * institution-derived slots with one getInstitutions call. Lookup by partial record reuses the
 * name search and picks a match, while lookup by ID goes straight to the batch fetch. ProPer and
 * XML failures surface as IllegalStateException. The batch fetch is synchronized on the instance,
 * so its ProPer round trips run one at a time.
 */
package edu.belsavel.apt.hst;

import edu.belsavel.apt.AptServlet;
import edu.belsavel.interfaces.proper.ProPerClient;
import edu.belsavel.utilities.XmlPath;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;

public class AddressServerImpl extends AptServlet implements AddressServer {
    
    private final static Logger logger = Logger.getLogger(AddressServer.class.getName());
    /**
     * Created once from the constructor properties and shared by every lookup on this instance.
     */
    private final ProPerClient fProPerClient;
    
    public AddressServerImpl(Properties iProps) {
        writeLogEntry("Starting Address Server: " + iProps);
        fProPerClient = new ProPerClient(iProps);
    }
    
    private void doBadStuff(String iLastName) {
        if ("!HANG!".equals(iLastName)) {
            try {
                Thread.sleep(70000);
            } catch (InterruptedException ex) {
                Logger.getLogger(AddressServerImpl.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    /**
     * If XmlPath.getAll returns null, the empty list created here is returned. Otherwise the
     * result keeps the order of the IDs in the search response.
     */
    public ArrayList<String[]> lookupAddress(String iName) {
        writeLogEntry(">>>>> Addresses requested for: " + iName);
        ArrayList<String[]> lAddresses = new ArrayList<String[]>();
        try {
            doBadStuff(iName);
            Document lDoc = fProPerClient.findPeople(iName);
            List<Element> persons = XmlPath.getAll(lDoc.getRootElement(),"person");
            if(persons != null){
                int counter = 0;
                // Sized to the person count so that each @id lands in its own slot, in document
                // order.
                String[] ids = new String[persons.size()];
                for (Element person : persons) {
                    ids[counter++] = XmlPath.get(person,"@id");
                }
                lAddresses = lookupUniqueAddresses(ids);
                      
            }
        } catch (MalformedURLException ex) {
            Logger.getLogger(AddressServerImpl.class.getName()).log(Level.SEVERE, null, ex);
            throw new IllegalStateException("Error looking up addresses for " + iName, ex);
        } catch (IOException ex) {
            Logger.getLogger(AddressServerImpl.class.getName()).log(Level.SEVERE, null, ex);
            throw new IllegalStateException("Error looking up addresses for " + iName, ex);
        } catch (JDOMException e) {
            e.printStackTrace();
            throw new IllegalStateException("Error looking up addresses for " + iName, e);
        } 
        writeLogEntry("<<<<< Found: " + lAddresses.size());
        return lAddresses;
    }

    /**
     * Precondition: a non-null iAddress needs at least eight slots, because slots 0, 1, 3 and 7
     * are read. Candidates come from a name search on slot 0. The first candidate wins if it
     * matches last name and email, or last name, first name and institution, all ignoring case.
     * Returns null when iAddress or its first slot is null, or when nothing matches.
     */
    public String[] lookupUniqueAddress(String[] iAddress) {
        writeLogEntry(">>>>> Address requested for: " + Arrays.deepToString(iAddress));
        if (iAddress != null && iAddress[0] != null) {
            List<String[]> lAddresses = lookupAddress(iAddress[0]);
            for (String[] lAddress : lAddresses) {
                if (lAddress[0].equalsIgnoreCase(iAddress[0])
                        && lAddress[7].equalsIgnoreCase(iAddress[7])) {
                    writeLogEntry("<<<<< Found: " + Arrays.deepToString(lAddress));
                    return lAddress;
                } else if (lAddress[0].equalsIgnoreCase(iAddress[0])
                        && lAddress[1].equalsIgnoreCase(iAddress[1])
                        && lAddress[3].equalsIgnoreCase(iAddress[3])) {
                    writeLogEntry("<<<<< Found: " + Arrays.deepToString(lAddress));
                    return lAddress;
                }
            }
        }
        writeLogEntry(">>>>> Found No Address");
        return null;
    }    
    
    /**
     * Wraps the single ID in the batch fetch and returns its record, or null when ProPer returns
     * no person with that ID.
     */
    public synchronized String[] lookupUniqueAddress(String iUniqueID) {
        List<String[]> lAddresses = lookupUniqueAddresses(new String[]{iUniqueID});
        if (!lAddresses.isEmpty())
        return lAddresses.get(0);
        
        return null;
    }
    
    /**
     * Result order follows iUniqueIDs, not the response. IDs absent from the response are dropped,
     * and a duplicated ID yields the same array object twice.
     */
    private synchronized ArrayList<String[]> lookupUniqueAddresses(String[] iUniqueIDs) {
        
        writeLogEntry(">>>>> Address requested for: " + Arrays.toString(iUniqueIDs));
        
        Map<String, String[]> lAddressMap = new HashMap<String, String[]>();
        ArrayList<String[]> lAddresses = new ArrayList<String[]>();
                
        try {
            // Joins the IDs with a trailing comma; for example {"7","9"} becomes "7,9,".
            StringBuilder lBuilder=new StringBuilder();
            for(String lID : iUniqueIDs){
                lBuilder.append(lID).append(',');                
            }

            Document lDoc = fProPerClient.getPeople(lBuilder.toString());
            List<Element> persons = XmlPath.getAll(lDoc.getRootElement(),"person");
            if(persons != null){
                for (Element person : persons) {
                    String lID = XmlPath.get(person, "@id");
                    // Slot layout shared with lookupUniqueAddress and populateCountryStateEsa: 0
                    // last name, 1 first name, 3 institution, 7 email, 9 ID, 12 institution ID.
                    // Slots 8, 10, 11 and 14 are set again later when the institution is found.
                    String[] lAddress = new String[15];
                    // The array goes into the map before it is filled. The writes below still show
                    // through because the map holds the same reference.
                    lAddressMap.put(lID,lAddress);
                  lAddress[0] = XmlPath.get(person, "@lastName"); //lastname
                  lAddress[1] = XmlPath.get(person, "@firstName"); //firstname
                  lAddress[2] = XmlPath.get(person, "@middleName"); //middle name/initials
                  lAddress[3] = XmlPath.get(person, "@institution"); //address
                  lAddress[4] =  XmlPath.get(person, "@honorific");//title
                  lAddress[5] = XmlPath.get(person, "@suffix"); //suffix
                  lAddress[6] = XmlPath.get(person, "@phone"); //phone
                  lAddress[7] = XmlPath.get(person,"@email");//email
                  lAddress[8] = ""; //esaPI, set from the institution
                  lAddress[9] = lID; //externalID
                  lAddress[10] = ""; //country code
                  lAddress[11] = ""; //state code
                  lAddress[12] = XmlPath.get(person, "@institutionId"); //address ID/institution Id
                  lAddress[13] = XmlPath.get(person, "@retired"); //retired status 
                  lAddress[14] =  XmlPath.get(person, ""); //csaPI, set from the institution
                }
            
            }
        } catch (JDOMException | IOException e) {
            e.printStackTrace();
            throw new IllegalStateException("Error looking up addresses for " + Arrays.toString(iUniqueIDs), e);
        }

        for(String lID : iUniqueIDs){
            if(lAddressMap.containsKey(lID)){
                lAddresses.add(lAddressMap.get(lID));
            }
        }
        
     // Runs after the ID filtering, so only records that are returned take part in the institution
     // query.
     populateCountryStateEsa(lAddresses); 
     writeLogEntry("<<<<< Found: " + lAddresses);
     return lAddresses;
    }

    /**
     * Mutates the given arrays in place using one getInstitutions call for every institution ID in
     * slot 12. Each record whose institution is found gets slots 8 and 14 set to "Y" or "N" for an
     * esa or csa funding agency (case ignored), slot 10 the country and slot 11 the state or
     * province. Records with no matching institution keep their earlier values.
     */
    private void populateCountryStateEsa(List<String[]> iAddresses) {
        
        try{
            StringBuilder lBuilder=new StringBuilder();
            for(String[] iAddress: iAddresses) {
                lBuilder.append(iAddress[12]).append(',');
            }

            Document lDoc = fProPerClient.getInstitutions(lBuilder.toString());

            // Converting the list to a map
            Map<String, Element> institutionMap = new HashMap<>();
            for (Element institution : XmlPath.getAll(lDoc.getRootElement(),"institution")){
                // If an institution ID repeats, the last element seen wins.
                institutionMap.put(XmlPath.get(institution, "@id"), institution);
            }

            // Updating addresses:
            for(String[] iAddress: iAddresses) {
                final Element institution = institutionMap.get(iAddress[12]);
                if (institution != null) {
                    iAddress[8] = "esa".equalsIgnoreCase(XmlPath.get(institution,"@fundingAgency")) ? "Y" : "N";
                    iAddress[10] = XmlPath.get(institution, "@country");
                    iAddress[11] = XmlPath.get(institution, "@stateProvince");
                    iAddress[14] = "csa".equalsIgnoreCase(XmlPath.get(institution,"@fundingAgency")) ? "Y" : "N";
                }
            }
        } catch (IOException | JDOMException e) {
            e.printStackTrace();
            throw new IllegalStateException("Error looking up the institutions of addresses", e);
        }        
    }

    @Deprecated
    public String lookupPCAddress(Integer iProposalID) throws IOException {
        return null;
    }

    private void writeLogEntry(String iLogEntry) {
        logger.log(Level.INFO, iLogEntry);
    }
    
    public String asString() {
        return toString();
    }
    
    /**
     * Also serves as asString, so the server description includes the ProPer client's own string
     * form.
     */
    public String toString() {
        return "Address Server: Proper[" + fProPerClient + "]";
    }
}
