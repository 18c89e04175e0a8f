package edu.belsavel.apt;

import java.util.List;

import javax.servlet.ServletException;

public interface APTSubmissionServerManager extends Server {

    // Reset Submission Counters
    public void resetCounters();

    // Return the Upload Directory
    public String getUploadDirectory();

    // Fetch List of Completed Submissions for GUI
    public List<String> findNewSubmissions(String iFtpUser) throws ServletException;

    // Filtered submission list for GUI
    public List<String> findNewSubmissions(String iFtpUser, Integer minProp, Integer maxProp) throws ServletException;

    // Mark Submission as Processed
    public boolean markSubmissionComplete(String iSubmission, String iFtpUser) throws ServletException;

    // Read Submission Receipt Outgoing Notification Text
    public String getReceiptNotificationText();

    // Save Submission Receipt Outgoing Notification Text
    public void setReceiptNotificationText(String iText);

}
