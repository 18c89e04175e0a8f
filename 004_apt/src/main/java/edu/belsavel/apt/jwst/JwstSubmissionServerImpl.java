/*
 * Supplies the SQL text that the base submission server uses to read, update and create
 * per-program submission counters for JWST. Rows are keyed by program number and by the test flag
 * fixed at construction.
 */
package edu.belsavel.apt.jwst;

import edu.belsavel.apt.APTSubmissionServerImpl;
import edu.belsavel.apt.SubmissionNotifier;

import java.util.Calendar;
import java.util.Properties;
import java.util.logging.Level;

public class JwstSubmissionServerImpl extends APTSubmissionServerImpl {

  private boolean fTest;
  
  public JwstSubmissionServerImpl(String iUploadFolder, String iFtpUser, SubmissionNotifier iNotifier, Properties iProps, boolean iTest) {
    super(iUploadFolder, iFtpUser, iNotifier, iProps);
    fTest = iTest;
    logger.log(Level.INFO, "Starting JWST Submission Server at {0} uploading to {1}", new Object[] {Calendar.getInstance().getTime(), iUploadFolder});
  }

  @Override
  protected String selectQuery(String iProgramID) {
    // %s writes the boolean as 'true' or 'false', which is compared against the test column.
    return String.format("select attempts, successes from submission_counters where program = %d and test = '%s'", programNumber(iProgramID), fTest);
  }

  @Override
  protected String updateQuery(String iProgram, int[] iCounters) {
    // The array holds attempts at index 0 and successes at index 1, the same order the insert
    // uses.
    return String.format("update submission_counters set attempts = %d, successes = %d where program = %d and test = '%s'",
            iCounters[0], iCounters[1], programNumber(iProgram), fTest);
  }

  @Override
  protected String insertQuery(String iProgram, int[] iCounters) {
    return String.format("insert into submission_counters (program, test, attempts, successes) values (%d, '%s', %d, %d)",
            programNumber(iProgram), fTest, iCounters[0], iCounters[1]);
  }

  private static int programNumber(String iProgram) {
    // Trims before parsing, so " 1234 " gives 1234; non-numeric text throws NumberFormatException.
    return Integer.parseInt(iProgram.trim());
  }
  
  @Override
  public synchronized void resetCounters() {

  }

}
