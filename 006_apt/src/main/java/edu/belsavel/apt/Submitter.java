package edu.belsavel.apt;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPTransferType;

import edu.belsavel.apt.model.toolinterfaces.pdftool.PdfFormat;
import edu.belsavel.apt.model.toolinterfaces.submissionclient.SubmittableProposal;

import gov.nasa.gsfc.util.MessageLogger;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

public class Submitter {

    /** FTP client used to submit. */
    protected FTPClient fFTPClient = null;


    /** FTP Server to talk to to do the submission. */
    protected String fServerName = null;


    /** User name required to do the submission. */
    protected String fUsername = null;


    /** Password required to do the submission. */
    protected String fPassword = null;


    /** Test mode for submission, or real mode. */
    protected boolean fTestMode = false;


    /** Log message entry explaining what happened during submission. */
    protected String fSubmissionLogEntry = "";


    /** Was the submission successful? */
    protected boolean fSubmissionSuccessful = false;


    /** Constructor. Expects server name, user name, and password for FTP. */
    public Submitter(String serverName, String userName, String passwd) {
        fServerName = serverName;
        fUsername = userName;
        fPassword = passwd;
    }


    /** Switch test mode on or off (default is off). */
    public void setTestMode(boolean newMode) { fTestMode = newMode; }


    /** After a submission, return an entry for the proposal management log. */
    public String getSubmissionLogEntry() { return (fSubmissionLogEntry); }


    /** Indicate whether submission was successful. */
    public boolean isSubmissionSuccessful() { return (fSubmissionSuccessful); }


    /** Strip all non-alphabetic characters from a string and replace spaces with
        underscores. */
    protected String stripPIName(String piName) {

        char[] nchars = piName.toCharArray();
        StringBuffer sb = new StringBuffer();
        
        for (int i = 0; i < nchars.length; ++i) {
            if ( (nchars[i] >= 'a' && nchars[i] <= 'z') || 
                 (nchars[i] >= 'A' && nchars[i] <= 'Z') ) {
                sb.append(nchars[i]);
            }
            if (nchars[i] == ' ') sb.append('_');
        }

        return(sb.toString());
    }


    /** Perform the submission. */
    protected void doSubmission(SubmittableProposal aProposal, int submissionNumber) {
        
        aProposal.prepareSubmission();
        
        String fileBaseName = aProposal.getProposalID() + "-" +
            stripPIName(aProposal.getPIName()) + "-" + submissionNumber;

        fSubmissionSuccessful = false;
        
        // Determine all the files to send.
        File xmlFile = aProposal.getFile();
        File pdfFile = ((PdfFormat)aProposal).getPdfFile();
        File pdfAttachmentFile = aProposal.getPDFAttachment();
        
        // Talk to the server and send the files.
        FTPClient ftpClient = null;
        try {
            ftpClient = new FTPClient(fServerName);
            ftpClient.login(fUsername, fPassword);
            
            ftpClient.setType(FTPTransferType.BINARY);
            ftpClient.chdir("upload");
            if (fTestMode) ftpClient.chdir("test");
            
            ftpClient.put(xmlFile.getPath(), fileBaseName + ".xml");
            if (pdfFile != null && pdfFile.exists()) {
                ftpClient.put(pdfFile.getPath(), fileBaseName + ".pdf");
            }
            if (pdfAttachmentFile != null && pdfAttachmentFile.exists()) {
                ftpClient.put(pdfAttachmentFile.getPath(),
                               fileBaseName + ".attachment.pdf");
            }
            ftpClient.put(new byte [] {1}, fileBaseName + ".submission-complete");
            
            ftpClient.quit();
            
            fSubmissionLogEntry = "Successfully submitted: " + Calendar.getInstance().getTime();
            fSubmissionSuccessful = true;
            
        } catch (FTPException ex) {
            fSubmissionLogEntry = "FTP Error: " + ex;
            MessageLogger.getInstance().writeError(this,
                                                   "Error communicating with BelsaVel submission server.\n" +
                                                   fSubmissionLogEntry, true);
            
        } catch (IOException ioex) {
            fSubmissionLogEntry = "IO Error : " + ioex;
            MessageLogger.getInstance().writeError(this,
                                                   "Error communicating with BelsaVel submission server.\n" +
                                                   fSubmissionLogEntry, true);
        } catch (Exception ex) {
            fSubmissionLogEntry = "Error : " + ex;
            MessageLogger.getInstance().writeError(this,
                                                   "Error communicating with BelsaVel submission server.\n" +
                                                   fSubmissionLogEntry, true);
        } finally {
            // A failed step leaves the control connection open; close it.
            if (ftpClient != null && ftpClient.connected()) {
                try { ftpClient.quit(); } catch (Exception ex) { }
            }
            if (pdfFile != null) pdfFile.delete();
        }

        aProposal.submissionComplete();
    }

}
