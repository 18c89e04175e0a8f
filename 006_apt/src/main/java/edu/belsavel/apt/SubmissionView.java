/*
 * Builds the Swing screen from which the current proposal is submitted, resubmitted or stripped of
 * its ID, and runs the whole submission sequence behind it. The constructor creates every widget
 * in initalize, lays them out with one shared GridBagConstraints, and registers the view as a
 * listener on the SubmissionClient. The client's document-change and test-mode callbacks re-run
 * populateSubmissionData, checkAcknowledgmentAddress and refreshDisplay, in that order. Submit and
 * Resubmit both run fSubmitAction, which calls submitProposal for each round: reload, save, gate
 * checks, user dialogs, ID assignment, file reading, transmission, and finally a refresh. Three
 * CosiBoolean fields carry the state that constrainSubmitButtonState reads to enable or disable
 * the two submit buttons.
 */
package edu.belsavel.apt;

import edu.belsavel.CoSI.Cosi;
import edu.belsavel.CoSI.CosiBoolean;
import edu.belsavel.CoSI.CosiConstraint;
import edu.belsavel.apt.model.toolinterfaces.submissionclient.SubmittableFile;
import edu.belsavel.apt.model.toolinterfaces.submissionclient.SubmittableProposal;
import edu.belsavel.apt.tracking.AnalyticsTracker;
import edu.belsavel.tina.TinaConstants;
import edu.belsavel.tina.controller.AbstractTinaController;
import edu.belsavel.tina.model.ProposalPhase;
import edu.belsavel.tina.undo.AnalyticsAction;
import edu.belsavel.tina.util.HelpManager;
import edu.belsavel.tina.view.ToolAboutBox;
import edu.belsavel.utilities.SystemProperties;
import edu.belsavel.utilities.diagnostics.Diagnostic;
import edu.belsavel.utilities.diagnostics.DiagnosticViews;
import edu.belsavel.utilities.progress.ProgressMonitor;
import edu.belsavel.utilities.view.TinaOptionPane;

import gov.nasa.gsfc.util.MessageLogger;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * The component to embed is the scroll pane returned by getJComponent; the widgets live in
 * fMainPanel, which that scroll pane shows whenever a document is open.
 */
public class SubmissionView extends JPanel implements SubmissionClient.SubmissionListener {

    private static final String sClearIDToolTip = "Clears the Proposal ID number from the proposal so it can be submitted as a new (and different) proposal";
    private static final String sResubmitToolTip = "Resubmits (replaces) a previously submitted proposal under the same proposal ID number";
    private static final String sSubmitToolTip = "Submits a new Proposal";

    private static final String CANCELOPTION = "CANCEL";
    /**
     * The trailing spaces on SUBMITOPTION, UPDATEOPTION and RESUBMITOPTION let refreshDisplay join
     * them straight to the ID text and proposal text: "Resubmit " + "ID#123 " + "Proposal" gives
     * "Resubmit ID#123 Proposal".
     */
    private static final String SUBMITOPTION = "Submit ";
    private static final String UPDATEOPTION = "Update ";

    private static final String RESUBMITOPTION = "Resubmit ";
    /**
     * Also used as a choice in the Clear ID confirmation dialog, where isClearIdActionOk compares
     * the chosen entry with this same constant by identity.
     */
    private static final String CLEARIDOPTION = "Clear ID# ";

    /**
     * The only source of the current document, its SubmissionData, the controller and the
     * test-mode and phase flags; it is fixed in the constructor.
     */
    private final SubmissionClient submissionClient;
    /**
     * Holds the danger-severity diagnostics left after filterAllowedDiagnostics. It is rebuilt by
     * each populateSubmissionData call, is null before the first one, and justifyProblems passes
     * it to the justification dialog.
     */
    Collection<Diagnostic> fErrors = null;

    /**
     * True while the success counter is zero. refreshDisplay sets it, and the button constraint
     * uses it to decide whether Submit or Resubmit is the enabled button.
     */
    private final CosiBoolean fFirstSubmission = CosiBoolean.make(true);
    /**
     * Starts false and changes only in testModeChanged. submissionAllowed reads this copy, not the
     * client's flag.
     */
    private final CosiBoolean fTestMode = CosiBoolean.make(false);
    /**
     * Starts true so the buttons are not blocked before the first address check.
     * checkAcknowledgmentAddress overwrites it each time it runs.
     */
    private final CosiBoolean fValidAcknowledgementAddress = CosiBoolean.make(true);

    /**
     * Shown in place of fMainPanel while no document is open.
     */
    private ToolAboutBox fAboutBox;
    private JScrollPane fScroll;
    private JPanel fMainPanel;
    private JLabel fTopLabel;
    private JLabel fTitleLabel;
    private JLabel fTitle;
    private JLabel fCommentsLabel;
    private JTextArea fComments;
    private JScrollPane fCommentScroll;
    private JLabel fNotificationLabel;
    private JTextField fNotificationAddress;
    private JLabel fLogLabel;
    private JTextArea fLog;
    private JScrollPane fLogScroll;
    private JLabel fNumSubmitsLabel;
    private JPanel fPhase2Message;
    private JTextField fNumSubmits;
    private JPanel fButtonPanel;
    private JButton fSubmitButton;
    private JButton fResubmitButton;
    private JButton fClearIdButton;
    private JButton fHowToResubmitButton;
    private JLabel fSubmissionDisallowedLabel;
    private JLabel fSubmitCount;
    /**
     * fGrid and fConstraints are shared by the whole layout. A constraint value stays set until it
     * is assigned again, so every block in the constructor must reset whatever the block before it
     * changed.
     */
    private GridBagLayout fGrid;
    private GridBagConstraints fConstraints;


    /**
     * Built once per instance from the running JVM's properties. The memory figure is maxMemory in
     * bytes divided by 1024*1024, so 2147483648 bytes shows as 2048 MB. checkSubmissionData shows
     * this text only while the include-system-info choice is still unset.
     */
    private final String DATA_COLLECTION_QUESTION =
            "For planning purposes, BelsaVel is collecting information\n" +
            "about user platforms. This information will help us\n" +
            "determine which systems to support for our software products.\n" +
            "Listed below is the information we would like to obtain about\n" +
            "your system:\n\n" +

            "Architecture: " + System.getProperty("os.arch") +
            ", OS: " + System.getProperty("os.name") +
            ", Version: " + System.getProperty("os.version") +
            "\nJava Version: " + System.getProperty("java.version") +
            ", Allocated Memory: " + Runtime.getRuntime().maxMemory()/(1024*1024) + " MB.\n" +
            "Screen Sizes: "+ SubmissionData.getScreenSizes() +"\n"+

            "\nDo you agree to allow us to collect this data?";

    /**
     * The HTML <p> tags break the tooltip into lines. checkAcknowledgmentAddress puts this text
     * back on both the label and the field whenever the address passes.
     */
    private final String ACKNOWLEDGMENT_TOOLTIP = "<html>Required Field<p>The email address to which the submission acknowledgements will be<p>sent. Reflects the PI or Contact CoI's address in the Phase I<p>proposal. If no address listed, please fill one in.</html>";

    /**
     * Replaces the normal tooltip on both the label and the field while the address fails the
     * pattern check.
     */
    private final String ACKNOWLEDGMENT_TOOTIP_ERROR = "Error: This does not appear to be a valid email address";

    /**
     * proceedWithSubmission shows this text when the Submit button is enabled, and the
     * resubmission text below otherwise.
     */
    private final String TEST_MODE_SUBMISSION_WARNING =
            "<html>This will be a <b>Test Submission</b> and will be ignored by BelsaVel.<p>"
            + "<p>"
            + "Test Mode may be turned on or off by selecting the <i>Test Mode</i><p>"
            + "item in the <i>Submission</i> menu.<p>"
            + "<p>"
            + "<b>Proceed with the Test Submission?</b>"
            + "</html>";

    private final String TEST_MODE_RESUBMISSION_WARNING =
            "<html>This will be a <b>Test Resubmission</b> and will be ignored by BelsaVel.<p>"
            + "<p>"
            + "Test Mode may be turned on or off by selecting the <i>Test Mode</i><p>"
            + "item in the <i>Submission</i> menu.<p>"
            + "<p>"
            + "<b>Proceed with the Test Resubmission?</b>"
            + "</html>";

    /**
     * Action performed by the Submit and Resubmit buttons.
     */
    protected Action fSubmitAction = new AbstractAction() {
        // Runs only when proceedWithSubmission agrees. Each round is a full submitProposal with
        // its own reload, checks and dialogs.
        public void actionPerformed(ActionEvent e) {
            if (proceedWithSubmission()) {
                // The result is more than one only in test mode. A value of zero or less makes the
                // loop run no rounds.
                int timesToSubmit = getTimesToSubmit();
                for (int i = 0; i < timesToSubmit; i++) {
                    submitProposal();
                    try {
                        // The one-second pause only separates repeated rounds. An interruption
                        // just ends that pause early.
                        if (timesToSubmit > 1) {
                            Thread.sleep(1000L);
                        }
                    } catch (InterruptedException ex) {}
                }
            }
        }
    };

    /**
     * Action performed by the Clear ID button.
     */
    protected Action fClearIdAction = new AbstractAction() {
        // Only runs after the user confirms in the dialog. The submission data and the phase 1 ID
        // are wiped, the document is marked changed and saved, and the whole view is rebuilt.
        public void actionPerformed(ActionEvent e) {
            if (isClearIdActionOk()) {
                // Clear the submission data.
                submissionClient.getSubmissionData().clear();
                ((SubmittableProposal)submissionClient.fCurrentDocument).clearPhase1ID();
                // The changed flag is set before saveDocument so that the save covers the cleared
                // ID and data.
                submissionClient.fCurrentDocument.setChanged(true);
                submissionClient.getTinaController().saveDocument();

                // Re-reads the counters for the now-cleared proposal and redraws the buttons and
                // labels to match.
                currentDocumentChanged();
            }
        }
    };

    private static String HOWTORESUBMITOPTION = "How Do I Resubmit?";
    /**
     * Opens the help topic on resubmitting. The button built from this action takes its label and
     * handler from it.
     */
    protected Action fHowDoIResubmitAction = new AbstractAction(HOWTORESUBMITOPTION) {
        public void actionPerformed(ActionEvent e) {
            HelpManager.getInstance().displayTopic("Resubmit", "Submitting with APT");
        }
    };

    /**
     * The order matters. initalize must run first because every later line uses the fields it
     * creates. currentDocumentChanged runs after the layout so it can choose the viewport and fill
     * in values. Cosi.completeInitialization comes last, once every field that the constraint
     * method reads exists.
     */
    public SubmissionView(SubmissionClient client) {
        submissionClient = client;
        // Registers this view with the client so it receives the document-change and test-mode
        // callbacks.
        submissionClient.addSubmissionListener(this);

        initalize();

        // This starting viewport may be swapped for the about box by the currentDocumentChanged
        // call at the end of the constructor.
        fScroll.setViewportView(fMainPanel);

        fMainPanel.setLayout(fGrid);

        // Add the top label
        fTopLabel.setFont(TinaConstants.HEADINGFONT);
        fTopLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        // REMAINDER ends the row, so the heading takes a full row. The 10-pixel insets set here
        // apply to every later component too.
        fConstraints.gridwidth = GridBagConstraints.REMAINDER;
        fConstraints.insets = new Insets(10, 10, 10, 10);
        fGrid.setConstraints(fTopLabel, fConstraints);
        fMainPanel.add(fTopLabel);

        // Add the name of the proposal.
        fConstraints.gridwidth = GridBagConstraints.RELATIVE;
        fConstraints.anchor = GridBagConstraints.EAST;
        fConstraints.weightx = 0;
        fConstraints.weighty = 0;
        fGrid.setConstraints(fTitleLabel, fConstraints);
        fMainPanel.add(fTitleLabel);

        fConstraints.gridwidth = GridBagConstraints.REMAINDER;
        fConstraints.anchor = GridBagConstraints.WEST;
        // A weightx of 1 gives the value column all the spare width, while the label column, at
        // weight 0, stays at its preferred size.
        fConstraints.weightx = 1;
        fGrid.setConstraints(fTitle, fConstraints);
        fMainPanel.add(fTitle);

        // Add Phase 2 message

        fConstraints.gridwidth = GridBagConstraints.REMAINDER;
        fConstraints.anchor = GridBagConstraints.CENTER;
        fConstraints.fill = GridBagConstraints.NONE;
        fGrid.setConstraints(fPhase2Message, fConstraints);
        fMainPanel.add(fPhase2Message);

        // Add a comments field
        fConstraints.gridwidth = GridBagConstraints.RELATIVE;
        fConstraints.anchor = GridBagConstraints.EAST;
        fConstraints.weightx = 0;
        fGrid.setConstraints(fCommentsLabel, fConstraints);
        fMainPanel.add(fCommentsLabel);

        fConstraints.gridwidth = GridBagConstraints.REMAINDER;
        fConstraints.anchor = GridBagConstraints.WEST;
        // The comments area stretches both ways. With weighty 1 it shares spare height with the
        // log, the only other component given weighty 1.
        fConstraints.fill = GridBagConstraints.BOTH;
        fConstraints.weightx = 1;
        fConstraints.weighty = 1;
        fGrid.setConstraints(fCommentScroll, fConstraints);
        fMainPanel.add(fCommentScroll);

        // Add a notification box
        fConstraints.gridwidth = GridBagConstraints.RELATIVE;
        fConstraints.anchor = GridBagConstraints.EAST;
        // fill and both weights are reset here, otherwise the label would inherit the comments
        // area's BOTH fill and weights.
        fConstraints.fill = GridBagConstraints.NONE;
        fConstraints.weightx = 0;
        fConstraints.weighty = 0;
        fGrid.setConstraints(fNotificationLabel, fConstraints);
        fMainPanel.add(fNotificationLabel);

        fConstraints.gridwidth = GridBagConstraints.REMAINDER;
        // The address field stretches only horizontally, so its height stays one text line.
        fConstraints.fill = GridBagConstraints.HORIZONTAL;
        fConstraints.weightx = 1;
        fGrid.setConstraints(fNotificationAddress, fConstraints);
        fMainPanel.add(fNotificationAddress);

        // Add spot for number of times this proposal has been submitted
        fConstraints.gridwidth = GridBagConstraints.REMAINDER;
        // The submit-count line is centred on its own full-width row without stretching.
        fConstraints.anchor = GridBagConstraints.CENTER;
        fConstraints.fill = GridBagConstraints.NONE;
        fConstraints.weightx = 0;
        fGrid.setConstraints(fSubmitCount, fConstraints);
        fMainPanel.add(fSubmitCount);

        // Add number of times to submit option
        fConstraints.gridwidth = GridBagConstraints.RELATIVE;
        // gridwidth is RELATIVE for this label, but fill stays NONE and weightx 0 from the count
        // row.
        fConstraints.anchor = GridBagConstraints.EAST;
        fGrid.setConstraints(fNumSubmitsLabel, fConstraints);
        fMainPanel.add(fNumSubmitsLabel);

        fConstraints.gridwidth = GridBagConstraints.REMAINDER;
        fConstraints.fill = GridBagConstraints.HORIZONTAL;
        fConstraints.weightx = 1;
        fGrid.setConstraints(fNumSubmits, fConstraints);
        fMainPanel.add(fNumSubmits);

        // Add a whole bunch of buttons to the panels
        fConstraints.anchor = GridBagConstraints.CENTER;
        fConstraints.fill = GridBagConstraints.NONE;
        fConstraints.weightx = 0;
        fGrid.setConstraints(fSubmissionDisallowedLabel, fConstraints);
        fMainPanel.add(fSubmissionDisallowedLabel);

        fGrid.setConstraints(fButtonPanel, fConstraints);
        fMainPanel.add(fButtonPanel);

        // The connection indicator sits first in the button row, to the left of the submit
        // buttons.
        fButtonPanel.add(new ConnectionLabel());
        fButtonPanel.add(fSubmitButton);

        fButtonPanel.add(fResubmitButton);
        fButtonPanel.add(fClearIdButton);

        // Submit and Resubmit share one action. proceedWithSubmission tells them apart by which
        // button is enabled, not by the event source.
        fSubmitButton.addActionListener(fSubmitAction);
        fResubmitButton.addActionListener(fSubmitAction);
        fClearIdButton.addActionListener(fClearIdAction);

        // Still REMAINDER and centred, so the help button gets its own row below the button panel.
        fGrid.setConstraints(fHowToResubmitButton, fConstraints);
        fMainPanel.add(fHowToResubmitButton);


        // Add a log
        fConstraints.gridwidth = GridBagConstraints.RELATIVE;
        fConstraints.anchor = GridBagConstraints.EAST;
        fGrid.setConstraints(fLogLabel, fConstraints);
        fMainPanel.add(fLogLabel);

        fConstraints.gridwidth = GridBagConstraints.REMAINDER;
        fConstraints.fill = GridBagConstraints.BOTH;
        fConstraints.weightx = 1;
        fConstraints.weighty = 1;
        fGrid.setConstraints(fLogScroll, fConstraints);
        fMainPanel.add(fLogScroll);


        // Hidden until refreshDisplay shows them in test mode.
        fNumSubmits.setVisible(false);
        fNumSubmitsLabel.setVisible(false);

        // Picks the about box or the main panel and fills in every value for the document that is
        // already open.
        currentDocumentChanged();

        // Called once every field read by constrainSubmitButtonState has been created.
        Cosi.completeInitialization(this, SubmissionView.class);
    }

    /**
     * Creates the widgets, their texts and their listeners, but does no layout. The constructor
     * must call it before it places anything.
     */
    protected void initalize() {
        fAboutBox = new ToolAboutBox(submissionClient.getToolName());

        // Create a scroller and main panel
        fScroll = new JScrollPane();
        fMainPanel = new JPanel();

        // Create the panel's label
        fTopLabel = new JLabel("Submit Proposal To BelsaVel");

        // Create a title
        fTitleLabel = new JLabel("Proposal:", SwingConstants.RIGHT);
        fTitle = new JLabel();

        // Create a comments box
        fCommentsLabel = new JLabel("Submission Comments:", SwingConstants.RIGHT);
        // 5 rows by 50 columns sets the preferred size. The scroll pane handles longer text.
        fComments = new JTextArea(5, 50);
        fCommentScroll = new JScrollPane(fComments);
        fCommentsLabel.setLabelFor(fComments);
        fCommentsLabel.setDisplayedMnemonic(KeyEvent.VK_C);

        // Create a log to report values
        fLogLabel = new JLabel("Submission Log", SwingConstants.RIGHT);
        fLog = new JTextArea(5, 50);
        // Read-only; refreshDisplay fills it from the SubmissionData log each time it runs.
        fLog.setEditable(false);
        fLogScroll = new JScrollPane(fLog);

        // Create a notifications fields
        fNotificationLabel = new JLabel("Acknowledgment Email Address:");
        fNotificationLabel.setToolTipText(ACKNOWLEDGMENT_TOOLTIP);
        fNotificationAddress = new JTextField();
        fNotificationAddress.setToolTipText(ACKNOWLEDGMENT_TOOLTIP);

        fNumSubmitsLabel = new JLabel("Number of times to submit");
        // Starts at "1" and is parsed by getTimesToSubmit. It is shown only in test mode.
        fNumSubmits = new JTextField("1");

        // Create a panel with all the buttons
        fButtonPanel = new JPanel();
        fSubmitButton = new JButton(SUBMITOPTION);
        // Each button gets the analytics listener under the submission category.
        AnalyticsAction.addListner(fSubmitButton, AnalyticsTracker.Category.SUBMISSION);
        fSubmitButton.setToolTipText(sSubmitToolTip);
        fSubmitButton.setMnemonic(KeyEvent.VK_S);
        fResubmitButton = new JButton(RESUBMITOPTION);
        AnalyticsAction.addListner(fResubmitButton, AnalyticsTracker.Category.SUBMISSION);
        fResubmitButton.setToolTipText(sResubmitToolTip);
        fResubmitButton.setMnemonic(KeyEvent.VK_R);
        fClearIdButton = new JButton(CLEARIDOPTION);
        AnalyticsAction.addListner(fClearIdButton, AnalyticsTracker.Category.SUBMISSION);
        fClearIdButton.setToolTipText(sClearIDToolTip);
        fClearIdButton.setMnemonic(KeyEvent.VK_C);
        // Built from the action, so the button's text is HOWTORESUBMITOPTION.
        fHowToResubmitButton = new JButton(fHowDoIResubmitAction);
        AnalyticsAction.addListner(fHowToResubmitButton, AnalyticsTracker.Category.SUBMISSION);

        // Made visible by refreshDisplay only when submissionAllowed is false.
        fSubmissionDisallowedLabel = new JLabel("<html><font color=\"#FF0000\">NOTE</font>: Operational submissions are not supported with APT pre-releases.</html>");

        fSubmitCount = new JLabel();

        // An 8-row by 1-column grid holds the eight message lines in order. It stays hidden until
        // refreshDisplay shows it for any phase other than phase one.
        fPhase2Message = new JPanel(new java.awt.GridLayout(8, 1));
        fPhase2Message.add(new JLabel("Clicking the submission button below will send the specified"));
        fPhase2Message.add(new JLabel("proposal to BelsaVel.  The PI will receive an automated acknowledgment"));
        fPhase2Message.add(new JLabel("from BelsaVel via email upon receipt of your proposal that states"));
        fPhase2Message.add(new JLabel("that it has been RECEIVED.  Your PC will contact you soon to"));
        fPhase2Message.add(new JLabel("inform you about the acceptance of your proposal.  The proposal"));
        fPhase2Message.add(new JLabel("will be marked as ACCEPTED if no problems are encountered."));
        fPhase2Message.add(new JLabel("We strongly encourage you to include feedback or comments with"));
        fPhase2Message.add(new JLabel("your submission."));

        fPhase2Message.setVisible(false);

        fGrid = new GridBagLayout();
        fConstraints = new GridBagConstraints();

        // Set up the listeners
        fNotificationAddress.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary()){
                    String text = fNotificationAddress.getText();
                    submissionClient.getSubmissionData().setNotificationAddress(text);
                    checkAcknowledgmentAddress();
                }
            }
        });

        // Pressing Enter in the field does the same store-and-check as leaving it.
        fNotificationAddress.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                String text = fNotificationAddress.getText();
                submissionClient.getSubmissionData().setNotificationAddress(text);
                checkAcknowledgmentAddress();
            }
        });

        // Comments are stored only on permanent focus loss. A text area fires no Enter action, so
        // there is no second listener here.
        fComments.addFocusListener(new FocusAdapter(){
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary()){
                    submissionClient.getSubmissionData().setSubmissionComments(fComments.getText());
                }
            }
        });

        // The unit increments are the pixels scrolled per arrow click or wheel step.
        fScroll.getVerticalScrollBar().setUnitIncrement(15);
        fScroll.getHorizontalScrollBar().setUnitIncrement(10);
    }

    /**
     * Outside test mode the answer is always 1. In test mode the field is parsed, and text that
     * cannot be parsed, such as "abc" or an empty field, falls back to 1.
     */
    protected int getTimesToSubmit() {
        if (submissionClient.isTestMode()){
            try {
                return Integer.parseInt(fNumSubmits.getText());
            } catch (Exception ex){
                return 1;
            }
        }
        return 1;
    }

    /**
     * A dialog appears only when test mode is on and the preference asks for a warning. Picking
     * Cancel or closing the dialog returns false; every other case proceeds.
     */
    protected boolean proceedWithSubmission(){
        if (submissionClient.isTestMode() && AbstractTinaController.getTinaPreferences().getWarnWhenTest()){
            // Before the first success Submit is enabled and the submission warning is shown;
            // after it, the resubmission warning is shown.
            return JOptionPane.OK_OPTION == TinaOptionPane.showConfirmDialog(null, (fSubmitButton.isEnabled() ? TEST_MODE_SUBMISSION_WARNING : TEST_MODE_RESUBMISSION_WARNING), "Test Mode Submission", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        }
        return true;
    }

    /**
     * This scroll pane is what callers embed. Its viewport switches between the about box and the
     * main panel.
     */
    public JComponent getJComponent() {
        return fScroll;
    }

    /**
     * Stores the validity in the CosiBoolean that the button constraint reads, then swaps the
     * tooltips and the error icon to match.
     */
    protected void checkAcknowledgmentAddress(){
        fValidAcknowledgementAddress.set(isValidAcknowledgementAddress());
        if (isValidAcknowledgementAddress()){
            fNotificationAddress.setToolTipText(ACKNOWLEDGMENT_TOOLTIP);
            fNotificationLabel.setToolTipText(ACKNOWLEDGMENT_TOOLTIP);
            fNotificationLabel.setIcon(null);
        } else {
            fNotificationAddress.setToolTipText(ACKNOWLEDGMENT_TOOTIP_ERROR);
            fNotificationLabel.setToolTipText(ACKNOWLEDGMENT_TOOTIP_ERROR);
            fNotificationLabel.setIcon(TinaConstants.ERRORICON);
        }
    }

    /**
     * Phase-one proposals always pass. Other phases need the whole stored address to match the
     * pattern, because matches requires a full match rather than a substring.
     */
    private boolean isValidAcknowledgementAddress() {
        String notificationAddress = submissionClient.getSubmissionData().getNotificationAddress();
        return submissionClient.isPhaseOne() || Constants.EMAILREGEXPPATTERN.matcher(notificationAddress).matches();
    }

    /**
     * With no document, the about box is shown and the rest is skipped, because each of those
     * steps reads the document. populateSubmissionData must come before refreshDisplay, which
     * reads the counters it stores.
     */
    public void currentDocumentChanged(){
        if (submissionClient.fCurrentDocument == null){
            fScroll.setViewportView(fAboutBox);
        } else {
            fScroll.setViewportView(fMainPanel);
            populateSubmissionData();
            checkAcknowledgmentAddress();
            refreshDisplay();
        }
    }

    /**
     * fTestMode is updated even with no document. The data is re-read because the counters come
     * from the test or operational submission client, chosen by isTestMode.
     */
    public void testModeChanged() {
        fTestMode.set(submissionClient.isTestMode());
        if (submissionClient.fCurrentDocument != null) {
            populateSubmissionData();
            checkAcknowledgmentAddress();
            refreshDisplay();
        }
    }

    /**
     * Needs an open document. It rebuilds every label, button text and visibility from the phase,
     * the ID and the success count, which selects one of three branches: zero, one, or more
     * successes.
     */
    public void refreshDisplay(){
        ProposalPhase phase = submissionClient.getSubmittableProposal().getProposalPhase();
        String id = submissionClient.getSubmittableProposal().getProposalID();
        int numberOfSuccessfulSubmissions = submissionClient.getSubmissionData().getSuccessCounter();
        boolean isPhaseOne = submissionClient.isPhaseOne();
        // Single-stream phase-two proposals use "Update " for both buttons, so the Submit button
        // reads "Update Proposal". Otherwise it reads "Submit " plus the phase name.
        String submitOption = submissionClient.isSingleStream() && submissionClient.isPhaseTwo() ?
            UPDATEOPTION :
            SUBMITOPTION;
        String resubmitOption = submissionClient.isSingleStream() && submissionClient.isPhaseTwo() ?
            UPDATEOPTION :
            RESUBMITOPTION;
        // updateText names what the next send will be in the note; proposalText is the button
        // suffix, either "Proposal" or the phase name.
        String updateText = submissionClient.isSingleStream() ?
            "an update" :
            "a resubmission";
        String proposalText = submissionClient.isSingleStream() ?
            "Proposal" :
            phase.getName();

        // Feeds the button constraint: with zero successes Submit is the enabled button, otherwise
        // Resubmit is.
        fFirstSubmission.set(numberOfSuccessfulSubmissions == 0);

        fComments.setText(submissionClient.getSubmissionData().getSubmissionComments());
        fLog.setText(submissionClient.getSubmissionData().getSubmissionLog());

        // The phase object is joined by its string form, for example "Submit " + phase + "
        // Proposal To ...", with a red Test Mode marker added in test mode.
        fTopLabel.setText(submissionClient.isTestMode() ?
            "<html>" + submitOption + phase + " Proposal To BelsaVel (<font color=\"#FF0000\">Test Mode</font>)" + "</html>" :
            "<html>" + submitOption + phase + " Proposal To BelsaVel</html>");
        fTitle.setText(submissionClient.fCurrentDocument.toString());

        String idText;
        // A null ID gives an empty string, so the resubmit text has no "ID#" part.
        if (id == null){
            idText = "";
        } else {
            idText = "ID#" + id + " ";
        }

        fSubmitButton.setText(submissionClient.isTestMode() ?
            "<html><font color=\"#FF0000\">Test</font> " + submitOption + proposalText + "</html>" :
            submitOption + proposalText);
        // Nothing submitted yet. Submit is shown, and Resubmit is hidden only for single-stream
        // phase two. In phase one, Clear ID is shown but disabled.
        if (numberOfSuccessfulSubmissions == 0){
            // No successful submissions
            fSubmitButton.setVisible(true);
            fResubmitButton.setVisible(!submissionClient.isSingleStream() || !submissionClient.isPhaseTwo());
            fResubmitButton.setText(submissionClient.isTestMode() ?
                "<html><font color=\"#FF0000\">Test</font> " + resubmitOption + proposalText + "</html>" :
                resubmitOption + proposalText);
            if (isPhaseOne) {
                fClearIdButton.setVisible(true);
                fClearIdButton.setEnabled(false);
            }
            else fClearIdButton.setVisible(false);
            fSubmitCount.setText("This " + phase + " proposal has not been submitted.");
        } else {
            // Exactly one success. Resubmit now carries the ID text, and Clear ID is enabled in
            // phase one.
            if (numberOfSuccessfulSubmissions == 1) {

                // One successful submission
                fResubmitButton.setText(
                    submissionClient.isTestMode() ? 
                    "<html><font color=\"#FF0000\">Test</font> " + resubmitOption + idText + proposalText + "</html>" :
                    resubmitOption + idText + proposalText
                    );
                // Submit stays visible except for single-stream phase two, but the constraint
                // keeps it disabled because fFirstSubmission is now false.
                fSubmitButton.setVisible(!submissionClient.isSingleStream() || !submissionClient.isPhaseTwo());
                fResubmitButton.setVisible(true);
                if (isPhaseOne) {
                    fClearIdButton.setVisible(true);
                    fClearIdButton.setEnabled(true);
                } else {
                    fClearIdButton.setVisible(false);
                }
                fSubmitCount.setText("<html><font color=\"#FF0000\">NOTE</font>: This " + phase + " proposal has been previously submitted. The next submission will be " + updateText + ".</html>");

            } else {

                // Multiple successful submissions
                fResubmitButton.setText(
                    submissionClient.isTestMode() ?
                    "<html><font color=\"#FF0000\">Test</font> " + resubmitOption + idText + proposalText + "</html>" :
                    resubmitOption + idText + proposalText
                    );
                fClearIdButton.setVisible(submissionClient.isPhaseOne());
                fSubmitButton.setVisible(!submissionClient.isSingleStream() || !submissionClient.isPhaseTwo());
                fResubmitButton.setVisible(true);
                if (isPhaseOne) {
                    fClearIdButton.setVisible(true);
                    fClearIdButton.setEnabled(true);
                } else {
                    fClearIdButton.setVisible(false);
                }
                fSubmitCount.setText("<html><font color=\"#FF0000\">NOTE</font>: This " + phase + " proposal has been previously submitted. The next submission will be " + updateText + ".</html>");
            }
        }

        // These visibilities apply in every branch. The acknowledgment address, the phase-two
        // message and the help button depend only on whether the proposal is in phase one.
        fSubmissionDisallowedLabel.setVisible(!submissionAllowed());
        fHowToResubmitButton.setVisible(isPhaseOne);
        fNotificationLabel.setVisible(!isPhaseOne);
        fNotificationAddress.setVisible(!isPhaseOne);
        fPhase2Message.setVisible(!isPhaseOne);
        // The repeat-count field appears only in test mode, matching getTimesToSubmit, which reads
        // it only then.
        fNumSubmits.setVisible(submissionClient.isTestMode());
        fNumSubmitsLabel.setVisible(submissionClient.isTestMode());

        // The field is reloaded from the data and then rechecked, so the icon and the button
        // constraint match what is stored.
        fNotificationAddress.setText(submissionClient.getSubmissionData().getNotificationAddress());
        checkAcknowledgmentAddress();
    }

    /**
     * Checks, saves and submits the current proposal, reporting the outcome to the user.
     */
    public void submitProposal(){
        try {
            // Reload the document from disk--if there is a newer version on disk then ask
            // the user what to do. This is necessary because the current document may not
            // have a valid proposal ID at this point and may thus overwrite a good proposal
            // with a file-naming conflict.

            String updateAction = submissionClient.getTinaController().loadLatestVersionOfDocument(true);
            // Any answer other than "Continue" skips the whole attempt, including the save-failure
            // report below.
            if ("Continue".equals(updateAction)){

                ProgressMonitor.setProgress("Submitting", 10, "Saving to disk");
                // Save the document on the local disk. This will ensure that the proposal ID will be saved.
                boolean saveOK = submissionClient.getTinaController().saveDocument();
                // A failed save or a failed gate check sends nothing. canSubmit reports its own
                // reasons through dialogs and the logger, and a failed save is reported after this
                // block.
                if (!saveOK || !canSubmit()) {
                    // Empty
                } else {
                    ProgressMonitor.setProgress("Submitting", 20, "Checking proposal");
                    // The counters and errors are refreshed here, because justifyProblems reads
                    // hasErrors and fErrors.
                    populateSubmissionData();

                    // Do the following steps to verify the submission.
                    // 1. Check the submission data (is it all there).
                    // 2. Check tool versions & warn user if they are wrong
                    // 3. Check for errors & warn user if they are there
                    // 4. Check user restricted features used
                    // 5. Get the proposal ID from the server if one is not known
                    // 6. Save the current document, once again since it may have changed
                    // 7. Generate files to be submitted
                    // 8. Transmit to server

                    // Step 1
                    if (checkSubmissionData() && checkSubmissionComments() && justifyProblems()) {
                        // hasProposalID may fetch a new ID from the server, so it must run before
                        // getFilesToSubmit reads the ID.
                        boolean hasID = hasProposalID();
                        SubmissionData data = submissionClient.getSubmissionData();
                        // Files are generated for the next submission number: with a submission
                        // counter of 2, the files are built as submission 3.
                        List filesToSubmit = submissionClient.getSubmittableProposal().getFilesToSubmit(
                            submissionClient.getSubmittableProposal().getProposalID(),
                            data.getSubmissionCounter() + 1
                        );
                        // A missing ID or a null file list ends the attempt without a message
                        // here; a failed ID fetch has already been reported by serverError.
                        if (hasID && filesToSubmit != null){
                            // A new log block and usage profile entry are added only once a send
                            // is certain to be attempted.
                            data.newSubmissionLogBlock();
                            data.addUsageProfileElement();

                            // Do this again, just in case of the proposal ID
                            saveOK = submissionClient.getTinaController().saveDocument();
                            if (saveOK) {
                                // Step 8, here is the call to do the actual sending. It returns
                                // the submission receipt if there is one.
                                ProgressMonitor.setProgress("Submitting", 50, "Sending proposal");
                                APTSubmissionServer.SubmissionReceipt receipt = doSubmission(filesToSubmit);

                                // A non-null receipt counts as success. The success is recorded
                                // and logged, and the document is saved again so the counter and
                                // log persist.
                                if (receipt != null){
                                    data.submissionWasSuccessful();
                                    String msg =
                                        submissionClient.getSubmittableProposal() +
                                        " successfully " + (submissionClient.isTestMode() ? "transmitted" : "submitted.") +
                                        "\nReceipt: " + receipt;
                                    data.appendSubmissionLogEntry(msg);
                                    submissionClient.getTinaController().saveDocument();
                                    String returnMsg = (submissionClient.isTestMode() ?
                                        msg + "\n\nAs this was a test submission you will not receive an acknowledgment." :
                                        msg + "\n\nYou will receive an email acknowledgement soon.");
                                    int action = TinaOptionPane.showConfirmDialog(this, (returnMsg + "\n\nSave a pdf copy of the submitted proposal?"), "Success", JOptionPane.YES_NO_OPTION);
                                    // Yes exports the PDF with the export type the proposal names
                                    // for submissions.
                                    if (action == JOptionPane.YES_OPTION) {
                                        String curExport = submissionClient.getSubmittableProposal().getPdfExportTypeForSubmission();
                                        submissionClient.fCurrentDocument.executeExporter(curExport);
                                    }
                                } else {
                                    reportError(
                                        submissionClient.getSubmittableProposal() +
                                        " failed " + (submissionClient.isTestMode() ? "transmission" : "submission.")  + "\n"
                                    );
                                }
                            }
                        }
                    }
                }

                // saveOK is false if the first save or the second save failed, and either case is
                // reported here as an abort.
                if (!saveOK){
                    reportError("Your proposal could not be saved.\nSubmission aborted.");
                }

            }

        } catch (Exception e){
            // Any exception, including a missing submission file thrown by doSubmission, is shown
            // as a generic internal error.
            localError(e);
        } finally {
            // Sets the progress to 100 whether the attempt succeeded, stopped early or threw.
            ProgressMonitor.setProgress("Submitting", 100);
        }

        // Always redraws so the counters, log and buttons reflect the outcome.
        refreshDisplay();
    }

    /**
     *
     * @return true if good, false otherwise
     */
    private boolean isClearIdActionOk() {
        boolean successful = false;
        String[] options = {CLEARIDOPTION, CANCELOPTION};

        String message =
            "If you clear the submission ID number you will be able to submit this file\n" +
            "as a new and different proposal (as opposed to resubmitting and\n" +
            "replacing your previous submission). Please ensure that you already have a\n" +
            "separate copy of the previous submission (in case you need to resubmit that one).";

        // The dialog has no parent, and Clear ID# is its default choice.
        int action = TinaOptionPane.showOptionDialog(null, message, "Confirmation Clear Id Popup", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
        // Comparing with == works because options holds the CLEARIDOPTION constant itself and
        // showOptionDialog returns an index into that array, or CLOSED_OPTION (-1), which cancels.
        if (action != JOptionPane.CLOSED_OPTION && options[action] == CLEARIDOPTION) successful = true;

        return successful;
    }

    /**
     * The checks short-circuit in order. The cycle check runs first because it may show a dialog
     * or reset stale data, then the blocking-error check, then the allow check.
     */
    private boolean canSubmit() {
        return isSubmissionCycleOK() && !hasErrorsPreventingSubmission() && submissionAllowed();
    }

    private boolean submissionAllowed() {
        // Test mode always allows submission. Otherwise Boolean.getBoolean requires the JVM system
        // property allow.submission to equal "true", as with -Dallow.submission=true.
        return fTestMode.get() || Boolean.getBoolean("allow.submission");
    }

    /**
     *
     * @return true if good, false otherwise
     */
    private boolean isSubmissionCycleOK() {
        String proposalCycle = submissionClient.getSubmittableProposal().getProposalCycle();
        String submissionCycle = submissionClient.getSubmissionData().getSubmissionCycle();

        // A proposal with no cycle is refused and the user is told why.
        if (proposalCycle == null) {
            TinaOptionPane.showMessageDialog(this, "You must specify a cycle in order to submit a proposal", "Cannot Submit Proposal",
                                       JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // A phase-one proposal that was submitted in another cycle, or with no recorded cycle, is
        // reset to new: its data and phase 1 ID are cleared. For example, data recorded for cycle
        // "31" with the proposal now on "32" is cleared. The method still returns true.
        if (submissionClient.isPhaseOne() && (submissionClient.getSubmissionData().getSubmissionCounter() > 0)) {
            if ((submissionCycle == null) || !proposalCycle.equals(submissionCycle)) {
                    submissionClient.getSubmissionData().clear();
                    submissionClient.getSubmittableProposal().clearPhase1ID();
            }
        }

        return true;
    }

    /**
     * Here is where we check to see if the SubmissionData is complete. If the user has not yet
     * decided whether system information may be included, they are asked. Always returns true.
     */
    private boolean checkSubmissionData(){
        // Null means the user was never asked. The answer is stored, so the question appears only
        // once for the same data.
        if (submissionClient.getSubmissionData().getIncludeSysInfo() == null){
            boolean agree = JOptionPane.YES_OPTION == TinaOptionPane.showConfirmDialog(null, DATA_COLLECTION_QUESTION, "System Information", JOptionPane.YES_NO_OPTION);
            submissionClient.getSubmissionData().setIncludeSysInfo(agree);
        }
        return true;
    }

    /**
     * Returns a new list of the diagnostics whose key matches no entry in the proposal's allowed
     * list. The input collection is left unchanged.
     */
    private Collection<Diagnostic> filterAllowedDiagnostics(Collection<Diagnostic> diagnostics) {
        List<Diagnostic> diagnosticsToReport = new ArrayList<>();
        for (Diagnostic diagnostic : diagnostics) {
            boolean allowed = false;
            for (Object key : submissionClient.getSubmittableProposal().allowedDiagnosticsForSubmission()) {
                // The key comes from the diagnostic's own diagnosable, and an entry passes as soon
                // as one allowed key equals it.
                if (key.equals(diagnostic.getDiagnosable().getDiagnosticKey(diagnostic))) {
                    allowed = true;
                    break;
                }
            }
            if (!allowed) diagnosticsToReport.add(diagnostic);
        }
        return diagnosticsToReport;
    }

    /**
     * Fills the SubmissionData with the counters, version, errors and cycle of the current proposal.
     */
    protected void populateSubmissionData(){
        // The locally stored counters are sent to the server and also kept as the fallback.
        String id = submissionClient.getSubmittableProposal().getProposalID();
        SubmissionData data = submissionClient.getSubmissionData();

        int[] counters = {data.getSubmissionCounter(), data.getSuccessCounter()};
        // The counters come from the test or operational submission client. Index 0 is the
        // submission count and index 1 is the success count.
        counters = submissionClient.getSubmittableProposal().getSubmissionClient(submissionClient.isTestMode()).getSubmissionCounters(id, counters);

        // If the server gives no answer, the local counters are kept, the error is logged, and
        // filling continues.
        if (counters == null){
            counters = new int[]{data.getSubmissionCounter(), data.getSuccessCounter()};
            MessageLogger.getInstance().writeError(this, "Error obtaining submission counters from the submission server");
        }

        data.setSubmissionMode(SystemProperties.isBelsaVelMode() ? "BelsaVel" : "");
        data.setSubmissionCounter(counters[0]);
        data.setSuccessCounter(counters[1]);
        data.setAptVersion(submissionClient.getTinaController().getApplicationVersion());

        Collection<Diagnostic> diagnostics = submissionClient.fCurrentDocument.getDiagnosticsIncludingChildren();
        // Only danger-indicating severities are kept, and the allowed ones are then removed.
        diagnostics = DiagnosticViews.toCollectionRetainingSeverities(diagnostics, Diagnostic.DANGER_INDICATING_SEVERITIES);
        fErrors = filterAllowedDiagnostics(diagnostics);
        // hasErrors is true when any diagnostic is left, and errorText lists each remaining one.
        data.setHasErrors(!fErrors.isEmpty());
        data.setErrorText(concatenateErrors(fErrors));

        // Recording the cycle lets isSubmissionCycleOK spot a cycle change on a later submission.
        data.setSubmissionCycle(submissionClient.getSubmittableProposal().getProposalCycle());
    }

    /**
     * This method concatinates the given errors into a single string. The strings are separated
     * by newlines so that they can be nicely used when reporting the errors, for example, to
     * the user upon submit.
     */
    private String concatenateErrors(Collection<Diagnostic> errors) {
        // Each message is followed by a newline, so an empty collection gives an empty string.
        StringBuilder builder = new StringBuilder();
        for (Diagnostic error : errors) {
            builder.append(error.getText()).append("\n");
        }
        return builder.toString();
    }

    /**
     * If the proposal has errors, outdated tools or uses restricted features, asks the user
     * for a justification. Returns false if the user cancels.
     */
    protected boolean justifyProblems() {
        // Any one of these three triggers the dialog: errors, tool issues, or the
        // allowsRestrictedUsed flag.
        Set toolIssues = submissionClient.isToolsUpToDate();
        boolean allowsRestrictedUsed = submissionClient.allowsRestrictedUsed();
        if (submissionClient.getSubmissionData().hasErrors()
            || !toolIssues.isEmpty()
            || allowsRestrictedUsed) {
            SubmissionDiagnosticJustificationDialog dialog = new SubmissionDiagnosticJustificationDialog(
                submissionClient.getSubmittableProposal().getProposalPhase(),
                fErrors, toolIssues, true, allowsRestrictedUsed,
                submissionClient.getSubmittableProposal().getProposalCycle());
            dialog.setJustificationText(submissionClient.getSubmissionData().getDiagnosticJustification());
            dialog.setVisible(true);
            // An option of 1 aborts the submission. Otherwise the edited justification is stored.
            if (dialog.getOption() == 1) return false;
            submissionClient.getSubmissionData().setDiagnosticJustification(dialog.getJustificationText());
        } else {
            // When nothing needs justifying, any earlier justification is cleared so it is not
            // sent with this submission.
            submissionClient.getSubmissionData().setDiagnosticJustification("");
        }
        return true;
    }


    /**
     * Gets the comments from the user
     */
    protected boolean checkSubmissionComments(){
        // The dialog appears only when the data says the comments need updating. An option of 1
        // aborts; otherwise the edited comments are stored.
        if (submissionClient.getSubmissionData().submissionCommentsNeedUpdate()){
            SubmissionCommentsDialog dialog = new SubmissionCommentsDialog(null, "Submission Comments");
            dialog.setSubmissionComments(submissionClient.getSubmissionData().getSubmissionComments());
            dialog.setVisible(true);
            if (dialog.getOption() == 1) return false;
            submissionClient.getSubmissionData().setSubmissionComments(dialog.getSubmissionComments());
        }
        return true;
    }

    /**
     * Method that is called to see if a particular document should NOT be submitted. Returns false if
     * submission is allowed, true if it is not.
     */
    private boolean hasErrorsPreventingSubmission(){
        // Non-null text means submission is blocked. It is logged as an error and shown to the
        // user through the logger.
        String errorText = submissionClient.getSubmittableProposal().getErrorsPreventingSubmission();
        if (errorText != null){
            MessageLogger.getInstance().writeError(this, errorText, true);
            return true;
        }
        return false;
    }

    /**
     * Calls the server and gets a unique ID for the proposal unless it is an
     * approved proposal or an ID was already assigned. Returns whether the
     * proposal has an ID.
     */
    private boolean hasProposalID(){
        // Approved phases never ask the server. Others ask only when no ID has been assigned yet.
        // The result comes from the proposal's ID, so a failed request leaves it false.
        if (!submissionClient.getSubmittableProposal().getProposalPhase().isApproved()){
            if (submissionClient.getSubmissionData().getAssignedID() == null){
                // Call the server
                assignProposalID();
            }
        }
        return submissionClient.getSubmittableProposal().getProposalID() != null;
    }

    private void assignProposalID(){
        ProgressMonitor.setProgress("Submitting", 30, "Obtain ID");
        // "Unknown" is sent when the local host cannot be resolved.
        String ipAddress = "Unknown";
        try {
            ipAddress = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {}

        String acknowledgmentAddress = submissionClient.getSubmittableProposal().getAcknowledgmentAddress();

        // The ID comes from the test or operational ID client and is requested with the proposal's
        // acknowledgment address and this machine's IP address.
        String id = submissionClient.getSubmittableProposal().getIDClient(submissionClient.isTestMode()).getNextProposalID(acknowledgmentAddress,
                                                                                              ipAddress);

        // A new ID is logged and stored in both the data and the proposal. A null ID is reported
        // as a server error and leaves the proposal without an ID.
        if (id != null) {
            submissionClient.getSubmissionData().appendSubmissionLogEntry("Assigned ID: " + id);
            submissionClient.getSubmissionData().setAssignedID(id);
            submissionClient.getSubmittableProposal().setPhase1ID(id);
        } else {
            serverError(new Exception("Failed to retrieve ID from submission server"));
        }
    }

    /**
     * Goes through each file and sends it over to the server. This does the actual sending. It returns
     * a SubmissionReceipt object if the submission is successful (i.e. the server sends back a result)
     * or null if the server did not acknowledge receipt.
     */
    protected APTSubmissionServer.SubmissionReceipt doSubmission(List<SubmittableFile> filesToSubmit) throws Exception {
        // fileBytes and destinationFileNames are parallel arrays: entry idx of each describes the
        // same file.
        try {
            submissionClient.getTinaController().setStatusText("Submitting " + submissionClient.getSubmittableProposal() + " to BelsaVel.");

            byte[][] fileBytes = new byte[filesToSubmit.size()][];
            String[] destinationFileNames = new String[filesToSubmit.size()];
            for (int idx = 0; idx < filesToSubmit.size(); idx++) {
                SubmittableFile currentFile = filesToSubmit.get(idx);
                File file = null;
                if (currentFile != null){
                    file = currentFile.getFile();
                }
                // A null entry or a missing file stops the whole submission before anything is
                // sent; submitProposal turns the exception into a local error.
                if ((file == null) || !file.exists()){
                    throw new Exception("Submission file " + file + " not found.");
                }

                try (BufferedInputStream fileIn = new BufferedInputStream(new FileInputStream(file))){
                    // The buffer is sized from the file length, cast to int.
                    int length = (int)file.length();
                    byte[] buffer = new byte[length];
                    fileIn.read(buffer, 0, length);

                    fileBytes[idx] = buffer;
                }
                destinationFileNames[idx] = currentFile.getDestinationName();
            }

            // The proposal ID, the names and the contents go to the test or operational submission
            // client. Its receipt, or null, is passed back to submitProposal.
            return submissionClient.getSubmittableProposal().getSubmissionClient(submissionClient.isTestMode()).submitAndVerifyFiles(
                submissionClient.getSubmittableProposal().getProposalID(),
                destinationFileNames,
                fileBytes
            );
        } finally {
            // The status text is cleared in finally, whether sending succeeded or threw.
            submissionClient.getTinaController().setStatusText(null);
        }
    }

    /**
     * For failures inside this program; the stack trace goes to standard error and the user gets a
     * generic message.
     */
    protected void localError(Exception e){
        e.printStackTrace();
        reportError(
            "Submission failed due to an internal error during the submission process.\n" +
            "If this error persists please contact the help desk at help@helpdesk.example."
        );
    }

    /**
     * Used for a failed ID fetch. The user is asked to retry later.
     */
    protected void serverError(Exception e){
        e.printStackTrace();
        reportError(
            "Submission failed due to error communicating with the submission server.\n" +
            "Please retry in a few minutes. If this error persists please contact\n" +
            "the help desk at help@helpdesk.example"
        );
    }

    /**
     * Log entries added here appear in fLog at the next refreshDisplay.
     */
    protected void reportError(String msg){
        // Logs the error in the submission log and shows it to the user.
        submissionClient.getSubmissionData().appendSubmissionLogEntry(msg);
        MessageLogger.getInstance().writeError(this, msg, true);
    }

    @CosiConstraint(priority=40)
    private void constrainSubmitButtonState() {
        // Both buttons need the client online, submission allowed and a valid acknowledgment
        // address. Submit is enabled only before the first successful submission and Resubmit only
        // after it. This is a CoSI constraint: it reads fFirstSubmission, fTestMode and
        // fValidAcknowledgementAddress, which are CosiBooleans, so that the button state follows
        // changes to them rather than being set by hand in refreshDisplay.
        boolean enable = ConnectionManager.isOnLine() && submissionAllowed() && fValidAcknowledgementAddress.get();
        // For example, when online, allowed, with a valid address and one prior success, Submit is
        // disabled and Resubmit is enabled; offline, both are disabled.
        fSubmitButton.setEnabled(enable && fFirstSubmission.get());
        fResubmitButton.setEnabled(enable && !fFirstSubmission.get());
    }

}
