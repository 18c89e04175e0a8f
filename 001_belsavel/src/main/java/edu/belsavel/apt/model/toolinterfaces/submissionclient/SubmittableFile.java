package edu.belsavel.apt.model.toolinterfaces.submissionclient;

import java.io.File;

/**
 * A file of a proposal to be sent to the submission server, with the name it gets there.
 */
public class SubmittableFile {

    private final File fFile;
    private final String fDestinationName;

    public SubmittableFile(File iFile, String iDestinationName) {
        fFile = iFile;
        fDestinationName = iDestinationName;
    }

    /** The local file whose bytes are sent. */
    public File getFile() {
        return fFile;
    }

    /** The name the file is stored under on the submission server. */
    public String getDestinationName() {
        return fDestinationName;
    }
}
