/*
 * HST submission server that keeps per-program attempt and success counters in
 * hst_submission_counters, scoped by the phase and test flag fixed at construction. The select,
 * update and insert methods only build SQL text, with counters passed as {attempts, successes}.
 * resetCounters clears the phase 1 rows for the current test flag.
 */
package edu.belsavel.apt.hst;

import edu.belsavel.apt.APTSubmissionServerImpl;
import edu.belsavel.apt.SubmissionNotifier;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Properties;
import java.util.logging.Level;

public class HstSubmissionServerImpl extends APTSubmissionServerImpl {

    private boolean fTest;
    private int fPhase;
    
    public HstSubmissionServerImpl(String iUploadFolder, String iFtpUser, SubmissionNotifier iNotifier, Properties iProps, int iPhase, boolean iTest) {
        super(iUploadFolder, iFtpUser, iNotifier, iProps);
        fPhase = iPhase;
        fTest = iTest;
        logger.log(Level.INFO, "Starting HST Submission Server at {0} uploading to {1}", new Object[]{Calendar.getInstance().getTime(), iUploadFolder});
    }
    
    protected String selectQuery(String iProgramID) {
        // The boolean test flag formats as 'true' or 'false'. For example, program " 12345 ",
        // phase 1 and test false give "where program = 12345 and phase = 1 and test = 'false'".
        return String.format("select attempts, successes from hst_submission_counters where program = %d and phase = %d and test = '%s'", programNumber(iProgramID), fPhase, fTest);
    }
    
    protected String updateQuery(String iProgram, int[] iCounters) {
        return String.format("update hst_submission_counters set attempts = %d, successes = %d where program = %d and phase = %d and test = '%s'", 
                iCounters[0], iCounters[1], programNumber(iProgram), fPhase, fTest);
    }

    protected String insertQuery(String iProgram, int[] iCounters) {
        return String.format("insert into hst_submission_counters (program, phase, test, attempts, successes) "
                + "values (%d, %d, '%s', %d, %d)", programNumber(iProgram), fPhase, fTest, iCounters[0], iCounters[1]);
    }

    /**
     * Trims and parses the program ID as a long, so a non-numeric ID throws NumberFormatException
     * before any SQL is built.
     */
    private static long programNumber(String iProgram) {
        return Long.parseLong(iProgram.trim());
    }

    public synchronized void resetCounters() {
        // In any other phase this method does nothing.
        if (fPhase == 1) {
            try {
                // Opening connection to the database:
                final Connection lConnection = getDBConnection();
                try (Statement lStatement = lConnection.createStatement()) {
                    lStatement.execute(String.format("delete from hst_submission_counters where phase = 1 and test = '%s'", fTest));
                }
            } catch (SQLException ex) {
                // The failure is logged and the connection closed, not rethrown, so callers get no
                // signal that the reset failed.
                logger.log(Level.SEVERE, "Error resetting counters", ex);
                closeDBConnection();
            }
        }
    }

}
