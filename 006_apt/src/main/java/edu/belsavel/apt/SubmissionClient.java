/*
 * Keeps a submission record for the current proposal document and tells the registered submission
 * views when that record, the document or the test mode changes. When the current document
 * changes, it re-registers for that document's "Tool Data" and "Proposal ID" events and fills in
 * defaults on the record. The record's key is built from the test-mode checkbox and the proposal
 * phase, and the phase comes from the document's approval state. Each pair of those choices
 * therefore reads and writes its own record. A record is created on first request and is stored
 * both in the document's tool-data map and in its tool-data tree.
 */
package edu.belsavel.apt;

import com.google.common.collect.Sets;

import edu.belsavel.apt.model.toolinterfaces.submissionclient.SubmittableProposal;
import edu.belsavel.apt.tracking.AnalyticsTracker;
import edu.belsavel.tina.controller.AbstractTinaController;
import edu.belsavel.tina.controller.AbstractTinaToolController;
import edu.belsavel.tina.controller.Statusable;
import edu.belsavel.tina.controller.TinaCurrentDocumentListener;
import edu.belsavel.tina.controller.ToolOrderHint;
import edu.belsavel.tina.model.ProposalPhase;
import edu.belsavel.tina.model.TinaDocument;
import edu.belsavel.tina.model.ToolData;
import edu.belsavel.tina.view.TinaToolView;
import edu.belsavel.utilities.StringUtils;
import edu.belsavel.utilities.jdombinding.JdomBindingFactory;

import gov.nasa.gsfc.util.MessageLogger;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;

public class SubmissionClient extends AbstractTinaToolController implements ToolOrderHint, TinaCurrentDocumentListener, PropertyChangeListener {

    static {
        try {
            // Maps the tag names "SubmissionData" and "Phase2SubmissionData" to the concrete
            // record classes so the binding factory can rebuild them from XML; if registration
            // fails, the error is only logged and class loading continues.
            JdomBindingFactory.addJdomBinding("SubmissionData", Phase1SubmissionData.class);
            JdomBindingFactory.addJdomBinding("Phase2SubmissionData", Phase2SubmissionData.class);
        } catch (Exception e) {
            MessageLogger.getInstance().writeError(
                    SubmissionData.class,
                    "Failed to register SubmissionData with JDOM Binding Factory");
        }
    }

    //
    // Field vars
    //

    private final Action fTestModeAction = new AbstractAction("Test Mode") {
        // The menu item below wraps this action, so a click has already toggled the checkbox
        // before this runs, and listeners reading isTestMode see the new state.
        public void actionPerformed(ActionEvent e) {
            AnalyticsTracker.getInstance().trackEvent(AnalyticsTracker.Category.SUBMISSION, "Test Mode");
            fireTestModeChanged();
        }
    };
    private final JCheckBoxMenuItem fTestMode = new JCheckBoxMenuItem(fTestModeAction);

    private final JComponent[] fMenus = {fTestMode};


    private final Set<SubmissionListener> fListeners = new HashSet<SubmissionListener> ();
    protected TinaDocument fCurrentDocument;


    //
    // Constructon/initialization
    //

    public SubmissionClient() {
        super();

        fToolName = "Submission";
        fToolShortName = "Submit";
        fToolTipText = "Submit this proposal to BelsaVel";
        fToolIcon = new ImageIcon(getClass().getResource("/resources/images/SubmitIcon.gif"));
    }

    public void activate() {
        // The forced test mode from preferences is applied only while the tool is not yet
        // activated, so a user who later clears the checkbox is not overridden on a repeated
        // activate.
        if (!fActivated) {
            if (AbstractTinaController.getTinaPreferences().getForceTest()) {
                fTestMode.setSelected(true);
                fireTestModeChanged();
            }
        }
        super.activate();
    }

    @Override
    public boolean isDocumentTypeSupported(List<String> filetypes) {
        // Any non-empty list of file types is accepted, whatever the types are.
        return !filetypes.isEmpty();
    }

    @Override
    public JComponent getNewView(final int uniqueID) {
        return getNewToolView(uniqueID).getJComponent();
    }

    private TinaToolView getNewToolView(final int uniqueID) {
        return new SubmissionView(this);
    }

    public JComponent[] getToolMenus() {
        return fMenus;
    }

    public int getOrderHint() {
        return 5;
    }


    /**
     * The new document is read from the context rather than from the parameters.
     */
    public void currentDocumentChanged(TinaDocument oldDoc, TinaDocument newDoc) {
        // Listen to the new document
        if (fCurrentDocument != null) {
            // Unhooking the previous document stops its property events from clearing or
            // refreshing data that now belongs to another document.
            fCurrentDocument.removePropertyChangeListener("Tool Data", this);
            fCurrentDocument.removePropertyChangeListener("Proposal ID", this);
        }
        fCurrentDocument = fContext.getCurrentDocument();

        if (fCurrentDocument != null) {
            fCurrentDocument.addPropertyChangeListener("Tool Data", this);
            fCurrentDocument.addPropertyChangeListener("Proposal ID", this);
            // Creates the record for the current mode and phase if it is missing, so the listeners
            // notified below find data to show.
            sortOutSubmissionData();
        }

        // Notify the listeners that the current document changed
        for (SubmissionListener listener : fListeners) {
            listener.currentDocumentChanged();
        }
    }

    private void clearSubmissionData() {
        // Both the test and the non-test record of the current phase are cleared, in the map and
        // in the tool-data tree; records of the other phase are left alone.
        SubmissionData data = ((SubmissionData) fCurrentDocument.getToolData(getToolDataName(true)));
        if (data != null) data.clear();

        data = ((SubmissionData) fCurrentDocument.getToolData(getToolDataName(false)));
        if (data != null) data.clear();

        ToolData submissionToolData = fCurrentDocument.getToolToolData().getChild(getToolDataName(true));

        if (submissionToolData != null) {
            submissionToolData.clear();
        }

        submissionToolData = fCurrentDocument.getToolToolData().getChild(getToolDataName(false));

        if (submissionToolData != null) {
            submissionToolData.clear();
        }
    }

    /**
     * Only the two property names registered in currentDocumentChanged are acted on; any other
     * name, or a null name, leaves data and listeners untouched.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        String property = evt.getPropertyName();
        if (property == null) return;

        if ("Proposal ID".equals(property)) {
            // Submission data is only cleared outside of phase 1.
            if (!isPhaseOne()) {
                clearSubmissionData();
            }
        }

        for (SubmissionListener listener : fListeners) {
            if ("Tool Data".equals(property)) {
                listener.refreshDisplay();
            } else if ("Proposal ID".equals(property)) {
                listener.currentDocumentChanged();
            }
        }
    }

    /**
     * A document with no phase counts as not approved, and so as phase one.
     */
    private boolean isApproved() {
        ProposalPhase phase = getSubmittableProposal().getProposalPhase();
        return ((phase != null) && phase.isApproved());
    }


    /**
     * For example, test mode in phase two gives "TestPhase2SubmissionData", and non-test mode in
     * phase one gives "SubmissionData", which is the tag registered in the static block.
     */
    private String getToolDataName(boolean isTestMode) {
        return (isTestMode ? "Test" : "") +
                        (isPhaseOne() ? "SubmissionData" : "Phase2SubmissionData");
    }

    //
    // Event management
    //

    protected void addSubmissionListener(SubmissionListener listener) {
        // Listeners are kept in a hash set, so adding one twice has no effect and the order of
        // notification is not defined.
        fListeners.add(listener);
    }

    protected void removeSubmissionListener(SubmissionListener listener) {
        fListeners.remove(listener);
    }


    protected void fireTestModeChanged() {
        // Notify the listeners that the test mode changed
        for (SubmissionListener listener : fListeners) {
            listener.testModeChanged();
        }
    }


    //
    // Query methods
    //

    SubmittableProposal getSubmittableProposal() {
        // A current document is a precondition: it must implement SubmittableProposal, and with no
        // document the phase queries that use this cast throw NullPointerException.
        return (SubmittableProposal) fCurrentDocument;
    }

    protected boolean isPhaseOne() {
        return !isApproved();
    }

    protected boolean isPhaseTwo() {
        return isApproved();
    }

    boolean isSingleStream() {
        ProposalPhase phase = getSubmittableProposal().getProposalPhase();
        return ((phase != null) && phase.isSubmittedKnown());
    }

    protected SubmissionData newSubmissionData() {
        if (isPhaseOne()) {
            return new Phase1SubmissionData();
        } else {
            return new Phase2SubmissionData();
        }
    }

    private void sortOutSubmissionData() {
        // Default the notification address to the acknowledgment address if it is not set yet.
        if (getSubmissionData().getNotificationAddress().equals("")) {
            getSubmissionData().setNotificationAddress(getSubmittableProposal().getAcknowledgmentAddress());
        }

        if (isPhaseOne()) {
            String userID = getSubmittableProposal().getProposalID();

            // Without an assigned ID, assume the proposal's own ID.
            if ((getSubmissionData().getAssignedID() == null) && !StringUtils.isNullOrEmpty (userID)) {
                getSubmissionData().appendSubmissionLogEntry("Assuming assigned ID: " + userID);
                getSubmissionData().setAssignedID(userID);
            }

            // Pass the assigned ID on to the proposal.
            getSubmittableProposal().setPhase1ID(getSubmissionData().getAssignedID());
        }
    }


    protected Set<Statusable.StatusIssue> isToolsUpToDate() {
        // The linked set keeps issues in plug-in load order and drops duplicates that compare
        // equal.
        Set<Statusable.StatusIssue> issues = Sets.newLinkedHashSet();

        for (Object plug : getTinaController().getLoadedPlugIns()) {
            if (plug instanceof Statusable) {
                // Plug-ins that are not Statusable, or that return null, add nothing.
                Statusable.StatusIssue issue = ((Statusable) plug).getStatusIssue(fCurrentDocument);
                if (issue != null) {
                    issues.add(issue);
                }
            }
        }
        return issues;
    }

    protected boolean isTestMode() {
        return fTestMode.isSelected();
    }

    protected boolean allowsRestrictedUsed() {
        return getSubmittableProposal().allowRestrictedUsed();
    }


    //
    // View interface
    //

    public interface SubmissionListener extends TinaToolView {
        public void currentDocumentChanged();

        public void testModeChanged();

        public void refreshDisplay();
    }


    //
    // Document interface
    //

    SubmissionData getSubmissionData() {
        // Because the key depends on the checkbox, switching test mode switches to a separate
        // record instead of changing the existing one.
        String name = getToolDataName(isTestMode());
        SubmissionData sd = (SubmissionData) fCurrentDocument.getToolData(name);
        if (sd == null) {
            sd = newSubmissionData();
            fCurrentDocument.putToolData(name, sd);

            // If the tree already holds a child under this name, for example one loaded from a
            // saved file, the new record adopts it so that stored values show through; otherwise
            // the new record's empty ToolData becomes that child.
            ToolData submissionsToolData = fCurrentDocument.getToolToolData().getChild(name);
            if (submissionsToolData == null) {
                fCurrentDocument.getToolToolData().addChild(name, sd.getToolData());
            } else {
                sd.setToolData(submissionsToolData);
            }
        }
        return sd;
    }

    public static void main(String[] args) {
    }

}
