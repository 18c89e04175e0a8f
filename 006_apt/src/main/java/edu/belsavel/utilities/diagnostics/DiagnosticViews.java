package edu.belsavel.utilities.diagnostics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Filtered views of collections of diagnostics.
 */
public final class DiagnosticViews {

    private DiagnosticViews() {
    }

    /** The diagnostics of iDiagnostics whose severity is in iSeverities, in their order. */
    public static Collection<Diagnostic> toCollectionRetainingSeverities(Collection<Diagnostic> iDiagnostics, Set<Integer> iSeverities) {
        List<Diagnostic> lRetained = new ArrayList<>();
        for (Diagnostic lDiagnostic : iDiagnostics) {
            if (iSeverities.contains(lDiagnostic.getSeverity())) {
                lRetained.add(lDiagnostic);
            }
        }
        return lRetained;
    }
}
