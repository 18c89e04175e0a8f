/*
 * Takes proposal submissions and tracks them for later processing. submitAndVerifyFiles checks the
 * names and contents, then submitFiles writes every file over SFTP to the upload folder on
 * localhost, followed by an empty marker file whose presence tells findNewSubmissions that the
 * upload finished; markSubmissionComplete later renames that marker to end in .done. Per-proposal
 * attempt and success counters live in a database row, read and written through SQL the subclass
 * supplies. Each counter method is synchronized on the instance, so one read, increment and save
 * is not interleaved with another on the same object. A configured notifier receives the first
 * file after a successful upload.
 */
package edu.belsavel.apt;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;

import edu.belsavel.hst.database.DatabaseConnector;
import edu.belsavel.utilities.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;

import org.jdom2.JDOMException;

public abstract class APTSubmissionServerImpl extends DBClient implements APTSubmissionServer, APTSubmissionServerManager {

    protected static final Logger logger = Logger.getLogger(APTSubmissionServer.class.getName());
    private static final String FTPHOST = "localhost";
    /**
     * Suffix of the marker file: names ending in it are the submissions waiting to be processed,
     * and the rename in markSubmissionComplete removes it.
     */
    private static final String SUBMISSION_COMPLETE = ".submission-complete";
    /**
     * May be null; every use checks first, so a server without a notifier sends no receipts and
     * reports empty notification text.
     */
    private final SubmissionNotifier fNotifier;
    private final String fUploadFolder;
    /**
     * User for uploads only; the listing and renaming methods connect as the user their caller
     * passes instead.
     */
    private final String fFtpUser;

    public APTSubmissionServerImpl(String iUploadFolder, String iFtpUser, SubmissionNotifier iNotifier, Properties iProps) {
        super(DatabaseConnector.DbPropertySet.APTDB, iProps);
        fUploadFolder = iUploadFolder;
        fNotifier = iNotifier;
        fFtpUser = iFtpUser;
    }

    /**
     * Each query is built from the proposal ID: selectQuery must yield a row whose first two
     * columns are the attempt and success counts, and updateQuery must report zero changed rows
     * when no row exists so that insertQuery is run.
     */
    protected abstract String selectQuery(String iProgram);
    protected abstract String updateQuery(String iProgram, int[] iCounters);
    protected abstract String insertQuery(String iProgram, int[] iCounters);

    // Get Existing or Initial (0s) Counters
    private synchronized int[] getCounters(String iProgram) {
        logger.log(Level.SEVERE, "Getting counters for " + iProgram);
        // A null or empty ID skips the database and gets {0,0}; a found row gives column 1 as
        // attempts and column 2 as successes, and no row also gives {0,0}, which is how a new
        // proposal starts.
        if (!StringUtils.isNullOrEmpty(iProgram)) {
            try {
                Connection lConnection = getDBConnection();
                // Closing the statement also closes its result set; the connection itself is kept
                // for later calls.
                try (Statement lStatement = lConnection.createStatement()) {
                    ResultSet lResult = lStatement.executeQuery(selectQuery(iProgram));
                    if (lResult.next()) {
                        return new int[]{lResult.getInt(1), lResult.getInt(2)};
                    }
                }
            } catch (SQLException ex) {
                logger.log(Level.SEVERE, "Error getting counters for " + iProgram, ex);
                closeDBConnection();
                // Unlike setCounters, a read failure is rethrown unchecked, so submitFiles stops
                // before any upload when the counts cannot be read.
                throw new IllegalStateException("Error getting counters for " + iProgram, ex);
            }
        }
        return new int[]{0,0};
    }

    private synchronized void setCounters(String iProgram, int[] iCounters) {
        logger.log(Level.SEVERE, "Setting counters for {0} to {1}", new Object[]{iProgram, iCounters});
        if (!StringUtils.isNullOrEmpty(iProgram) && (iCounters != null)) {
            try {
                Connection lConnection = getDBConnection();
                try (Statement lStatement = lConnection.createStatement()) {
                    // Works as an upsert: the update changes an existing row, and only when it
                    // touched no row is a new one inserted.
                    int lUpdated = lStatement.executeUpdate(updateQuery(iProgram, iCounters));
                    if (lUpdated == 0) {
                        lStatement.execute(insertQuery(iProgram, iCounters));
                    }
                }
            } catch (SQLException ex) {
                // A write failure is logged and not rethrown, so callers carry on as if the counts
                // were saved.
                logger.log(Level.SEVERE, "Error setting counters for " + iProgram, ex);
                closeDBConnection();
            }
        }

    }

    @Override
    public synchronized int[] getSubmissionCounters(String iProposalID, int[] iDefaults) {
        int[] counters = getCounters(iProposalID);
        // If defaults are provided and exceed the stored values, use the higher values instead.
        // Counters are not saved unless new highest values are attained.
        if (!StringUtils.isNullOrEmpty(iProposalID) && (iDefaults != null)
                && ((iDefaults[0] > counters[0]) || (iDefaults[1] > counters[1]))) {
            counters[0] = Math.max(counters[0], iDefaults[0]);
            counters[1] = Math.max(counters[1], iDefaults[1]);
            // Example: stored {2,1} with defaults {5,0} gives {5,1}, which is saved; defaults
            // {1,1} change nothing and nothing is written.
            setCounters(iProposalID, counters);
        }
        logger.log(Level.INFO, "Counters requested for {0}. Attempts {1} Successes {2}", 
                    new Object[]{iProposalID, counters[0], counters[1]});
        return counters;
    }

    @Override
    public synchronized SubmissionReceipt submitAndVerifyFiles(String iProposalID, String[] iFilenames, byte[][] iFileContents) throws ServletException {
        // This ID is answered with a null receipt before any check, upload or counter change.
        if ("999999".equals(iProposalID)) {
            return null;
        }

        // All contents and then all names are checked before submitFiles runs, so a rejected
        // request leaves no uploaded files and no counter change.
        for (byte[] lFile : iFileContents) {
            if ((lFile == null) || (lFile.length == 0)) {
                throw new ServletException("Submitted file missing or empty");
            }
        }
        // Names and contents are paired by index in submitFiles, so both arrays need the same
        // length and at least one entry; the first name also names the marker.
        for (String lFilename : iFilenames) {
            if ((lFilename == null) || lFilename.isEmpty()) {
                throw new ServletException("Submission file name missing or empty");
            }
            // The files are put into the upload directory, so a name may not lead out of it.
            if (lFilename.contains("/") || lFilename.contains("\\") || lFilename.equals("..")) {
                throw new ServletException("Submission file name names a folder: " + lFilename);
            }
        }

        // If everything checks out, then save the proposal
        submitFiles(iProposalID, iFilenames, iFileContents);

        // Generate a receipt number for the submission
        String lReceiptNumber = iProposalID + "-" + getCounters(iProposalID)[0];
        // The number is read after submitFiles saved its increment, so it is the attempt just
        // made: stored attempts 4 for proposal 12345 give receipt 12345-5.
        logger.log(Level.INFO, "Receipt Number: " + lReceiptNumber);

        return new SubmissionReceipt(lReceiptNumber);
    }



    // Upload File to FTP Server
    private synchronized void submitFiles(String iProposalID, String[] iFilenames, byte[][] iFileContents) throws ServletException {
        // Get the attempt number
        int[] counters = getCounters(iProposalID);
        // The attempt count is raised inside this log call's argument list, so removing this line
        // would stop attempts being counted; it is raised before the transfer, so failed transfers
        // still count as attempts.
        logger.log(Level.INFO, "Submitting proposal {0} attempt {1}", new Object[]{iProposalID, ++counters[0]});
        // The SFTP session is closed on every path by try-with-resources.
        try (SFTPClient sftpClient = new SFTPClient(fFtpUser, FTPHOST)) {
            // After this change of directory each put below writes a bare name inside the upload
            // folder.
            sftpClient.getChannel().cd(getUploadDirectory());
            for (int i=0; i<iFilenames.length; i++) {
                sftpClient.getChannel().put(new ByteArrayInputStream(iFileContents[i]), iFilenames[i]);
            }
            // Use the name of the first file, minus the extension, as the submission name
            int lastPeriodIndex = iFilenames[0].lastIndexOf(".");
            String lName =  iFilenames[0];
            // Example: 12345-3.pdf gives 12345-3; a name with several periods loses only the last
            // extension, and one without a period is used whole.
            if (lastPeriodIndex != -1) {
                lName = lName.substring(0,lastPeriodIndex);
            }
            // The marker goes up only after every file, so its presence means the upload is whole,
            // e.g. 12345-3.submission-complete.
            sftpClient.getChannel().put(new ByteArrayInputStream(new byte[0]), lName + SUBMISSION_COMPLETE);
            counters[1]++; // success count;
        } catch (JSchException | SftpException ex) {
            logger.log(Level.SEVERE, "File Transfer Failed On Server", ex);
            throw new ServletException("File Transfer Failed On Server", ex);
        } finally {
            // Counters are saved whether the transfer succeeded or not, so a failed attempt is
            // recorded with an unchanged success count.
            setCounters(iProposalID, counters);
        }
        // Reached only after a successful transfer, since transfer failures were rethrown above;
        // the receipt is built from the first file's bytes.
        sendPhaseIReceiptEmail(iFileContents[0]);
        logger.log(Level.INFO, "Submitted proposal {0} with {1} successes in {2} attempts",
                new Object[]{iProposalID, counters[1], counters[0]});
    }


    // Send the Submission Receipt (back) to the Submitter
    private void sendPhaseIReceiptEmail(byte[] iProposal) {
         // Notifier may not be implemented; Shouldn't cause failure
        if (fNotifier != null) {
            try {
                fNotifier.sendPhaseIReceiptEmail(iProposal);
            } catch (IOException | JDOMException ex) {
                logger.log(Level.SEVERE, "Failed sending Submission Receipt Notification", ex);
            }
        }
    }

    @Override
    public String asString() {
        return this.toString();
    }

    @Override
    public String getUploadDirectory() {
        return fUploadFolder;
    }


    // Send List of Completed Submissions to GUI
    @Override
    public List<String> findNewSubmissions(String iFtpUser) throws ServletException {
        logger.info("Fetch New Submissions");
        List<String> lSubmissions = new ArrayList<>();
        // Connects as the given user, not the upload user, and lists the upload folder by its path
        // without changing into it.
        try (SFTPClient sftpClient = new SFTPClient(iFtpUser, FTPHOST)) {
            for (Object lFile : sftpClient.getChannel().ls( getUploadDirectory() )) {
                // Entries of other types are skipped; kept names lose the marker suffix, so
                // 12345-3.submission-complete is reported as 12345-3, and markers already renamed
                // to .done are left out.
                if (lFile instanceof ChannelSftp.LsEntry) {
                    String lFilename = ((ChannelSftp.LsEntry) lFile).getFilename();
                    if (lFilename.endsWith(SUBMISSION_COMPLETE)) {
                        lSubmissions.add(lFilename.substring(0, lFilename.length() - SUBMISSION_COMPLETE.length()));
                    }
                }
            }
        } catch (JSchException | SftpException ex) {
            logger.log(Level.SEVERE, "Failed finding new submissions", ex);
            throw new ServletException("Failed finding new submissions", ex);
        }
        logger.info("New Submissions: " + lSubmissions);
        return lSubmissions;
    }


    // Filtered submissions for GUI, limited to the given proposal ID range
    @Override
    public List<String> findNewSubmissions( String iFtpUser, Integer minProp, Integer maxProp ) throws ServletException
    {
        logger.info("Fetch New Proposals [" + minProp + "," + maxProp + "]");
        List<String> submissions = new ArrayList<>();
        for (String submission : findNewSubmissions(iFtpUser))
        {
            // The part before the first hyphen must parse as an integer, so 12345-3 gives 12345;
            // any other listed name makes parseInt throw and no list is returned.
            int prop = Integer.parseInt(submission.split("-")[0]); // Get the proposal ID
            // Both bounds are inclusive and are unboxed, so neither may be null; with
            // [12000,12300], 12345 is dropped.
            if (minProp  <= prop && prop <= maxProp) submissions.add(submission);
        }
        return submissions;
    }


    @Override
    public boolean markSubmissionComplete(String iSubmission, String iFtpUser) throws ServletException {
        logger.log(Level.INFO, "Mark as done: {0}", iSubmission);
        try (SFTPClient sftpClient = new SFTPClient(iFtpUser, FTPHOST)) {
            sftpClient.getChannel().cd(getUploadDirectory());
            // Removing the marker suffix takes the submission out of later findNewSubmissions
            // listings; the data files themselves are not touched.
            sftpClient.getChannel().rename(iSubmission + SUBMISSION_COMPLETE, iSubmission + ".done");
            logger.info("Mark as done succeeded.");
        } catch (JSchException | SftpException ex) {
            logger.log(Level.SEVERE, "Failed marking submission complete: " + iSubmission, ex);
            throw new ServletException("Failed marking submission complete", ex);
        }
        // True is the only value returned; any failure is reported by the thrown exception
        // instead.
        return true;
    }

    @Override
    public String getReceiptNotificationText() {
        logger.log(Level.INFO, "getReceiptNotificationText");
        // Without a notifier the text is empty and setReceiptNotificationText does nothing.
        return (fNotifier != null) ? fNotifier.getReceiptNotificationText() : "";
    }

    @Override
    public void setReceiptNotificationText( String iText ) {
        logger.log(Level.INFO, "setReceiptNotificationText");
        if (fNotifier != null) fNotifier.setReceiptNotificationText(iText);

    }

    @Override
    public String toString() {
        return "Submission Server: Upload to " + fUploadFolder;
    }
    
}
