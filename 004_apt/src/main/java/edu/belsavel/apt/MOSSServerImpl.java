package edu.belsavel.apt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;

/**
 * A MOSSServerImpl runs MOSS (via Percy) on files sent by APT and returns the output products.
 *
 */
public class MOSSServerImpl extends AptServlet implements MOSSServer {

    private static final Logger logger = Logger.getLogger(MOSSServer.class.getName());

    /**
     * Relative path, resolved against the process working directory.
     */
    private final File fMossDir = new File("mossfiles");

    public MOSSServerImpl() {

        writeLogEntry("Starting MOSS Server");

        if (!fMossDir.exists()) {
            fMossDir.mkdir();
        }
    }

    public char[][] runMOSS(String iFilename, char[] iFileContents) throws ServletException, MOSSException {

        try {

            writeLogEntry("Running MOSS. Filename " + iFilename);

            // Drops the last four characters, assuming a dot plus three-letter extension:
            // "job.prc" gives "job". Names shorter than four characters throw
            // StringIndexOutOfBoundsException, which is not caught below.
            String lFilenameRoot = iFilename.substring(0, iFilename.length() - 4);

            // The millisecond suffix gives each run its own folder, e.g. "job.prc.<millis>".
            // resolveInside rejects names that would land outside mossfiles.
            File lFolder = resolveInside(fMossDir, iFilename + "." + Calendar.getInstance().getTimeInMillis());
            writeLogEntry("Folder: " + lFolder.getAbsolutePath());
            if (!lFolder.exists()) {
                lFolder.mkdir();
            }

            //Write the file out
            File lPercyFile = resolveInside(lFolder, iFilename);
            writeLogEntry("Percy File: " + lPercyFile.getAbsolutePath());
            try (FileWriter lWriter = new FileWriter(lPercyFile)) {
                lWriter.write(iFileContents);
            }

            // Run the command to run the MOSS server
            writeLogEntry("Running Percy");
            runPercy(lFolder.getAbsolutePath(), iFilename);

            //Read the output products
            writeLogEntry("Reading output products");

            File lOutputFile1 = resolveInside(lFolder, lFilenameRoot + ".trh");
            // A missing product stays an empty array, so the result always has three entries.
            char[] lFile1Contents = new char[0];
            if (lOutputFile1.exists()) {
                lFile1Contents = new String(Files.readAllBytes(lOutputFile1.toPath())).toCharArray();
                writeLogEntry("Read output file: " + lOutputFile1);
            } else {
                writeLogEntry("File not found: " + lOutputFile1);
            }

            File lOutputFile2 = resolveInside(lFolder, lFilenameRoot + ".wnd");
            char[] lFile2Contents = new char[0];
            if (lOutputFile2.exists()) {
                lFile2Contents = new String(Files.readAllBytes(lOutputFile2.toPath())).toCharArray();
                writeLogEntry("Read output file: " + lOutputFile2);
            } else {
                writeLogEntry("File not found: " + lOutputFile2);
            }

            File lOutputFile3 = resolveInside(lFolder, lFilenameRoot + "_position.rpt");
            char[] lFile3Contents = new char[0];
            if (lOutputFile3.exists()) {
                lFile3Contents = new String(Files.readAllBytes(lOutputFile3.toPath())).toCharArray();
                writeLogEntry("Read output file: " + lOutputFile3);
            } else {
                writeLogEntry("File not found: " + lOutputFile3);
            }

            // Return the output
            return new char[][]{lFile1Contents, lFile2Contents, lFile3Contents};
        } catch (IOException e) {
            writeLogEntry("Error: " + e.getMessage());
            // Only IOException is wrapped here; MOSSException from runPercy passes through
            // unchanged.
            throw new ServletException(e.getMessage());
        }
    }

    public String asString() {
        return toString();
    }

    /**
     * Resolves a name against a base folder, requiring the result to lie within that folder.
     */
    private static File resolveInside(File iBase, String iName) throws IOException {
        File lFile = new File(iBase, iName);
        String lBasePath = iBase.getCanonicalPath();
        String lFilePath = lFile.getCanonicalPath();
        // The separator is appended so a sibling such as "mossfiles2" fails the prefix test, and
        // so does a name resolving to the base folder itself.
        if (!lFilePath.startsWith(lBasePath + File.separator)) {
            throw new IOException("Invalid file name: " + iName);
        }
        return lFile;
    }

    /**
     * runPercy launches a process to run the MOSS Server.
     */
    private void runPercy(String iFolder, String iFilename) throws ServletException, MOSSException {

        try {

            // Run the command - this is generated to handle the path
            String lCommand = "./run_percy " + iFolder + " " + iFilename;
            writeLogEntry("Running: " + lCommand);

            // Folder and file name go as separate arguments with no shell parsing, so spaces or
            // shell characters in them are not interpreted. Its error stream is read with its output.
            Process lServer = new ProcessBuilder("./run_percy", iFolder, iFilename).redirectErrorStream(true).start();

            InputStream lOutput = lServer.getInputStream();
            InputStreamReader lOutputReader = new InputStreamReader(lOutput);
            BufferedReader lOutputBuffer = new BufferedReader(lOutputReader);

            // Create an error log to report.
            StringBuilder lErrorLog = new StringBuilder("Solar System Target Processing failed on server");

            // Read the output, and note any failure.
            String lLine;
            boolean lErrorFound = false;
            // Output and errors are drained before waitFor; a child writing to a full, unread pipe
            // could otherwise block.
            while ((lLine = lOutputBuffer.readLine()) != null) {
                writeLogEntry("<output>: " + lLine);
                lErrorLog.append(lLine);
                lErrorLog.append("\n");
                // Any output line starting with "error", after trimming and in any case, marks
                // failure even when the exit code is 0.
                if (lLine.trim().toLowerCase().startsWith("error")) {
                    lErrorFound = true;
                }
            }

            // Wait for the process to finish
            lServer.waitFor();

            // check for problems.
            if (lServer.exitValue() != 0 || lErrorFound) {

                // Log the error.
                writeLogEntry("Error: MOSS exit code " + lServer.exitValue());
                // The exception carries the fixed prefix followed by all captured output lines.
                throw new MOSSException(lErrorLog.toString(), lServer.exitValue());
            }
        } catch (IOException e) {

            writeLogEntry("Error: " + e);
            throw new ServletException(e.getMessage());
        } catch (InterruptedException e) {

            writeLogEntry("Error: " + e);
            throw new ServletException(e.getMessage());
        }
    }

    private void writeLogEntry(String iLogEntry) {

        logger.log(Level.INFO, iLogEntry);
    }

    public String toString() {
        return "MOSS Server: Moss Dir " + fMossDir.getPath();
    }
}
