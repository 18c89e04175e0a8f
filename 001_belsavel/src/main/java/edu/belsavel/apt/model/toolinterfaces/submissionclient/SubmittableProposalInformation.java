package edu.belsavel.apt.model.toolinterfaces.submissionclient;

public interface SubmittableProposalInformation
{

    /**
     * Mode names that every implementing class receives through the interface.
     */
    public static final String PHASE1MODE = "Phase I";
    public static final String PHASE2MODE = "Phase II";

}
