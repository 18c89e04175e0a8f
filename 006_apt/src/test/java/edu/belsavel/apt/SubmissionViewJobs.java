/*
 * Drives the submission tool through its real Swing window. open creates an HstAptController with
 * a SubmissionClient tool, hands it the sample proposal on the event thread, and takes the newest
 * frame as the window. Buttons are found by mnemonic and clicked through invokeLater, because a
 * click that opens a modal dialog would block the caller. answer then waits for the dialog that
 * shows a given text, fills it in, presses a button and waits until it has gone, so each test
 * lists the dialogs in the order the tool raises them. Results are checked on the submission data,
 * the saved file, the server's counters and the mail inbox.
 */
package edu.belsavel.apt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.belsavel.hst.apt.controller.HstAptController;
import edu.belsavel.tina.example.ExampleProposal;
import edu.belsavel.tina.model.TinaDocumentElement;
import edu.belsavel.tina.model.TinaField;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.mail.Message;
import javax.swing.AbstractButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jdom2.input.SAXBuilder;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The submission jobs in the example host's window, as a user clicks them, against the server on
 * the tests' port. Needs a display: SubmissionViewTest runs this class in a JVM of its own under
 * Xvfb, with -Dallow.submission=true.
 */
public class SubmissionViewJobs {

    @Rule
    public TemporaryFolder fFolder = new TemporaryFolder();

    /**
     * Set by open. Tests always ask it for the current submission data, because a different data
     * object is in use while test mode is on.
     */
    private SubmissionClient fClient;
    private ExampleProposal fProposal;

    @After
    public void closeWindows() {
        // Setting the server back online keeps a test that went offline from leaving the next test
        // without a connection.
        APTServers.setOnLine(true);
        for (Frame lFrame : Frame.getFrames()) {
            lFrame.dispose();
        }
    }

    /**
     * Swing components are only touched on the event thread. invokeAndWait runs the call there and
     * blocks until it finishes, and get passes on any exception the call threw, wrapped in an
     * ExecutionException.
     */
    private static <T> T onEdt(Callable<T> iCall) throws Exception {
        FutureTask<T> lTask = new FutureTask<>(iCall);
        SwingUtilities.invokeAndWait(lTask);
        return lTask.get();
    }

    /**
     * Walks the component tree depth first, so the children of a match are searched too, and
     * results come in the containers' component order.
     */
    private static <T extends Component> List<T> find(Container iIn, Class<T> iType) {
        List<T> lFound = new ArrayList<>();
        for (Component lChild : iIn.getComponents()) {
            if (iType.isInstance(lChild)) {
                lFound.add(iType.cast(lChild));
            }
            if (lChild instanceof Container) {
                lFound.addAll(find((Container) lChild, iType));
            }
        }
        return lFound;
    }

    /**
     * Fails at once with the missing field's name instead of returning null.
     */
    private static TinaField field(TinaDocumentElement iElement, String iName) {
        for (TinaField lField : iElement.getProperties()) {
            if (lField.getName().equals(iName)) {
                return lField;
            }
        }
        throw new AssertionError("no field " + iName);
    }

    /** A sample proposal (Phase II when iApproved) whose PI has the address iPi. */
    private ExampleProposal proposal(boolean iApproved, String iPi) throws Exception {
        // The property is set only while the sample is built and is cleared in finally, so it does
        // not carry over to the next proposal built in this JVM.
        System.setProperty("tina.example.approved", String.valueOf(iApproved));
        try {
            ExampleProposal lProposal = new ExampleProposal(new File(fFolder.getRoot(), "sample.apt"));
            // The first child of the sample is expected to hold the Email field; field throws if
            // it does not.
            field(lProposal.getAllChildren(false).get(0), "Email").setValue(iPi);
            return lProposal;
        } finally {
            System.clearProperty("tina.example.approved");
        }
    }

    /** Opens the proposal in the example host with the submission tool, as ExampleHost does. */
    private Container open(ExampleProposal iProposal) throws Exception {
        HstAptController lController = new HstAptController();
        fClient = new SubmissionClient();
        lController.addTool(fClient);
        fProposal = iProposal;
        onEdt(() -> { lController.setCurrentDocument(iProposal); return null; });
        // The host opens its window during setCurrentDocument, so the last frame listed afterwards
        // is taken to be that window.
        return onEdt(() -> Frame.getFrames()[Frame.getFrames().length - 1]);
    }

    private static AbstractButton button(Container iWindow, int iMnemonic) throws Exception {
        // The button is looked up by mnemonic, not by label. If no button has that mnemonic, get
        // throws, and onEdt passes the failure on to the test.
        return onEdt(() -> find(iWindow, AbstractButton.class).stream().filter(b -> b.getMnemonic() == iMnemonic).findFirst().get());
    }

    /**
     * Joins the text of every label and then every text area, one per line, so a dialog can be
     * matched by any sentence it shows.
     */
    private static String text(Container iIn) {
        StringBuilder lText = new StringBuilder();
        find(iIn, JLabel.class).forEach(l -> lText.append(l.getText()).append('\n'));
        find(iIn, JTextArea.class).forEach(t -> lText.append(t.getText()).append('\n'));
        return lText.toString();
    }

    /**
     * Waits for the dialog that shows iPart, types iTyped (if not null) into its text area, presses
     * iButton (closes the window when null) and waits until it has closed.
     */
    private static void answer(String iPart, String iButton, String iTyped) throws Exception {
        // Tries 300 times with 100 ms pauses, about 30 seconds, because a dialog can appear some
        // time after the click that leads to it.
        for (int i = 0; i < 300; i++) {
            JDialog lDialog = onEdt(() -> {
                for (Window lWindow : Window.getWindows()) {
                    // Only dialogs that are showing count, so a disposed dialog that getWindows
                    // still lists is skipped.
                    if (lWindow instanceof JDialog && lWindow.isShowing() && text((JDialog) lWindow).contains(iPart)) {
                        return (JDialog) lWindow;
                    }
                }
                return null;
            });
            if (lDialog != null) {
                // Uses invokeLater rather than onEdt, because pressing a button may open the next
                // modal dialog. That dialog would keep the event-thread call, and this thread with
                // it, blocked until it closed.
                SwingUtilities.invokeLater(() -> {
                    if (iTyped != null) {
                        // The text goes into the first editable area, so read-only areas such as
                        // the problem list are skipped.
                        find(lDialog, JTextArea.class).stream().filter(JTextArea::isEditable).findFirst().get().setText(iTyped);
                    }
                    if (iButton == null) {
                        // Sends WINDOW_CLOSING, as the title-bar close button would, so the
                        // dialog's own close handling runs instead of a direct dispose.
                        lDialog.dispatchEvent(new WindowEvent(lDialog, WindowEvent.WINDOW_CLOSING));
                        return;
                    }
                    find(lDialog, AbstractButton.class).stream().filter(b -> b.getText().trim().equals(iButton)).findFirst().get().doClick();
                });
                // Waiting until the dialog is gone stops the next answer call from finding the
                // same dialog again.
                while (onEdt(lDialog::isShowing)) {
                    Thread.sleep(50);
                }
                return;
            }
            Thread.sleep(100);
        }
        // On timeout, the failure message holds the text of every dialog still showing, which
        // tells how far the tool got.
        StringBuilder lShowing = new StringBuilder();
        for (Window lWindow : Window.getWindows()) {
            if (lWindow instanceof JDialog && lWindow.isShowing()) {
                lShowing.append(text((JDialog) lWindow));
            }
        }
        fail("no dialog with \"" + iPart + "\"; showing: " + lShowing);
    }

    private void awaitSuccesses(int iCount) throws Exception {
        // Checks up to 100 times with 100 ms pauses for the success counter to reach iCount. It
        // then asserts the exact value, so a count above iCount also fails.
        for (int i = 0; i < 100 && onEdt(() -> fClient.getSubmissionData().getSuccessCounter()) < iCount; i++) {
            Thread.sleep(100);
        }
        assertEquals(iCount, (int) onEdt(() -> fClient.getSubmissionData().getSuccessCounter()));
    }

    private static List<String> subjects(String iAddress, int iAtLeast) throws Exception {
        List<String> lSubjects = new ArrayList<>();
        for (Message lMessage : MailTest.inbox(iAddress, iAtLeast)) {
            lSubjects.add(lMessage.getSubject());
        }
        return lSubjects;
    }

    @Test
    public void phaseOneSubmitResubmitAndClearId() throws Exception {
        String lPi = MailTest.address("pi");
        ExampleProposal lProposal = proposal(false, lPi);
        // A blank title gives the proposal an error, which is what brings up the justification
        // dialog during the first submission.
        field(lProposal, "Title").setValue(" ");
        Container lWindow = open(lProposal);
        onEdt(() -> { fClient.getSubmissionData().setSubmissionComments("First light"); return null; });

        // No ID yet: the ID service gives one; the title error asks for a justification.
        SwingUtilities.invokeLater(button(lWindow, KeyEvent.VK_S)::doClick);
        // The data collection question is declined first; the justification dialog and the success
        // message follow in that order.
        answer("collect this data", "No", null);
        answer("The proposal has no title.", "Submit", "The title follows");
        answer("successfully submitted", "No", null);
        awaitSuccesses(1);
        SubmissionData lData = fClient.getSubmissionData();
        String lID = fProposal.getProposalID();
        assertEquals(lID, lData.getAssignedID());
        assertEquals("The title follows", lData.getDiagnosticJustification());
        assertTrue(lData.getSubmissionLog().contains("Assigned ID: " + lID + "\n"));
        assertTrue(lData.getSubmissionLog().endsWith("Receipt: # " + lID + "-1"));
        // The assigned ID is also written into the saved proposal file, as its Phase1ID attribute.
        assertEquals(lID, new SAXBuilder().build(fProposal.getFile()).getRootElement().getAttributeValue("Phase1ID"));
        assertTrue(onEdt(() -> text(lWindow)).contains("has been previously submitted"));
        assertTrue(subjects(lPi, 1).contains("HST Phase I Proposal " + lID + " submission 1 received."));

        // Resubmit with the same comments: they are asked for again; no error, no justification.
        field(lProposal, "Title").setValue("Dust in the winds of young stars");
        SwingUtilities.invokeLater(button(lWindow, KeyEvent.VK_R)::doClick);
        answer("comments of the previous submission", "Submit", "Second: with a title");
        answer("successfully submitted", "No", null);
        awaitSuccesses(2);
        // Once a submission needs no justification, the stored justification becomes an empty
        // string.
        assertEquals("", lData.getDiagnosticJustification());
        assertEquals("Second: with a title", lData.getSubmissionComments());
        assertTrue(lData.getSubmissionLog().endsWith("Receipt: # " + lID + "-2"));
        // The server reports {2, 2} as the counters of this ID after the two submissions, with
        // false in the two flag arguments.
        assertArrayEquals(new int[]{2, 2}, APTServers.submission(APTServers.Mission.HST, APTServers.Phase.PHASEI, false, false).getSubmissionCounters(lID, null));
        assertTrue(subjects(lPi, 2).contains("HST Phase I Proposal " + lID + " submission 2 received."));

        // Closing the confirmation window cancels, as the Cancel choice does.
        AbstractButton lClear = button(lWindow, KeyEvent.VK_C);
        // The click runs on the event thread and stays blocked there while its modal confirmation
        // is open. Wrapping it in a FutureTask lets get wait until the click has fully returned
        // before the ID is checked.
        FutureTask<Object> lClosed = new FutureTask<>(() -> { lClear.doClick(); return null; });
        SwingUtilities.invokeLater(lClosed);
        answer("clear the submission ID", null, null);
        lClosed.get();
        assertEquals(lID, fProposal.getProposalID());

        SwingUtilities.invokeLater(lClear::doClick);
        answer("clear the submission ID", "Clear ID#", null);
        assertNull(fProposal.getProposalID());
        // Clearing the ID also resets the counter and the log to empty, enables Submit, disables
        // Resubmit, and removes the Phase1ID attribute from the file.
        assertEquals(0, fClient.getSubmissionData().getSubmissionCounter());
        assertEquals("", fClient.getSubmissionData().getSubmissionLog());
        assertTrue(button(lWindow, KeyEvent.VK_S).isEnabled());
        assertFalse(button(lWindow, KeyEvent.VK_R).isEnabled());
        assertNull(new SAXBuilder().build(fProposal.getFile()).getRootElement().getAttributeValue("Phase1ID"));
    }

    @Test
    public void testModeSubmitsToTheTestStoresAndRepeats() throws Exception {
        Container lWindow = open(proposal(false, MailTest.address("pi")));
        SubmissionData lOperational = fClient.getSubmissionData();
        // The first tool menu entry is the test mode check box. While test mode is on, the client
        // returns a SubmissionData other than lOperational.
        JCheckBoxMenuItem lTestMode = (JCheckBoxMenuItem) fClient.getToolMenus()[0];
        onEdt(() -> { lTestMode.doClick(); return null; });
        assertTrue(onEdt(() -> text(lWindow)).contains("Test Mode"));
        // Typing 2 into the first visible text field is followed below by two "successfully
        // transmitted" answers and two successes.
        onEdt(() -> { find(lWindow, JTextField.class).stream().filter(Component::isVisible).findFirst().get().setText("2"); return null; });

        SwingUtilities.invokeLater(button(lWindow, KeyEvent.VK_S)::doClick);
        answer("Proceed with the Test Submission?", "OK", null);
        answer("collect this data", "No", null);
        answer("successfully transmitted", "No", null);
        answer("successfully transmitted", "No", null);
        awaitSuccesses(2);
        SubmissionData lTest = fClient.getSubmissionData();
        String lID = fProposal.getProposalID();
        assertEquals(lID, lTest.getAssignedID());
        assertTrue(lTest.getSubmissionLog().contains("Receipt: # " + lID + "-1\n"));
        assertTrue(lTest.getSubmissionLog().endsWith("Receipt: # " + lID + "-2"));
        // Unlike the counter check in the first test, this call passes true as its third argument
        // and gets the counters of the test submissions.
        assertArrayEquals(new int[]{2, 2}, APTServers.submission(APTServers.Mission.HST, APTServers.Phase.PHASEI, true, false).getSubmissionCounters(lID, null));
        assertNull(lOperational.getAssignedID());
        assertEquals(0, lOperational.getSubmissionCounter());

        onEdt(() -> { lTestMode.doClick(); return null; });
        assertFalse(onEdt(() -> text(lWindow)).contains("Test Mode"));
        // Leaving test mode brings back the same operational object, with no ID and a counter of 0
        // after the test submissions.
        assertEquals(lOperational, fClient.getSubmissionData());
    }

    @Test
    public void buttonsFollowConnectionAndAcknowledgmentAddress() throws Exception {
        // The sample's ID starts unsubmitted, as in the stand-in's fresh database, and its file is not there.
        String lFile = "17650-Ada_Example-1.xml";
        try (Connection lDb = DriverManager.getConnection("jdbc:h2:tcp://127.0.0.1:9092/aptdb;MODE=MSSQLServer", "sa", "");
             SFTPClient lSftp = new SFTPClient("newprop", "localhost")) {
            // Deleting the program's counter rows and, if present, its file on the server makes
            // the later receipt "17650-1" and the file check hold on every run.
            lDb.createStatement().executeUpdate("delete from hst_submission_counters where program = 17650");
            if (SubmissionTest.files("submissions/hst/phase2").contains(lFile)) {
                lSftp.getChannel().rm("submissions/hst/phase2/" + lFile);
            }
        }
        // Phase II: the address is checked; the sample's ada@localhost is not a valid one.
        Container lWindow = open(proposal(true, "ada@localhost"));
        AbstractButton lSubmit = button(lWindow, KeyEvent.VK_S);
        JTextField lAddress = onEdt(() -> find(lWindow, JTextField.class).stream().filter(Component::isVisible).findFirst().get());
        assertFalse(lSubmit.isEnabled());
        assertEquals("Error: This does not appear to be a valid email address", lAddress.getToolTipText());

        // postActionEvent commits the text as pressing Enter would, which is what stores it as the
        // notification address.
        onEdt(() -> { lAddress.setText("pi@example.org"); lAddress.postActionEvent(); return null; });
        assertTrue(lSubmit.isEnabled());
        assertEquals("pi@example.org", fClient.getSubmissionData().getNotificationAddress());

        ConnectionLabel lLabel = onEdt(() -> find(lWindow, ConnectionLabel.class).get(0));
        // The switch runs through onEdt, so the button and label have been updated on the event
        // thread before the assertions read them.
        onEdt(() -> { APTServers.setOnLine(false); return null; });
        assertFalse(lSubmit.isEnabled());
        assertEquals("Offline", lLabel.getText());
        onEdt(() -> { APTServers.setOnLine(true); return null; });
        assertTrue(lSubmit.isEnabled());
        assertNull(lLabel.getText());

        // Phase II asks for no ID: the proposal keeps the one it got in Phase I, and its file arrives.
        SwingUtilities.invokeLater(lSubmit::doClick);
        answer("collect this data", "No", null);
        answer("successfully submitted", "No", null);
        awaitSuccesses(1);
        // The receipt uses program number 17650 from the sample, with count 1 because its counter
        // rows were deleted above.
        assertTrue(fClient.getSubmissionData().getSubmissionLog().endsWith("Receipt: # 17650-1"));
        assertTrue(SubmissionTest.files("submissions/hst/phase2").contains(lFile));
    }
}
