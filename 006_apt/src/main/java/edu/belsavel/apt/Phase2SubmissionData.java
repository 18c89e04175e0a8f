package edu.belsavel.apt;

/**
 * The submission data of a Phase II proposal, held in the document under "Phase2SubmissionData".
 */
public class Phase2SubmissionData extends SubmissionData {

    @Override
    public String getXMLTag() {
        return "Phase2SubmissionData";
    }

    @Override
    public String getDiagnosticJustificationXMLTag() {
        return "Phase2DiagnosticJustification";
    }
}
