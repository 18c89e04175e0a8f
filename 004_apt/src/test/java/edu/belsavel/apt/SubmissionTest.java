/*
 * Drives the submission and submission-manager clients against the shared APT server process, then
 * checks the results through SFTP listings, mailboxes read with MailTest, and the server's log.
 * Each test takes fresh proposal numbers from newId, so runs against the same stores do not
 * collide. Calls that are expected to fail take ConnectionManager off line, so the tests set it
 * back on line afterwards. HST proposals are built as XML text and JWST proposals as jars whose
 * manifest names the proposal entry. Most tests end by marking their submissions complete through
 * a manager.
 */
package edu.belsavel.apt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.mail.Message;

import org.junit.BeforeClass;
import org.junit.Test;

import com.jcraft.jsch.ChannelSftp;

import edu.belsavel.apt.APTServers.Mission;
import edu.belsavel.apt.APTServers.Phase;

/**
 * Submissions and their management through the clients of APTServers against the started server,
 * with the SFTP, SMTP and database stand-ins.
 */
public class SubmissionTest {

    /**
     * SFTP account used to list upload folders and passed as the user to the manager's find and
     * mark calls.
     */
    private static final String FTP_USER = "newprop";

    /** Proposal numbers of this run (ten a second), away from those of earlier runs. */
    private static int sNextId = 100000 + (int) (System.currentTimeMillis() / 1000 % 80000) * 10;

    @BeforeClass
    public static void startServer() throws Exception {
        // Starts the server process unless another test class in this JVM already has.
        ServerProcess.ensureServer();
    }

    /**
     * Synchronized so that concurrent callers never get the same number; the post-increment hands
     * out the old value.
     */
    private static synchronized String newId() {
        return String.valueOf(sNextId++);
    }

    /** The file names in an upload folder, as newprop sees them over SFTP. */
    static List<String> files(String iFolder) throws Exception {
        List<String> lNames = new ArrayList<>();
        // SFTPClient is closed by try-with-resources once the listing has been read.
        try (SFTPClient lClient = new SFTPClient(FTP_USER, "localhost")) {
            // ls returns untyped entries; each one is cast to ChannelSftp.LsEntry to get its file
            // name.
            for (Object lEntry : lClient.getChannel().ls(iFolder)) {
                lNames.add(((ChannelSftp.LsEntry) lEntry).getFilename());
            }
        }
        return lNames;
    }

    private static String hstProposal(String iId, String iPiMail, String iCoIMail) {
        // The PI and the first CoInvestigator have e-mail addresses and the second CoInvestigator
        // has none. The TestSubmissionData item holds counter 9 and SubmissionData holds 4; these
        // are the numbers the mail subjects quote below.
        return "<HstProposal Phase1ID='" + iId + "'><ProposalInformation><Title>Dust in M31</Title>"
                + "<PrincipalInvestigator LastName='Leavitt' EMail='" + iPiMail + "'/>"
                + "<CoInvestigator EMail='" + iCoIMail + "'/><CoInvestigator/></ProposalInformation>"
                + "<ToolData><ToolDataItem Key='TestSubmissionData'><SubmissionData SubmissionCounter='9'/></ToolDataItem>"
                + "<ToolDataItem Key='SubmissionData'><SubmissionData SubmissionCounter='4'/></ToolDataItem></ToolData>"
                + "</HstProposal>";
    }

    /** A JWST proposal file: a jar whose manifest names the proposal XML among other entries. */
    private static byte[] jwstProposal(String iId, String iPiMail) throws Exception {
        // The proposal entry is named in a named manifest section, AptAttributes, rather than in
        // the main attributes.
        Manifest lManifest = new Manifest();
        lManifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        lManifest.getEntries().put("AptAttributes", new Attributes());
        lManifest.getAttributes("AptAttributes").putValue("ProposalFilename", "proposal.xml");
        ByteArrayOutputStream lBytes = new ByteArrayOutputStream();
        try (JarOutputStream lJar = new JarOutputStream(lBytes, lManifest)) {
            // notes.xml is written first, so the proposal is not the jar's first entry and must be
            // found through the manifest.
            lJar.putNextEntry(new JarEntry("notes.xml"));
            lJar.write("<Other/>".getBytes());
            lJar.putNextEntry(new JarEntry("proposal.xml"));
            // Phase1ID is empty and the ID sits in ProposalID. SubmissionData holds counter 2 and
            // TestSubmissionData holds counter 7 after another Value, and 7 is what the test-mode
            // subject quotes.
            lJar.write(("<JwstProposal><ProposalInformation><Title>First Light</Title><Phase1ID/>"
                    + "<ProposalID>" + iId + "</ProposalID><PrincipalInvestigator><InvestigatorAddress>"
                    + "<LastName>Payne</LastName><EMail>" + iPiMail + "</EMail></InvestigatorAddress>"
                    + "</PrincipalInvestigator></ProposalInformation><ToolData>"
                    + "<ToolData Name='SubmissionData'><Value Name='SubmissionCounter'>2</Value></ToolData>"
                    + "<ToolData Name='TestSubmissionData'><Value Name='Other'>1</Value>"
                    + "<Value Name='SubmissionCounter'>7</Value></ToolData></ToolData></JwstProposal>").getBytes());
        }
        // Read only after the try block has closed the JarOutputStream, because closing it writes
        // the jar's central directory.
        return lBytes.toByteArray();
    }

    private static String receiptText(APTSubmissionServerManagerClient iManager, String iStart) {
        // Expected body: a fixed opening with the PI's last name and the title from hstProposal,
        // then the manager's current receipt text with trailing whitespace stripped; iStart
        // supplies the first words, which depend on the phase.
        return iStart + " with Leavitt as Principal Investigator and a title of:\n\n  Dust in M31\n\n"
                + "was received by Example Institute.\n\n" + iManager.getReceiptNotificationText().stripTrailing();
    }

    @Test
    public void hstPhaseISubmissionUploadsCountsAndMailsTheReceipt() throws Exception {
        String lId = newId();
        String lPi = MailTest.address("pi");
        String lCoI = MailTest.address("coi");
        APTSubmissionClient lClient = APTServers.submission(Mission.HST, Phase.PHASEI, false, false);
        // Null defaults read the counters without storing anything, so a reused ID still gives a
        // correct expected value.
        int[] lBefore = lClient.getSubmissionCounters(lId, null);

        // Two files named <id>-1.prop and <id>-1.pdf; the PDF holds only a header.
        Object lReceipt = lClient.submitAndVerifyFiles(lId, new String[]{lId + "-1.prop", lId + "-1.pdf"},
                new byte[][]{hstProposal(lId, lPi, lCoI).getBytes(), "%PDF-1.4".getBytes()});

        // The receipt is "# ", the ID and the new first counter: with lBefore {0, 0} and ID 100010
        // it reads "# 100010-1".
        assertEquals("# " + lId + "-" + (lBefore[0] + 1), lReceipt.toString());
        // Each submission raises both counters by one.
        assertArrayEquals(new int[]{lBefore[0] + 1, lBefore[1] + 1}, lClient.getSubmissionCounters(lId, null));
        // After an upload the folder holds both files and a .submission-complete marker.
        assertTrue(files("submissions/hst/phase1").containsAll(
                List.of(lId + "-1.prop", lId + "-1.pdf", lId + "-1.submission-complete")));
        APTSubmissionServerManagerClient lManager = APTServers.submissionManager(Mission.HST, Phase.PHASEI, false, false);
        for (String lAddress : new String[]{lPi, lCoI}) {
            // The PI and the first CoInvestigator each receive one copy of the receipt.
            List<Message> lMail = MailTest.inbox(lAddress, 1);
            assertEquals(1, lMail.size());
            // The subject quotes 4, taken from the proposal's SubmissionData item and not from the
            // server's counters.
            assertEquals("HST Phase I Proposal " + lId + " submission 4 received.", lMail.get(0).getSubject());
            assertEquals(List.of(receiptText(lManager, "Your Phase I submission " + lId)), MailTest.parts(lMail.get(0)));
            assertEquals("phase1-receipts@mail.example", lMail.get(0).getFrom()[0].toString());
        }
        // Marks the submission done so it no longer counts as new.
        assertTrue(lManager.markSubmissionComplete(lId + "-1", FTP_USER));
    }

    @Test
    public void testSubmissionsMailTheTestAddress() throws Exception {
        String lHst = newId();
        String lJwst = newId();
        String lPi = MailTest.address("pi");
        // Counts the messages already at the test address, so only this run's messages are
        // examined.
        int lOld = MailTest.inbox("phase1-test@mail.example", 0).size();

        // A test-mode submission (third argument true) of a fresh ID gets the receipt ending in
        // -1.
        assertEquals("# " + lHst + "-1", APTServers.submission(Mission.HST, Phase.PHASEI, true, false)
                .submitAndVerifyFiles(lHst, new String[]{lHst + "-1.prop"}, new byte[][]{hstProposal(lHst, lPi, lPi).getBytes()})
                .toString());
        assertEquals("# " + lJwst + "-1", APTServers.submission(Mission.JWST, Phase.PHASEI, true, false)
                .submitAndVerifyFiles(lJwst, new String[]{lJwst + "-1.aptx"}, new byte[][]{jwstProposal(lJwst, lPi)})
                .toString());

        // The JWST test submission goes to the test subfolder together with its completion marker.
        assertTrue(files("submissions/jwst/phase1/test").contains(lJwst + "-1.submission-complete"));
        List<Message> lMail = MailTest.inbox("phase1-test@mail.example", lOld + 2);
        // Drops the messages older than this run.
        lMail = lMail.subList(lOld, lMail.size());
        List<String> lSubjects = new ArrayList<>();
        for (Message lMessage : lMail) {
            lSubjects.add(lMessage.getSubject());
        }
        // Subjects carry the TestSubmissionData counters from the files, 9 for HST and 7 for JWST;
        // the JWST subject names no phase.
        assertTrue(lSubjects.contains("HST Phase I Test Proposal " + lHst + " submission 9 received."));
        assertTrue(lSubjects.contains("JWST Test Proposal " + lJwst + " submission 7 received."));
        // The message is found by its subject because the two messages may arrive in either order.
        Message lJwstMail = lMail.get(lSubjects.indexOf("JWST Test Proposal " + lJwst + " submission 7 received."));
        assertTrue(MailTest.parts(lJwstMail).get(0).startsWith("Your Test submission " + lJwst
                + " with Payne as Principal Investigator and a title of:\n\n  First Light\n\n"));
        // In test mode the PI's own mailbox stays empty.
        assertTrue(MailTest.inbox(lPi, 0).isEmpty());
        // Marks both submissions done so they leave the list of new ones.
        APTServers.submissionManager(Mission.HST, Phase.PHASEI, true, false).markSubmissionComplete(lHst + "-1", FTP_USER);
        APTServers.submissionManager(Mission.JWST, Phase.PHASEI, true, false).markSubmissionComplete(lJwst + "-1", FTP_USER);
    }

    /** Submits to the HST Phase II server, back on line after a refusal takes the client off line. */
    private static Object submit(String iId, String[] iNames, byte[][] iContents) {
        try {
            return APTServers.submission(Mission.HST, Phase.PHASEII, false, false).submitAndVerifyFiles(iId, iNames, iContents);
        } finally {
            // In finally, so it runs even when the call returns null and the next call is not made
            // off line.
            ConnectionManager.setOnLine(true);
        }
    }

    /** How often the server's log tells of each refusal so far. */
    private static List<Integer> refusals() throws Exception {
        String lLog = ServerProcess.log("server-" + ServerProcess.PORT + ".log");
        // Splitting yields one piece more than the number of occurrences when the log does not end
        // with the phrase; only the difference between two calls is used.
        return List.of(lLog.split("ServletException: Submitted file missing or empty").length,
                lLog.split("ServletException: Submission file name missing or empty").length);
    }

    @Test
    public void badSubmissionsAreRefused() throws Exception {
        String lId = newId();
        List<Integer> lBefore = refusals();
        // Each bad submission returns null instead of a receipt.
        assertNull(submit("999999", new String[]{""}, new byte[][]{null}));
        assertNull(submit(lId, new String[]{lId + "-1.prop"}, new byte[][]{new byte[0]}));
        assertNull(submit(lId, new String[]{""}, new byte[][]{{1}}));
        assertNull(submit(lId, new String[]{"../" + lId + "-1.prop"}, new byte[][]{{1}}));
        // The four calls together add exactly one of each logged refusal.
        assertEquals(List.of(lBefore.get(0) + 1, lBefore.get(1) + 1), refusals());
        // Refused submissions leave the counters of lId at zero.
        assertArrayEquals(new int[]{0, 0}, APTServers.submission(Mission.HST, Phase.PHASEII, false, false).getSubmissionCounters(lId, null));
        // Nothing for lId appears in the Phase II folder, including from the name that starts with
        // ../.
        assertFalse(files("submissions/hst/phase2").toString().contains(lId));
    }

    @Test
    public void managersFindAndMarkSubmissionsAndResetCounters() throws Exception {
        String lLow = newId();
        // A second ID one million higher, which lies outside a range that holds only lLow.
        String lHigh = String.valueOf(Integer.parseInt(lLow) + 1000000);
        APTSubmissionClient lClient = APTServers.submission(Mission.HST, Phase.PHASEII, true, false);
        APTSubmissionServerManagerClient lManager = APTServers.submissionManager(Mission.HST, Phase.PHASEII, true, false);
        lClient.submitAndVerifyFiles(lLow, new String[]{lLow + "-1.prop"}, new byte[][]{{1}});
        lClient.submitAndVerifyFiles(lHigh, new String[]{lHigh + "-1.prop"}, new byte[][]{{2}});
        assertTrue(lManager.findNewSubmissions(FTP_USER).containsAll(List.of(lLow + "-1", lHigh + "-1")));
        // A range from lLow to lLow finds lLow's submission and not lHigh's.
        List<String> lRange = lManager.findNewSubmissions(FTP_USER, Integer.valueOf(lLow), Integer.valueOf(lLow));
        assertTrue(lRange.contains(lLow + "-1"));
        assertFalse(lRange.contains(lHigh + "-1"));
        assertTrue(lManager.markSubmissionComplete(lLow + "-1", FTP_USER));
        assertTrue(lManager.markSubmissionComplete(lHigh + "-1", FTP_USER));
        // Marking the same submission a second time returns false.
        assertFalse(lManager.markSubmissionComplete(lHigh + "-1", FTP_USER));
        // Set back on line after the refused mark, before the SFTP listing.
        ConnectionManager.setOnLine(true);
        List<String> lFiles = files("submissions/hst/phase2/test");
        // A marked submission has a .done file and no .submission-complete file, and it is no
        // longer found as new.
        assertTrue(lFiles.contains(lLow + "-1.done"));
        assertFalse(lFiles.contains(lLow + "-1.submission-complete"));
        assertFalse(lManager.findNewSubmissions(FTP_USER).contains(lLow + "-1"));

        // Only HST Phase I counters are reset; JWST's reset does nothing.
        String lId = newId();
        // The same defaults are stored for each mission and phase in test mode, each read back as
        // {3, 2} before that pair's manager resets its counters.
        int[] lSet = {3, 2};
        for (Mission lMission : new Mission[]{Mission.HST, Mission.JWST}) {
            for (Phase lPhase : new Phase[]{Phase.PHASEI, Phase.PHASEII}) {
                assertArrayEquals(lSet, APTServers.submission(lMission, lPhase, true, false).getSubmissionCounters(lId, lSet));
                APTServers.submissionManager(lMission, lPhase, true, false).resetCounters();
            }
        }
        // HST Phase I's reset cleared its counters.
        assertArrayEquals(new int[]{0, 0}, APTServers.submission(Mission.HST, Phase.PHASEI, true, false).getSubmissionCounters(lId, null));
        assertArrayEquals(lSet, APTServers.submission(Mission.HST, Phase.PHASEII, true, false).getSubmissionCounters(lId, null));
        assertArrayEquals(lSet, APTServers.submission(Mission.JWST, Phase.PHASEI, true, false).getSubmissionCounters(lId, null));
    }

    @Test
    public void receiptNotificationTextIsKept() {
        APTSubmissionServerManagerClient lManager = APTServers.submissionManager(Mission.JWST, Phase.PHASEI, false, false);
        // Saves the current text so the finally block can restore the server's setting.
        String lWas = lManager.getReceiptNotificationText();
        try {
            lManager.setReceiptNotificationText("Thanks.\n");
            assertEquals("Thanks.\n", lManager.getReceiptNotificationText());
            assertEquals("Thanks.\n", APTServers.submissionManager(Mission.HST, Phase.PHASEI, true, false).getReceiptNotificationText());
            assertEquals("", APTServers.submissionManager(Mission.HST, Phase.PHASEII, false, false).getReceiptNotificationText());
        } finally {
            lManager.setReceiptNotificationText(lWas);
        }
    }
}
