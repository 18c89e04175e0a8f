package edu.belsavel.utilities.diagnostics;

import java.util.Set;

/**
 * A problem found in a document: its text, its severity and the object it is about.
 */
public class Diagnostic {

    public static final int ERROR = 3;

    /** The severities that hold a submission back until the user justifies them. */
    public static final Set<Integer> DANGER_INDICATING_SEVERITIES = Set.of(ERROR);

    private final Diagnosable fDiagnosable;
    private final int fSeverity;
    private final String fText;

    public Diagnostic(Diagnosable iDiagnosable, int iSeverity, String iText) {
        fDiagnosable = iDiagnosable;
        fSeverity = iSeverity;
        fText = iText;
    }

    /** The object the diagnostic is about. */
    public Diagnosable getDiagnosable() {
        return fDiagnosable;
    }

    public int getSeverity() {
        return fSeverity;
    }

    public String getText() {
        return fText;
    }
}
