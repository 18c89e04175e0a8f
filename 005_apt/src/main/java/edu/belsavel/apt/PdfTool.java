package edu.belsavel.apt;

import edu.belsavel.apt.model.toolinterfaces.pdftool.PdfFormat;
import edu.belsavel.tina.TinaViewConstants;
import edu.belsavel.tina.controller.AbstractTinaToolController;
import edu.belsavel.tina.controller.BackgroundTool;
import edu.belsavel.tina.controller.ToolOrderHint;
import edu.belsavel.tina.model.TinaDocument;
import edu.belsavel.tina.table.TinaFieldEditor;
import edu.belsavel.utilities.BrowserLauncher;
import edu.belsavel.utilities.view.TinaOptionPane;

import java.awt.event.KeyEvent;
import java.io.File;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class PdfTool extends AbstractTinaToolController implements ToolOrderHint, BackgroundTool {

    // default constructor
    public PdfTool() {
        fToolName = "PDF Preview";
        fToolShortName = "PDF";
        fToolTipText = "PDF view of the proposal";

        try {
            // If the image is missing, the exception is swallowed and fToolIcon stays unset
            // instead of failing construction.
            fToolIcon = new ImageIcon(getClass().getResource("/resources/images/PDFTool.gif"));
        } catch (Exception ex) {
        }
    }

    /**
     * Use the current document to construct a pdf obj and use it to generate
     * the pdf. Then open the pdf.
     */
    @Override
    public void activate() {

        // forces any current field editing to terminate, so that the data entered can be save before generating the pdf
        TinaFieldEditor.stopCurrentEditing();

        TinaDocument doc = fContext.getCurrentDocument();

        // Only documents implementing PdfFormat can be previewed; anything else returns silently.
        if (doc == null || !(doc instanceof PdfFormat)) {
            return;
        }

        PdfFormat aptDoc = (PdfFormat) doc;

        if (!aptDoc.isPdfExportLegal()) {
            TinaOptionPane.showMessageDialog(null,
                    "The file you want to preview as a pdf is not in a state that allows preview.");
            return;
        }

        File pdfFile = null;
        // A failure while building the file is only printed; pdfFile stays null and nothing is
        // opened.
        try {
            pdfFile = aptDoc.getPdfFile();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (null != pdfFile) {
            final File finalPdfFile = pdfFile; // final so that it can be used in runnable

            Runnable pdfOpener = new Runnable() {
                @Override
                public void run() {
                    // Launch errors surface only on this worker thread's stack trace, never to the
                    // caller of activate().
                    try {
                        BrowserLauncher.openFile(finalPdfFile, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            // open the pdf file in a separate thread
            new Thread(pdfOpener).start();
            // sleep for 2 seconds
            try {
                // Blocks activate() for 2000 ms after the opener thread starts; an interrupt ends
                // the wait early and is ignored.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * This tool doesn't have a view associated with it, so return null.
     */
    @Override
    public JComponent getNewView(int viewNumber) {
        return null;
    }

    @Override
    public int getOrderHint() {
        return 4;
    }

    @Override
    public KeyStroke getPreferredAccelerator() {
        return KeyStroke.getKeyStroke(KeyEvent.VK_P, TinaViewConstants.ACTIONKEYMASK);
    }

    /**
     * Supported whenever any document type is given.
     */
    @Override
    public boolean isDocumentTypeSupported(List<String> documentTypes) {
        // An empty type list is the only unsupported case.
        return !documentTypes.isEmpty();
    }
}
