package edu.belsavel.tina.example;

import edu.belsavel.apt.APTIDClient;
import edu.belsavel.apt.APTServers;
import edu.belsavel.apt.APTSubmissionClient;
import edu.belsavel.apt.model.toolinterfaces.pdftool.PdfFormat;
import edu.belsavel.apt.model.toolinterfaces.submissionclient.SubmittableFile;
import edu.belsavel.apt.model.toolinterfaces.submissionclient.SubmittableProposal;
import edu.belsavel.tina.model.ProposalPhase;
import edu.belsavel.tina.model.TinaDocument;
import edu.belsavel.tina.model.TinaDocumentElement;
import edu.belsavel.tina.model.TinaField;
import edu.belsavel.utilities.diagnostics.Diagnosable;
import edu.belsavel.utilities.diagnostics.Diagnostic;
import edu.belsavel.utilities.jdombinding.JdomBinding;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.jdom2.Element;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * The sample proposal document of the example host (part of the editor stand-in): a proposal with
 * its information, investigator and targets. It exports as PDF (each element with its fields, a
 * line each) once it has a title. It is an HST proposal to submit, in Phase I (Phase II with the
 * setting tina.example.approved=true, holding the ID 17650 it got in Phase I): it is saved, and
 * submitted, as proposal XML with its ID and the submission tool's data; a blank title or a target
 * without a position is an error.
 */
public class ExampleProposal extends TinaDocument implements PdfFormat, SubmittableProposal, Diagnosable {

    /** The type of its PDF exporter. */
    public static final String PDF_EXPORT = "PDF";

    protected final TinaField fTitle;
    protected final TinaDocumentElement fInvestigator;
    protected final TinaDocumentElement fTargets;
    protected final TinaField fProposalID;
    protected final TinaField fCycle;
    protected final ProposalPhase fPhase = Boolean.getBoolean("tina.example.approved")
            ? new ProposalPhase(PHASE2MODE, true, false) : new ProposalPhase(PHASE1MODE, false, false);
    /** The key of each diagnostic raised by the last check. */
    private final Map<Diagnostic, String> fDiagnosticKeys = new IdentityHashMap<>();

    /** A sample proposal saved to iFile; its PDF is made beside it. */
    public ExampleProposal(File iFile) {
        super("Sample Proposal", iFile);
        fTitle = addField("Title", "Dust in the winds of young stars");
        addField("Abstract", "We ask for images of three young stars\nto measure the dust in their winds.");
        fProposalID = addField("Proposal ID", fPhase.isApproved() ? "17650" : null);
        fCycle = addField("Cycle", "33");
        fInvestigator = new TinaDocumentElement("Principal Investigator");
        fInvestigator.addField("Name", "Ada Example");
        fInvestigator.addField("Email", "ada@localhost");
        add(fInvestigator);
        fTargets = new TinaDocumentElement("Targets");
        add(fTargets);
        addTarget("HD 100546", "11 33 25.44", "-70 11 41.2");
        fExporters.put(PDF_EXPORT, this::getPdfFile);
    }

    /** Adds a target with its position to the targets. */
    public TinaDocumentElement addTarget(String iName, String iRa, String iDec) {
        TinaDocumentElement lTarget = new TinaDocumentElement("Target " + iName);
        lTarget.addField("Name", iName);
        lTarget.addField("RA", iRa);
        lTarget.addField("Dec", iDec);
        fTargets.add(lTarget);
        return lTarget;
    }

    @Override
    public boolean isPdfExportLegal() {
        return fTitle.getValue() != null && !fTitle.getValue().toString().trim().isEmpty();
    }

    @Override
    public File getPdfFile() {
        List<String> lLines = new ArrayList<>();
        for (TinaDocumentElement lElement : getAllChildren(true)) {
            lLines.add(lElement.toString());
            for (TinaField lField : lElement.getProperties()) {
                String lValue = lField.getValue() == null ? "" : lField.getValue().toString();
                for (String lLine : lValue.split("\n")) {
                    lLines.add("    " + lField.getName() + ": " + lLine);
                }
            }
            lLines.add("");
        }
        File lPdf = new File(fFile.getAbsoluteFile().getParentFile(), fFile.getName().replaceFirst("\\.[^.]*$", "") + ".pdf");
        try (PDDocument lDocument = new PDDocument()) {
            PDPageContentStream lPage = null;
            float lY = 0;
            for (String lLine : lLines) {
                if (lPage == null || lY < 60) {
                    if (lPage != null) {
                        lPage.endText();
                        lPage.close();
                    }
                    PDPage lNew = new PDPage(PDRectangle.LETTER);
                    lDocument.addPage(lNew);
                    lPage = new PDPageContentStream(lDocument, lNew);
                    lPage.beginText();
                    lPage.setFont(PDType1Font.HELVETICA, 11);
                    lY = 740;
                    lPage.newLineAtOffset(60, lY);
                }
                lPage.showText(lLine);
                lPage.newLineAtOffset(0, -15);
                lY -= 15;
            }
            lPage.endText();
            lPage.close();
            lDocument.save(lPdf);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return lPdf;
    }

    /** The value of the element's field, "" when it has none. */
    private static String valueOf(TinaDocumentElement iElement, String iField) {
        for (TinaField lField : iElement.getProperties()) {
            if (lField.getName().equals(iField)) {
                return lField.getValue() == null ? "" : lField.getValue().toString().trim();
            }
        }
        return "";
    }

    @Override
    public ProposalPhase getProposalPhase() {
        return fPhase;
    }

    @Override
    public String getAcknowledgmentAddress() {
        return valueOf(fInvestigator, "Email");
    }

    @Override
    public String getProposalID() {
        String lID = valueOf(this, "Proposal ID");
        return lID.isEmpty() ? null : lID;
    }

    @Override
    public void setPhase1ID(String iID) {
        if (!Objects.equals(iID, fProposalID.getValue())) {
            fProposalID.setValue(iID);
        }
    }

    @Override
    public void clearPhase1ID() {
        setPhase1ID(null);
    }

    /** The sample uses no restricted features. */
    @Override
    public boolean allowRestrictedUsed() {
        return false;
    }

    /** The sample allows no diagnostic at submission. */
    @Override
    public Collection<?> allowedDiagnosticsForSubmission() {
        return Collections.emptySet();
    }

    @Override
    public APTSubmissionClient getSubmissionClient(boolean iTest) {
        return APTServers.submission(APTServers.Mission.HST,
                fPhase.isApproved() ? APTServers.Phase.PHASEII : APTServers.Phase.PHASEI, iTest, true);
    }

    @Override
    public APTIDClient getIDClient(boolean iTest) {
        return APTServers.id(APTServers.Mission.HST, iTest, true);
    }

    @Override
    public String getProposalCycle() {
        String lCycle = valueOf(this, "Cycle");
        return lCycle.isEmpty() ? null : lCycle;
    }

    @Override
    public String getErrorsPreventingSubmission() {
        return getAcknowledgmentAddress().isEmpty() ? "The principal investigator has no e-mail address." : null;
    }

    /** The proposal's saved XML, named on the server as Submitter names it: ID-PI-number.xml. */
    @Override
    public List<SubmittableFile> getFilesToSubmit(String iID, int iSubmission) {
        return Collections.singletonList(new SubmittableFile(getFile(),
                iID + "-" + getPIName().replaceAll("[^A-Za-z ]", "").replace(' ', '_') + "-" + iSubmission + ".xml"));
    }

    @Override
    public String getPdfExportTypeForSubmission() {
        return PDF_EXPORT;
    }

    /** Saves the proposal, so that its file is what is sent. */
    @Override
    public void prepareSubmission() {
        try {
            save();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    @Override
    public String getPIName() {
        return valueOf(fInvestigator, "Name");
    }

    /** The sample has no PDF attachment. */
    @Override
    public File getPDFAttachment() {
        return null;
    }

    /** Nothing to end: prepareSubmission only saved the proposal. */
    @Override
    public void submissionComplete() {
    }

    /** Checks the proposal: a blank title, and each target without RA or Dec, is an error. */
    @Override
    public Collection getDiagnosticsIncludingChildren() {
        fDiagnostics.clear();
        fDiagnosticKeys.clear();
        if (!isPdfExportLegal()) {
            raise("Title", "The proposal has no title.");
        }
        for (TinaDocumentElement lTarget : fTargets.getAllChildren(false)) {
            if (valueOf(lTarget, "RA").isEmpty() || valueOf(lTarget, "Dec").isEmpty()) {
                raise("TargetPosition", lTarget + " has no position.");
            }
        }
        return super.getDiagnosticsIncludingChildren();
    }

    private void raise(String iKey, String iText) {
        Diagnostic lDiagnostic = new Diagnostic(this, Diagnostic.ERROR, iText);
        fDiagnosticKeys.put(lDiagnostic, iKey);
        fDiagnostics.add(lDiagnostic);
    }

    @Override
    public Object getDiagnosticKey(Diagnostic iDiagnostic) {
        return fDiagnosticKeys.get(iDiagnostic);
    }

    /**
     * The proposal XML: its ID and cycle, its information with the principal investigator, the
     * targets, and each tool's data that binds to XML under its key.
     */
    @Override
    protected Element getSavedElement() {
        String lName = getPIName();
        Element lInformation = new Element("ProposalInformation")
                .addContent(new Element("Title").setText(valueOf(this, "Title")))
                .addContent(new Element("Abstract").setText(valueOf(this, "Abstract")))
                .addContent(new Element("PrincipalInvestigator")
                        .setAttribute("FirstName", lName.contains(" ") ? lName.substring(0, lName.lastIndexOf(' ')) : "")
                        .setAttribute("LastName", lName.substring(lName.lastIndexOf(' ') + 1))
                        .setAttribute("EMail", getAcknowledgmentAddress()));
        Element lTargets = new Element("Targets");
        for (TinaDocumentElement lTarget : fTargets.getAllChildren(false)) {
            lTargets.addContent(new Element("Target").setAttribute("Name", valueOf(lTarget, "Name"))
                    .setAttribute("RA", valueOf(lTarget, "RA")).setAttribute("Dec", valueOf(lTarget, "Dec")));
        }
        Element lToolData = new Element("ToolData");
        for (Map.Entry<String, Object> lData : new TreeMap<>(fToolData).entrySet()) {
            if (lData.getValue() instanceof JdomBinding) {
                lToolData.addContent(new Element("ToolDataItem").setAttribute("Key", lData.getKey())
                        .addContent(((JdomBinding) lData.getValue()).getDomElement()));
            }
        }
        Element lProposal = new Element("HstProposal").setAttribute("Cycle", valueOf(this, "Cycle"));
        if (getProposalID() != null) {
            lProposal.setAttribute("Phase1ID", getProposalID());
        }
        return lProposal.addContent(lInformation).addContent(lTargets).addContent(lToolData);
    }
}
