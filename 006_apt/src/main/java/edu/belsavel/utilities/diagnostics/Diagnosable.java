package edu.belsavel.utilities.diagnostics;

/**
 * An object that diagnostics are raised on.
 */
public interface Diagnosable {

    /** The key that names the kind of iDiagnostic, e.g. for lists of allowed diagnostics. */
    Object getDiagnosticKey(Diagnostic iDiagnostic);
}
