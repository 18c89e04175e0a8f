package edu.belsavel.apt;

/**
 * The submission data of a Phase I proposal, held in the document under "SubmissionData".
 */
public class Phase1SubmissionData extends SubmissionData {

    @Override
    public String getXMLTag() {
        return "SubmissionData";
    }

    @Override
    public String getDiagnosticJustificationXMLTag() {
        return "DiagnosticJustification";
    }
}
