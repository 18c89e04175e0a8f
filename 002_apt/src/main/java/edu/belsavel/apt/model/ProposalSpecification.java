/*
 * Forms the abstract base of proposal documents: it holds the ProposalInformation block, the
 * target list and the APT version string, and converts them to and from a "Proposal" XML element.
 * Loading the class registers tree-rule adapters for the proposal's element classes. Exporters are
 * kept in a map keyed by their type string; the constructor registers the target confirmation
 * exporter, and the execute and status methods look exporters up by type, doing nothing or
 * returning null when a type is unknown. MossExporter is a template: subclasses supply the list of
 * exported files and a nothing-exported message, and the base stores that list to build the
 * message shown to the user. ExportTargetConfirmation exports its files through a helper and
 * reports a status issue naming every fixed target whose confirmation chart is out of date.
 */
package edu.belsavel.apt.model;

import com.google.common.base.Preconditions;

import edu.belsavel.CoSI.Cosi;
import edu.belsavel.apt.model.solarsystem.MovingTargetSpecification;
import edu.belsavel.apt.model.toolinterfaces.TargetConfExportHelper;
import edu.belsavel.apt.model.toolinterfaces.submissionclient.SubmittableProposal;
import edu.belsavel.apt.mossclient.MossClient;
import edu.belsavel.apt.mossclient.MossClientDateFormatter;
import edu.belsavel.apt.tree.MovingTargetSpecificationTreeRules;
import edu.belsavel.apt.tree.NumberedTargetTreeRules;
import edu.belsavel.apt.tree.PrincipalInvestigatorTreeRules;
import edu.belsavel.apt.tree.ProposalInformationTreeRules;
import edu.belsavel.apt.tree.TargetGroupFolderTreeRules;
import edu.belsavel.apt.tree.TargetGroupTreeRules;
import edu.belsavel.apt.tree.TargetPositionTreeRules;
import edu.belsavel.tina.controller.AbstractTinaController;
import edu.belsavel.tina.controller.Statusable;
import edu.belsavel.tina.controller.TinaExportPane;
import edu.belsavel.tina.model.AbstractTinaDocument;
import edu.belsavel.tina.model.PhaseInformation;
import edu.belsavel.tina.model.TinaDocument;
import edu.belsavel.tina.model.TinaExportAction;
import edu.belsavel.tina.model.TinaExportActionImproved;
import edu.belsavel.tina.model.TinaExportFileAction;
import edu.belsavel.tina.table.TinaFieldEditor;
import edu.belsavel.tina.tools.TinaDocumentTreeNode;
import edu.belsavel.tina.tree.FixedTdeTreeRules;
import edu.belsavel.utilities.view.TinaOptionPane;

import gov.nasa.gsfc.util.MessageLogger;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Base class for APT proposal documents.
 *
 */
public abstract class ProposalSpecification extends AbstractTinaDocument implements AptDocument, FixedTargetAdder, PhaseInformation, SubmittableProposal
{
    /**
     * Exporters built from this provider get their header text from the controller's standard
     * header string.
     */
    private static final TinaExportActionImproved.HeaderProvider HEADER_PROVIDER = AbstractTinaController::getStandardHeaderString;

    /**
     * This field is set only through setProposalInformation. getTitle and
     * getPrincipalInvestigatorLastName allow it to be null, but initializeFromDom,
     * initializeNewDocument and the e-mail and address getters call it without a check.
     */
    private ProposalInformation fProposalInformation;
    public String fAptVersion = null;
    /**
     * This stays null until a subclass assigns it. initializeDomElement skips a null value, but
     * initializeFromDom uses the field whenever a Targets element is present.
     */
    protected Targets fTargets = null;

    static {
        // This runs once when the class loads, before any instance exists. The method is public,
        // so it can also be called on its own.
        registerTreeRulesAdapters();
    }

    public static void registerTreeRulesAdapters() {
        TinaDocumentTreeNode.registerAdapter(FixedTdeTreeRules.class, ProposalDescription.class);
        TinaDocumentTreeNode.registerAdapter(FixedTdeTreeRules.class, TeamExpertise.class);

        // Target list elements
        TinaDocumentTreeNode.registerAdapter(MovingTargetSpecificationTreeRules.class, MovingTargetSpecification.class);
        TinaDocumentTreeNode.registerAdapter(NumberedTargetTreeRules.class, NumberedTarget.class);
        TinaDocumentTreeNode.registerAdapter(TargetPositionTreeRules.class, TargetPosition.class);
        TinaDocumentTreeNode.registerAdapter(TargetGroupTreeRules.class, TargetGroup.class);
        TinaDocumentTreeNode.registerAdapter(TargetGroupFolderTreeRules.class, TargetGroupFolder.class);

        // Now add Investigators information
        TinaDocumentTreeNode.registerAdapter(PrincipalInvestigatorTreeRules.class, PrincipalInvestigator.class);
        TinaDocumentTreeNode.registerAdapter(ProposalInformationTreeRules.class, ProposalInformation.class);
    }

    /**
     * Static initialisers run in source order, so HEADER_PROVIDER, declared above, is already set
     * when this shared client is built.
     */
    public static final MossClient fMossClient = new MossClient(HEADER_PROVIDER, new MossClientDateFormatter());

    public static boolean sWarnOnEditEnabled = true;


    /* #####  CONSTRUCTORS  ############################################ */

    /*****************************************************************************
     *
     * Constructor()
     *
     *****************************************************************************/
    public ProposalSpecification()
    {
        // Instance field initialisers run before the constructor body, so
        // fExportTargetConfirmation and fExporters already exist here even though they are
        // declared further down.
        addExporter(fExportTargetConfirmation);

        Cosi.completeInitialization(this, ProposalSpecification.class);
    }

    /**
     * The base implementation returns null, which reports no errors that block submission.
     */
    public String getErrorsPreventingSubmission()
    {
        return null;
    }

    /* #####  INSTANCE METHODS  ################################################ */

    /****************************************************************************/
    /**
     * Reads the proposal information and the targets from the XML element
     * of this proposal.
     *
     * @param element document element for this proposal
     */
    public void initializeFromDom(Element element)
    {
        super.initializeFromDom(element);

        Element elem;
        // Proposal information is read before the targets. A missing child element leaves that
        // part unchanged.
        if ((elem = element.getChild(ProposalInformation.XMLNAME)) != null) getProposalInformation().initializeFromDom(elem);
        if ((elem = element.getChild("Targets")) != null) fTargets.initializeFromDom(elem);
    }

    /****************************************************************************/
    /**
     * Creates an XML element for the specified document element /and/ any
     * appropriate child elements contained by the specified element (such
     * as appears in proposal specifications).
     *
     * @param element the element to initialize
     */
    protected void initializeDomElement(Element element)
    {
        super.initializeDomElement(element);

        if (getProposalInformation() != null)
            element.addContent(getProposalInformation().getDomElement());

        // The target list is left out for the proposal type "AR" even when fTargets is set.
        if (!"AR".equals(getProposalType()) && fTargets != null)
            element.addContent(fTargets.getDomElement());
    }

    /****************************************************************************/
    /**
     * Constructs an XML Document containing the proposal data associated with
     * this class.
     *
     * return XML document for this proposal document
     */
    public Document getDom()
    {
        return new Document(getDomElement());
    }

    /****************************************************************************/
    /**
     * Constructs an XML element containing the proposal data associated with
     * this class.
     *
     * @return  XML element for a proposal document
     */
    public Element getDomElement()
    {
        Element element = new Element("Proposal");
        initializeDomElement(element);
        return element;
    }

    /****************************************************************************/
    public String getFilenameExtension()
    {
        // The extension is "aptx" when the document is saved as a jar and "apt" otherwise.
        if (saveAsJar())
        {
            return "aptx";
        }
        else
        {
            return "apt";
        }
    }

    /****************************************************************************/
    public String toString()
    {
        return "Undefined Proposal";
    }

    public Targets getTargets()
    {
        return fTargets;
    }

    public boolean isUsingReferenceFrame()
    {
        return false;
    }

    public void initializeNewDocument()
    {
        //Add a CoI to add the PI/CoI line
        getProposalInformation().addNewCoI();
    }

    public boolean isPureParallel()
    {
        // A null flag counts as false. The getter is called twice: once for the null check and
        // once for the value.
        return (getProposalInformation().getPureParallelProposal() != null && getProposalInformation().getPureParallelProposal());
    }

    /* #####  ACCESSOR METHODS  ################################################ */

    public String getAptVersion() { return fAptVersion; }

    public void setAptVersion(String aptVersion) { this.fAptVersion = aptVersion; }

    public void setProposalInformation(ProposalInformation proposalInformation) { this.fProposalInformation = proposalInformation; }

    public ProposalInformation getProposalInformation() { return fProposalInformation; }

    /**
     * @return The last name of the PI, or null if there is none.
     */
    public String getPrincipalInvestigatorLastName()
    {
        final ProposalInformation proposalInformation = getProposalInformation();
        // Each step returns null instead of failing when the information block or the PI is
        // missing.
        if (proposalInformation == null) { return null; }
        final PrincipalInvestigator principalInvestigator = proposalInformation.getPrincipalInvestigator();
        if (principalInvestigator == null) { return null; }
        return principalInvestigator.getLastName();
    }

    /**
     * @return The acknowledgement address of the PI.
     */
    public String getAcknowledgmentAddress()
    {
        // Unlike getTitle, this assumes the information block is set.
        return getProposalInformation().getAcknowledgementAddress();
    }

    /**
     * @return The e-mail addresses of the investigators.
     */
    public List<String> getEmailAddresses()
    {
        // The list is copied from a HashSet, so its order follows set iteration, not investigator
        // order.
        return new ArrayList<>(getProposalInformation().getEmailAddresses());
    }

    public String getTitle()
    {
        final ProposalInformation proposalInformation = getProposalInformation();
        if (proposalInformation == null) { return null; }

        return proposalInformation.getTitle();
    }

    // === Exporters ===================================================

      /*****************************************************************************
       *
       * Top-level Exporter action that exports files in MOSS format.
       */


    protected abstract static class MossExporter<T extends TinaDocument> extends TinaExportActionImproved<T>
    {
        private static final String EXPORT_MOSS = "moss";
        protected static final long serialVersionUID = 1L;

        // Contains the list of File objects that are actually exported.
        // Note that entries can be null!
        private List<File> fList = null;

        //=== METHODS ===

        protected MossExporter(HeaderProvider pHeaderProvider, T pDocument)
        {
            // The string "moss" passed to the base constructor is the type this exporter is
            // registered under.
            super("Export MOSS files to proposal directory", EXPORT_MOSS,  pHeaderProvider, pDocument);
            putValue("BELSAVEL_CATEGORY", TinaExportPane.ExportCategories.ENG);
        }

        @Override
        public final void actionPerformed(final ActionEvent event)
        {
            // exportFile fills fList, which the checks below depend on, so it must run before
            // them.
            final ExportFileResult result = exportFile(getDefaultDirectory());
            final File dir = result.file;

            // Handle result messaging
            Preconditions.checkNotNull(fList, "exportFile should populate fList.");
            // An empty list means nothing was exported; the user sees the subclass's message and
            // no result summary.
            if (fList.isEmpty())
            {
                TinaOptionPane.showMessageDialog(null, getNothingExportedMessage());
                return;
            }

            // Count the null entries. They are used to indicate files that
            // could not be exported.
            int errorCounter = 0;
            // Null entries mark files that failed. For example, a list of three files with one
            // null reports three attempted and one not exported.
            for (File f : fList) {
                if (f == null) { errorCounter++; }
            }

            if (errorCounter > 0)
            {
                TinaOptionPane.showMessageDialog(null, "Attempted to export " + fList.size() + " MOSS files to '" + dir + "'\n" +
                        errorCounter + " file(s) could not be exported.\n" +
                        "Please, check the log file for details.");
            }
            else
            {
                // This point is reached only with a non-empty list, for which exportFile returns
                // the directory it was given.
                assert dir != null;
                TinaOptionPane.showMessageDialog(null, "MOSS files saved to: " + dir);
            }
        }

        /**
         * Subclasses must return a non-null list with one entry per attempted file, using null for
         * a failed file and an empty list when there was nothing to export.
         */
        protected abstract List<File> exportFiles(File directory);
        protected abstract String getNothingExportedMessage();

        public final ExportFileResult exportFile(final File pDirectory)
        {
            TinaFieldEditor.stopCurrentEditing();

            // Call subclass-specific, generic-error-checked code.
            fList = exportFiles(pDirectory);

            // The stored list is read again by actionPerformed. An empty list turns into a result
            // that carries only the nothing-exported message.
            if (fList.isEmpty())
            {
                return new ExportFileResult(getNothingExportedMessage());
            }
            else
            {
                return new ExportFileResult(pDirectory, ExportStatus.SUCCESS);
            }
        }

        /**
         * Just a wrapper around exportFile.
         * To present a uniform way of exporting files to external processes
         * and/or testing.
         */
        public TinaExportAction.ExportResult doExport(String pPath)
        {
            // The path argument is ignored; the export always goes to the default directory.
            return exportFile(getDefaultDirectory());
        }
    }

    /**
     * Exporters are keyed by their getType string, so adding a second exporter with the same type
     * replaces the first.
     */
    private final Map<String, TinaExportAction> fExporters = new HashMap<String, TinaExportAction>();

   /*****************************************************************************
    *
    * addExporter( pExporter )
    *
    *****************************************************************************/
    public void addExporter(final TinaExportAction pExporter)
    {
        assert pExporter != null;
        fExporters.put(pExporter.getType(), pExporter);
    }

   /*****************************************************************************
    *
    * executeExporterAsTool( pType )
    *
    *****************************************************************************/
    public void executeExporterAsTool(final String pType)
    {
        // An unknown type is silently ignored.
        if (!fExporters.containsKey(pType))
        {
            return;
        }
        // The tool variant hands this document to the exporter instead of an event.
        fExporters.get(pType).actionPerformedAsTool(this);
    }

   /*****************************************************************************
    *
    * executeExporter( pType )
    *
    *****************************************************************************/
    public void executeExporter(final String pType)
    {
        if (!fExporters.containsKey(pType))
        {
            return;
        }

        // A synthetic event is built with this document as source, id 0 and an empty command
        // string.
        fExporters.get(pType).actionPerformed(new ActionEvent(this, 0, ""));
    }

   /*****************************************************************************
    *
    * getExporterStatusIssue( pType )
    *
    *****************************************************************************/
    public Statusable.StatusIssue getExporterStatusIssue(final String pType)
    {
        if (!fExporters.containsKey(pType))
        {
            return null;
        }

        // Get the exporter, and check if it is Statusable.
        TinaExportAction exporter = fExporters.get(pType);
        // Only exporters that implement Statusable can report an issue; every other exporter
        // yields null.
        if (exporter instanceof Statusable)
        {
            return ((Statusable)exporter).getStatusIssue(this);
        }
        else
            return null;
    }


   /*****************************************************************************
    *
    * ExportTargetConfirmation
    *
    * Exports target confirmation chart package.
    *
    *****************************************************************************/
    public static final String EXPORT_TARGET_CONFIRMATION = "target-confirmation";
    public final TinaExportFileAction fExportTargetConfirmation = new ExportTargetConfirmation();

    /**
     * As an inner class, it reaches the enclosing proposal through ProposalSpecification.this, and
     * it uses isPhaseOne from that proposal.
     */
    private final class ExportTargetConfirmation extends TinaExportFileAction<ProposalSpecification> implements Statusable
    {

        /**
         * This text is followed by the list of out-of-date targets built in getStatusIssue.
         */
        private static final String IS_NOT_UP_TO_DATE_HTML =
                "The Target Confirmation Charts Tool needs to be run for the selected proposal. " +
                "Either the Target Confirmation Charts Tool hasn't been run, or changes have been made " +
                "to the fixed targets since the last tool run. Please reprocess your proposal before " +
                "submitting to ensure there are no hidden problems. You can do this by selecting " +
                "the Fixed Targets folder and then clicking the Target Confirmation tool button. " +
                "The following targets needs to be processed:\n";

       /*****************************************************************************
        *
        * Constructor()
        *
        *****************************************************************************/
        public ExportTargetConfirmation()
        {
            // The document this exporter acts on is always the enclosing proposal.
            super("Export Target Confirmation Charts", ProposalSpecification.this);
        }

       /*****************************************************************************
        *
        * actionPerformedAsTool(TinaDocument)
        *
        *****************************************************************************/
        public void actionPerformedAsTool(final TinaDocument pDocument)
        {
            // Without an export helper there is nothing to run, so the call returns quietly.
            if (fExportHelper == null)
            {
                return;
            }

            ((TargetConfExportHelper)fExportHelper).exportTargetConfirmationFiles(getDefaultDirectory(), pDocument, true);
        }

       /*****************************************************************************
        *
        * actionPerformed(ActionEvent)
        *
        *****************************************************************************/
        public void actionPerformed(final ActionEvent event)
        {
            final ExportFileResult result = exportFile(getDefaultDirectory());
            // SKIPPED comes back both in headless mode and when no helper is set, and both cases
            // show the same no-targets message.
            if (result.result == ExportStatus.SKIPPED)
            {
                TinaOptionPane.showMessageDialog(null, "No fixed targets were selected for export.", "No Targets Selected", JOptionPane.ERROR_MESSAGE);
            }
        }

        public ExportFileResult exportFile(final File pDirectory)
        {
            ExportFileResult result = new ExportFileResult(null, ExportStatus.SKIPPED);

            // Boolean.getBoolean reads the java.awt.headless system property. When it is true,
            // only an error is logged and the result stays SKIPPED with a null file.
            if (Boolean.getBoolean("java.awt.headless"))
                MessageLogger.getInstance().writeError(this, "Target Confirmation Chart export is not supported in batch mode (-nogui)");
            else if (fExportHelper != null)
            {
                // Whatever file the helper returns becomes the result, and it is marked SUCCESS.
                final File file = ((TargetConfExportHelper)fExportHelper).exportTargetConfirmationFiles(pDirectory, getDocument(), true);
                result = new ExportFileResult(file, ExportStatus.SUCCESS);
            }
            return result;
        }

        public ExportResult doExport(String pDirectoryPath)
        {
            // The directory argument is ignored in favour of the default directory.
            return exportFile(getDefaultDirectory());
        }

       /*****************************************************************************
        *
        * getType()
        *
        *****************************************************************************/
        public String getType()
        {
            // This key is what addExporter stores the exporter under, and what
            // getExporterStatusIssue looks up.
            return ProposalSpecification.EXPORT_TARGET_CONFIRMATION;
        }

       /*****************************************************************************
        *
        * getHelperType()
        *
        *****************************************************************************/
        public Class getHelperType()
        {
            return TargetConfExportHelper.class;
        }

       /*****************************************************************************
        *
        * getStatusIssue(TinaDocument)
        *
        *****************************************************************************/
        public StatusIssue getStatusIssue(final TinaDocument pDocument)
        {
            // A status is meaningful only for the enclosing proposal, since the check below reads
            // that proposal's phase.
            assert pDocument == ProposalSpecification.this;

            // Phase one proposals never report a confirmation chart issue.
            if (isPhaseOne())
            {
                return null;
            }

            final StringBuffer notUpToDateTargets = new StringBuffer();

            // Check all the targets to ensure they are up to date.
            final List<FixedTarget> fixedTargets = pDocument.getChildren(FixedTarget.class);
            // Each out-of-date target is appended by its string form, followed by "; ". For
            // example, stale targets A and B give "A; B; ".
            for (final FixedTarget fixedTarget : fixedTargets)
            {
                if (!fixedTarget.isTargetConfirmationChartUpToDate())
                {
                    notUpToDateTargets.append(fixedTarget);
                    notUpToDateTargets.append("; ");
                }
            }

            final String errorLine = notUpToDateTargets.toString();

            // An empty string means every fixed target is up to date, or that there are none, so
            // no issue is reported.
            if (errorLine.isEmpty())
            {
                return null;
            }
            else
            {
                // The short first argument names the problem, and the second carries the full
                // explanation followed by the target list.
                return new StatusIssue("The Target Confirmation Charts Tool needs to be run",
                                       IS_NOT_UP_TO_DATE_HTML + errorLine);
            }
        }
    }
}
