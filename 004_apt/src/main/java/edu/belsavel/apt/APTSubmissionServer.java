package edu.belsavel.apt;

import java.io.Serializable;

import javax.servlet.ServletException;

public interface APTSubmissionServer extends Server {

  public int[] getSubmissionCounters(String iProposalID, int[] iDefaults);

  public SubmissionReceipt submitAndVerifyFiles(String iProposalID, String[] iFilenames, byte[][] iFileContents) throws ServletException;

  /**
   * Serializable so it can be returned to clients in a response. The package-private constructor
   * means only classes in edu.belsavel.apt create receipts.
   */
  public static class SubmissionReceipt implements Serializable {

    final String receiptNumber;

    /**
     * Changing this value stops clients holding the old class from reading receipts.
     */
    private static final long serialVersionUID = 1L;

    SubmissionReceipt(String iReceiptNumber) {
      receiptNumber = iReceiptNumber;
    }

    @Override
    public String toString() {
      // Prefixes the receipt number, so "123" prints as "# 123".
      return String.format("# %s",
                           receiptNumber);
    }
  }


}
