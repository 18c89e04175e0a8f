package edu.belsavel.apt.model.toolinterfaces.pdftool;

import java.io.File;

/**
 * A document that can be exported as PDF, for the PDF preview and the submission.
 */
public interface PdfFormat
{
    /**
     * Whether the document is in a state that allows a PDF to be made.
     */
    public boolean isPdfExportLegal();

    /**
     * Makes the PDF of the document and returns its file.
     */
    public File getPdfFile();
}
