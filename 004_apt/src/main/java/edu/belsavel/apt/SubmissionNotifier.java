/*
 * Builds and mails a receipt for a proposal submission. A subclass parses the raw bytes into a
 * JDOM document and supplies the ID, submission number, PI last name, title and recipient list
 * from its root element. This class assembles the subject and body and hands them to the mail
 * server. The closing paragraph comes from user preferences, falls back to a built-in default, and
 * can be replaced through the setter. In test mode, mail goes to a configured test address instead
 * of the proposal's list, and the wording gains "Test".
 */
package edu.belsavel.apt;

import java.io.IOException;
import java.util.Properties;
import java.util.prefs.Preferences;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;

/**
 * Class used to format and email Phase 1 submission receipt notifications.  It handles the common
 * cases, but must be sub-classed to process insturment-specific information.  Builds the email
 * based on information from a proposal document.
 *
 */
public abstract class SubmissionNotifier {

    /**
     * The preferences node is per user, so stored text persists across runs and is shared by every
     * instance and subclass.
     */
    private static final Preferences sPreferences = Preferences.userRoot().node("edu/belsavel/apt/SubmissionNotifier");
    private static final String RECEIPT_NOTIFICATION_TEXT = "ReceiptNotificationText";
    private static final String DEFAULT_RECEIPT_NOTIFICATION_TEXT =
                "You will receive an email indicating whether your proposal was successfully processed\n" +
                "after the submission deadline.\n\n" +
                "If you do not receive an e-mail acknowledgment by Tuesday following the deadline your\n" +
                "submission was NOT RECEIVED and the Telescope Allocation Committee WILL NOT see\n" +
                "your proposal.\n\n" +
                "In this case, please contact us at help@support.example and provide the submission ID information\n" +
                "from the APT Submission Log window.\n\n" +
                "        Thank you.\n";

    private final String fEmailFromAddress;
    private final String fMission;
    private final boolean fTest;

    /**
     * Sender, mission and test flag are fixed for the notifier's lifetime and apply to every
     * receipt it sends.
     */
    public SubmissionNotifier(String iEmailFromAddress, String iMission, boolean iTest) {
        fEmailFromAddress = iEmailFromAddress;
        fMission = iMission;
        fTest = iTest;
    }

    /**
     * Sends e-mail confirming a Phase I was received.  Note that since this method does not
     * handle exceptions, no e-mail will be sent if there's an error reading the Phase 1 file.
     */
    public void sendPhaseIReceiptEmail(byte[] iProposal) throws JDOMException, IOException {
        // Parsing happens first, so a parse or read failure propagates before any mail is built or
        // sent.
        Document lProposal = getDocument(iProposal);
        sendPhaseIReceiptEmail(lProposal);
    }

    public String getReceiptNotificationText() {
        // Returns the built-in default until some text has been stored for this user.
        return sPreferences.get(RECEIPT_NOTIFICATION_TEXT, DEFAULT_RECEIPT_NOTIFICATION_TEXT);
    }
    
    public void setReceiptNotificationText(String iText){
        // The stored text is persisted and used by every later receipt from any instance.
        sPreferences.put(RECEIPT_NOTIFICATION_TEXT, iText);
    }

    protected abstract Document getDocument(byte[] iProposal) throws JDOMException, IOException;

    protected abstract String getPhase1ID(Element iProposal);

    /**
     * The test flag lets a subclass number test submissions differently.
     */
    protected abstract String getSubmissionNumber(Element iProposal, boolean iTest);

    protected abstract String getPILastName(Element iProposal);

    protected abstract String getTitle(Element iProposal);

    protected abstract String getEmailList(Element iProposal);

    /**
     * Builds and sends the receipt e-mail for the given proposal document.
     */
    private void sendPhaseIReceiptEmail(Document iProposal) {

        Element lProposal = iProposal.getRootElement();

        String lID = getPhase1ID(lProposal);
        String lSubmission = getSubmissionNumber(lProposal, fTest);

        // For example, mission HST, test mode, ID 12345 and submission 2 give the subject "HST
        // Phase I Test Proposal 12345 submission 2 received.". JWST outside test mode gives "JWST
        // Proposal 12345 submission 2 received.".
        StringBuilder lEmailSubject = new StringBuilder(fMission);
        StringBuilder lEmailText = new StringBuilder("Your");

        // Only HST receipts use the 'Phase I' wording.
        if (fMission.equals("HST")) {
            lEmailSubject.append(" Phase I");
            lEmailText.append(" Phase I");
        }

        if (fTest) {
            lEmailSubject.append(" Test");
            lEmailText.append(" Test");
        }

        lEmailSubject.append(" Proposal ");
        lEmailSubject.append(lID);
        lEmailSubject.append(" submission ");
        lEmailSubject.append(lSubmission);
        lEmailSubject.append(" received.");

        // The body continues the "Your" prefix, for example "Your Phase I Test submission 12345
        // with Smith as Principal Investigator...".
        lEmailText.append(" submission ");
        lEmailText.append(lID);
        lEmailText.append(" with ");
        lEmailText.append(getPILastName(lProposal));
        lEmailText.append(" as Principal Investigator and a title of:\n\n  ");
        lEmailText.append(getTitle(lProposal));
        lEmailText.append("\n\nwas received by Example Institute.\n\n");
        // The preference text or the default closes the body, after a blank line.
        lEmailText.append(getReceiptNotificationText());

        Properties lProps = new Properties();
        // In test mode the recipient comes from the phase1.test.notification.email.to property,
        // and getEmailList is never called.
        lProps.setProperty("TO", fTest ? APTServers.getProperty("phase1.test.notification.email.to") : getEmailList(lProposal));
        lProps.setProperty("FROM", fEmailFromAddress);
        // The sender is also BCC'd, so it receives a copy of every receipt.
        lProps.setProperty("BCC", fEmailFromAddress);
        MailServerImpl.getInstance().sendMail(lProps, lEmailSubject.toString(), lEmailText.toString());

    }

}
