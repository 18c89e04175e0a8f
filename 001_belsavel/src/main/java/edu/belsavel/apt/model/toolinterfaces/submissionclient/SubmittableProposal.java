package edu.belsavel.apt.model.toolinterfaces.submissionclient;

import edu.belsavel.apt.APTIDClient;
import edu.belsavel.apt.APTSubmissionClient;
import edu.belsavel.tina.model.ProposalPhase;

import java.io.File;
import java.util.Collection;
import java.util.List;

/**
 * A proposal document that the submission tool can send to BelsaVel: what it asks of the
 * document, which server clients it sends to, and the files it sends.
 */
public interface SubmittableProposal extends SubmittableProposalInformation {

    /** The phase of the proposal; an approved phase is a Phase II proposal. */
    ProposalPhase getProposalPhase();

    /** The address the submission acknowledgment goes to. */
    String getAcknowledgmentAddress();

    /** The proposal's ID, or null when it has none yet. */
    String getProposalID();

    /** Gives a Phase I proposal the ID the submission server assigned (null clears it). */
    void setPhase1ID(String iID);

    /** Drops the Phase I ID, so the proposal is submitted as a new one. */
    void clearPhase1ID();

    /** Whether the proposal uses restricted features that need a justification. */
    boolean allowRestrictedUsed();

    /** Keys of the diagnostics that do not hold a submission back. */
    Collection<?> allowedDiagnosticsForSubmission();

    /** The submission server client for this proposal, the test one when iTest. */
    APTSubmissionClient getSubmissionClient(boolean iTest);

    /** The proposal ID server client for this proposal, the test one when iTest. */
    APTIDClient getIDClient(boolean iTest);

    /** The proposal's cycle, or null when none is set. */
    String getProposalCycle();

    /** A text telling why the proposal cannot be submitted, or null when it can. */
    String getErrorsPreventingSubmission();

    /** The files to send for submission number iSubmission under the ID iID, or null if none. */
    List<SubmittableFile> getFilesToSubmit(String iID, int iSubmission);

    /** The export type of the PDF copy the user may save after a submission. */
    String getPdfExportTypeForSubmission();

    /** Gets the proposal ready before its files are read for a submission. */
    void prepareSubmission();

    /** The principal investigator's name. */
    String getPIName();

    /** The proposal's own file. */
    File getFile();

    /** A PDF attached to the proposal, or null. */
    File getPDFAttachment();

    /** Tells the proposal that a submission attempt has ended. */
    void submissionComplete();
}
