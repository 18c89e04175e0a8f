package edu.belsavel.tina.model;

/**
 * Stand-in for the proposal phase of the desktop proposal editor's model (not available here): a
 * named phase, approved (Phase II) or not (Phase I), and whether its proposals go in one stream
 * where the submission is known.
 */
public class ProposalPhase {

    private final String fName;
    private final boolean fApproved;
    private final boolean fSubmittedKnown;

    public ProposalPhase(String iName, boolean iApproved, boolean iSubmittedKnown) {
        fName = iName;
        fApproved = iApproved;
        fSubmittedKnown = iSubmittedKnown;
    }

    public String getName() {
        return fName;
    }

    public boolean isApproved() {
        return fApproved;
    }

    public boolean isSubmittedKnown() {
        return fSubmittedKnown;
    }

    @Override
    public String toString() {
        return fName;
    }
}
