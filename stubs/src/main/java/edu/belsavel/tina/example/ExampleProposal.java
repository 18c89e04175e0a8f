package edu.belsavel.tina.example;

import edu.belsavel.apt.model.toolinterfaces.pdftool.PdfFormat;
import edu.belsavel.tina.model.TinaDocument;
import edu.belsavel.tina.model.TinaDocumentElement;
import edu.belsavel.tina.model.TinaField;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * The sample proposal document of the example host (part of the editor stand-in): a proposal with
 * its information, investigator and targets. It exports as PDF (each element with its fields, a
 * line each) once it has a title.
 */
public class ExampleProposal extends TinaDocument implements PdfFormat {

    /** The type of its PDF exporter. */
    public static final String PDF_EXPORT = "PDF";

    protected final TinaField fTitle;
    protected final TinaDocumentElement fInvestigator;
    protected final TinaDocumentElement fTargets;

    /** A sample proposal saved to iFile; its PDF is made beside it. */
    public ExampleProposal(File iFile) {
        super("Sample Proposal", iFile);
        fTitle = addField("Title", "Dust in the winds of young stars");
        addField("Abstract", "We ask for images of three young stars\nto measure the dust in their winds.");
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

    public TinaField getTitle() {
        return fTitle;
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
}
