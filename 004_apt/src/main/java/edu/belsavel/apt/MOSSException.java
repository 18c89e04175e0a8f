package edu.belsavel.apt;

/**
 * MOSS ran but reported errors: the message holds its error output, with the program's exit code.
 */
public class MOSSException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int fExitCode;

    public MOSSException(String iMessage, int iExitCode) {
        super(iMessage);
        fExitCode = iExitCode;
    }

    public int getExitCode() {
        return fExitCode;
    }
}
