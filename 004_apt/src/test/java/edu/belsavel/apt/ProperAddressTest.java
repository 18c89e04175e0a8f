/*
 * Queries the investigator and address clients on the running server and checks the records for
 * fixed proposals and people. Address records are String arrays with fixed positions. Lookups that
 * match nothing give null or an empty collection rather than throwing.
 */
package edu.belsavel.apt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.belsavel.apt.hst.AddressClient;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ProPer and address services through their clients against the started server, which
 * answer from the ProPer stand-in's directory (stubs/src/main/resources/proper-directory.xml).
 */
public class ProperAddressTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ServerProcess.ensureServer();
    }

    @Test
    public void investigatorsAndPiOfAProposal() {
        ProperClient lClient = APTServers.proper(false);
        // The same proposal number gives different sets under different missions, and a number
        // unknown to a mission gives an empty set.
        assertEquals(new HashSet<>(Arrays.asList("1001", "1002", "1003")), lClient.getInvestigators(APTServers.Mission.HST, 15000));
        assertEquals(new HashSet<>(Arrays.asList("1003", "1004")), lClient.getInvestigators(APTServers.Mission.JWST, 1234));
        assertTrue(lClient.getInvestigators(APTServers.Mission.JWST, 15000).isEmpty());
        assertEquals("Alvarez", lClient.getPiLastName(APTServers.Mission.HST, 15000));
        // A proposal with no PI gives null.
        assertNull(lClient.getPiLastName(APTServers.Mission.HST, 15002));
    }

    @Test
    public void addressesByNameWithTheirInstitutions() {
        // A lowercase name finds records stored with a capital, so the match ignores case.
        List<String[]> lAlvarez = APTServers.address(false).lookupAddress("alvarez");
        assertEquals(2, lAlvarez.size());
        // Positions 0 to 3 hold last, first and middle name and the institution address; 7 holds
        // the email, 9 the id, 10 the country and 11 the state.
        assertArrayEquals(new String[]{"Alvarez", "Maria", "L.", "Lakeside University, 100 Lake Road, Baltimore MD 21218",
                "Dr.", "", "+1 410 555 0101", "alvarez@lakeside.example", "N", "1001", "USA", "MD", "501", "N", "N"}, lAlvarez.get(0));
        assertEquals("1004", lAlvarez.get(1)[9]);
        assertEquals("Y", lAlvarez.get(1)[13]);
        assertTrue(APTServers.address(false).lookupAddress("Nobody").isEmpty());
    }

    @Test
    public void uniqueAddressByIdOrByNameAndEmailOrAddress() {
        AddressClient lClient = APTServers.address(false);
        // ESA and CSA funding come from the institution.
        String[] lChen = lClient.lookupUniqueAddress("1003");
        assertEquals("Chen CAN QC N Y", String.join(" ", lChen[0], lChen[10], lChen[11], lChen[8], lChen[14]));
        assertNull(lClient.lookupUniqueAddress("999"));
        // The last name matches despite its case and the email matches, so the record is found
        // even though the first name "x" and the address "x" do not match.
        String[] lTom = lClient.lookupUniqueAddress(new String[]{"ALVAREZ", "x", null, "x", null, null, null, "Tom.Alvarez@lakeside.example"});
        assertEquals("Tom", lTom[1]);
        // A lowercase first name with a matching address finds the record despite a different
        // email.
        String[] lMartin = lClient.lookupUniqueAddress(new String[]{"Martin", "jean", null,
                "Observatoire du Rhone, 9 avenue Centrale, 69000 Lyon", null, null, null, "other@mail.example"});
        assertEquals("1002 Y N", String.join(" ", lMartin[9], lMartin[8], lMartin[14]));
        // The same last name with a different first name and address matches nothing and gives
        // null.
        assertNull(lClient.lookupUniqueAddress(new String[]{"Martin", "Paul", null, "elsewhere", null, null, null, "other@mail.example"}));
    }
}
