/*
 * Holds the state of one submission, such as counters, log, comments, error text, assigned ID and
 * notification address, as string attributes in a ToolData. Typed getters and setters convert
 * values, and missing or unparsable values fall back to defaults. initializeFromDom copies values
 * that are present in an XML element into the record, and getDomElement writes the record back out
 * under the subclass's tag. Subclasses supply that tag and the diagnostic-justification tag. A
 * static cache, filled once per JVM, holds the Linux distribution and version read from /etc.
 */
package edu.belsavel.apt;

import edu.belsavel.tina.model.ToolData;
import edu.belsavel.utilities.jdombinding.JdomBinding;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Calendar;

import org.jdom2.Attribute;
import org.jdom2.Element;
import org.jdom2.Parent;

public abstract class SubmissionData implements JdomBinding {
    /**
     * These names serve both as keys in the ToolData and as attribute or child-element names in
     * the XML.
     */
    protected static final String SUBMISSIONMODE = "SubmissionMode";
    protected static final String SUBMISSIONCOMMENTS = "SubmissionComments";
    protected static final String SUBMISSIONCOMMENTSCHECKSUM = "SubmissionCommentsCheckSum";
    protected static final String SUBMISSIONLOG = "SubmissionLog";
    protected static final String APTVERSION = "AptVersion";
    protected static final String INCLUDESYSINFO = "IncludeSysInfo";
    protected static final String SUBMISSIONCOUNTER = "SubmissionCounter";
    protected static final String SUCCESSCOUNTER = "SubmissionSuccessCounter";
    protected static final String HASERRORS = "HasErrors";
    protected static final String ERRORTEXT = "ErrorText";
    protected static final String CYCLE = "Cycle";
    protected static final String NOTIFICATIONADDRESS = "NotificationAddress";
    protected static final String ASSIGNEDID = "AssignedID";
    protected static final String SYSTEM_INFORMATION = "SystemInformation";

    /**
     * Every value lives here; setToolData swaps the backing store, so the record can share the
     * ToolData node held in a document's tool-data tree.
     */
    protected ToolData fToolData = new ToolData();
    /**
     * Built by addUsageProfileElement or taken from a loaded element, and moved under the output
     * element by getDomElement.
     */
    protected Element fSysInfo = null;
    private static String flinuxDistribution = null;
    private static String flinuxVersion = null;
    /**
     * Set before /etc is scanned, so the scan runs at most once per JVM even when it finds
     * nothing.
     */
    private static boolean flinuxInfoGathered = false;

    public SubmissionData() {
        clear();
    }

    /**
     * Because the method is final, the call from the constructor cannot run a subclass override
     * before the subclass fields are set up.
     */
    public final void clear() {
        fToolData.clear();
    }


    public ToolData getToolData() {
        return fToolData;
    }

    public void setToolData(ToolData toolData) {
        fToolData = toolData;
    }


    public void setAptVersion(String aptVersion) {
        fToolData.putAttribute(APTVERSION, aptVersion);
    }

    public void setSubmissionMode(String submissionMode) {
        fToolData.putAttribute(SUBMISSIONMODE, submissionMode);
    }

    public String getSubmissionMode() {
        return fToolData.getAttribute(SUBMISSIONMODE, "");
    }

    public void setSubmissionComments(String comments) {
        // Stored trimmed, so the checksum is computed from trimmed text; a null argument throws
        // NullPointerException.
        fToolData.putAttribute(SUBMISSIONCOMMENTS, comments.trim());
    }

    private void setSubmissionCommentsCheckSum(String value) {
        fToolData.putAttribute(SUBMISSIONCOMMENTSCHECKSUM, value);
    }

    protected void setSubmissionLog(String submissionLog) {
        fToolData.putAttribute(SUBMISSIONLOG, submissionLog);
    }

    /**
     * The counter is raised first, so the header shows the new count; with an empty log and a
     * count of 0, the log becomes "----- Attempting Submission 1 (<current time>) -----" with no
     * leading blank lines, and otherwise a blank line separates the blocks.
     */
    public void newSubmissionLogBlock() {
        incrementSubmissionCounter();

        String submissionLog = getSubmissionLog();
        StringBuilder buf = new StringBuilder(submissionLog);
        if (!submissionLog.isEmpty()) {
            buf.append("\n\n");
        }
        buf.append("----- Attempting Submission ").append(getSubmissionCounter()).append(" (");
        buf.append(Calendar.getInstance().getTime().toString());
        buf.append(") -----");

        setSubmissionLog(buf.toString());
    }

    /**
     * A newline always comes before the entry, so on an empty log the text starts with a newline.
     */
    public void appendSubmissionLogEntry(String entry) {
        StringBuilder buf = new StringBuilder(getSubmissionLog());
        buf.append("\n").append(entry);
        setSubmissionLog(buf.toString());
    }

    public void setIncludeSysInfo(Boolean includeSysInfo) {
        // A null argument is stored as the text "null", which getIncludeSysInfo later reads back
        // as false, not null.
        fToolData.putAttribute(INCLUDESYSINFO, String.valueOf(includeSysInfo));
    }

    public void setHasErrors(boolean hasErrors) {
        fToolData.putAttribute(HASERRORS, String.valueOf(hasErrors));
    }

    public void setErrorText(String errorText) {
        fToolData.putAttribute(ERRORTEXT, errorText);
    }

    public void setSubmissionCounter(int count) {
        fToolData.putAttribute(SUBMISSIONCOUNTER, String.valueOf(count));
    }

    public void setSuccessCounter(int count) {
        fToolData.putAttribute(SUCCESSCOUNTER, String.valueOf(count));
    }

    public String getNotificationAddress() {
        return fToolData.getAttribute(NOTIFICATIONADDRESS, "");
    }

    public void setNotificationAddress(String address) {
        fToolData.putAttribute(NOTIFICATIONADDRESS, address);
    }

    public void incrementSubmissionCounter() {
        // A missing or unparsable counter counts as 0, so the first increment stores "1".
        setSubmissionCounter(getSubmissionCounter() + 1);
    }

    /**
     * Records the checksum of the comments as they are now, which submissionCommentsNeedUpdate
     * compares with later.
     */
    public void submissionWasSuccessful() {
        setSuccessCounter(getSuccessCounter() + 1);

        fToolData.putAttribute(SUBMISSIONCOMMENTSCHECKSUM, computeSubmissionCommentsCheckSum());
    }

    public boolean submissionCommentsNeedUpdate() {
        String originalCheckSum = fToolData.getAttribute(SUBMISSIONCOMMENTSCHECKSUM, null);
        String comments = getSubmissionComments();
        String checkSum = computeSubmissionCommentsCheckSum();
        // Gives true only when the comments are non-empty and their current checksum equals the
        // stored one; with no stored checksum the result is false.
        return !comments.isEmpty() && checkSum.equals(originalCheckSum);
    }

    private String computeSubmissionCommentsCheckSum() {
        // The checksum is the decimal String.hashCode of the stored, trimmed comments.
        return String.valueOf(getSubmissionComments().hashCode());
    }

    public void setSubmissionCycle(String cycle) {
        fToolData.putAttribute(CYCLE, cycle);
    }


    public String getAptVersion() {
        return fToolData.getAttribute(APTVERSION, "");
    }

    public String getSubmissionComments() {
        return fToolData.getAttribute(SUBMISSIONCOMMENTS, "");
    }

    private String getSubmissionCommentsCheckSum() {
        return fToolData.getAttribute(SUBMISSIONCOMMENTSCHECKSUM, null);
    }

    protected String getSubmissionLog() {
        return fToolData.getAttribute(SUBMISSIONLOG, "");
    }

    public Boolean getIncludeSysInfo() {
        String value = fToolData.getAttribute(INCLUDESYSINFO, null);
        // Null means the user never chose; anything other than "true" (any case) reads as false.
        return (value == null) ? null : Boolean.valueOf(value);
    }


    public boolean hasErrors() {
        String value = fToolData.getAttribute(HASERRORS, "");

        // A missing attribute gives "", which parses as false.
        return Boolean.parseBoolean(value);
    }

    public String getErrorText() {
        return fToolData.getAttribute(ERRORTEXT, "");
    }

    public int getSubmissionCounter() {
        try {
            // A value such as "abc" raises NumberFormatException and is reported as 0.
            String value = fToolData.getAttribute(SUBMISSIONCOUNTER, "0");
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getSuccessCounter() {
        try {
            String value = fToolData.getAttribute(SUCCESSCOUNTER, "0");
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getSubmissionCycle() {
        return fToolData.getAttribute(CYCLE, "");
    }

    public String getDiagnosticJustification() {
        return fToolData.getAttribute(getDiagnosticJustificationXMLTag(), "");
    }

    public void setDiagnosticJustification(String justification) {
        fToolData.putAttribute(getDiagnosticJustificationXMLTag(), justification);
    }

    public String getAssignedID() {
        // Null means no ID is assigned yet; SubmissionClient relies on this when it defaults the
        // ID.
        return fToolData.getAttribute(ASSIGNEDID, null);
    }

    public void setAssignedID(String id) {
        fToolData.putAttribute(ASSIGNEDID, id);
    }


    //
    // JDOM Binding
    //

    public abstract String getXMLTag();

    public abstract String getDiagnosticJustificationXMLTag();


    /*
    * This method assembles information about the machine and OS in 'fSysInfo'.
    * The real values are only filled in if the user chose to include system
    * information; otherwise every entry is marked as "not given".
    * */
    protected void addUsageProfileElement() {

        fSysInfo = new Element(SYSTEM_INFORMATION);
        if (getIncludeSysInfo() != null && getIncludeSysInfo()) {
            fSysInfo.setAttribute("os.arch", System.getProperty("os.arch", "not available"));
            fSysInfo.setAttribute("os.name", System.getProperty("os.name", "not available"));
            fSysInfo.setAttribute("os.version", System.getProperty("os.version", "not available"));
            fSysInfo.setAttribute("java.version", System.getProperty("java.version", "not available"));
            // Dividing the byte count by 1048576 gives mebibytes, for example 2147483648 bytes is
            // written as "2048".
            fSysInfo.setAttribute("Runtime.maxMemory", Long.toString(Runtime.getRuntime().maxMemory() / 1048576));
            // Null means the /etc scan found no usable release line.
            if (getLinuxDistribution() != null) {
                fSysInfo.setAttribute("linux.distribution", getLinuxDistribution());
            } else {
                fSysInfo.setAttribute("linux.distribution", "not available");
            }
            if (getLinuxVersion() != null) {
                fSysInfo.setAttribute("linux.version", getLinuxVersion());
            } else {
                fSysInfo.setAttribute("linux.version", "not available");
            }
            fSysInfo.setAttribute("screens", getScreenSizes());
        } else {
            fSysInfo.setAttribute("os.arch", "not given");
            fSysInfo.setAttribute("os.name", "not given");
            fSysInfo.setAttribute("os.version", "not given");
            fSysInfo.setAttribute("java.version", "not given");
            fSysInfo.setAttribute("linux.distribution", "not given");
            fSysInfo.setAttribute("linux.version", "not given");
            fSysInfo.setAttribute("screens", "not given");
        }
    }

    public void initializeFromDom(Element element) {
        // Only values present in the element overwrite the record; absent ones keep what clear or
        // earlier setters left.
        Attribute apt = element.getAttribute(APTVERSION);
        if (apt != null) {
            setAptVersion(apt.getValue());
        }
        Attribute attr = element.getAttribute(SUBMISSIONMODE);
        if (attr != null) {
            setSubmissionMode(attr.getValue());
        }
        attr = element.getAttribute(SUBMISSIONCOUNTER);
        System.out.println("getting submission counter: " + attr);
        if (attr != null) {
            try {
                // Values that do not parse as numbers or booleans are skipped, and the stored
                // value stays unchanged.
                setSubmissionCounter(attr.getIntValue());
            } catch (Exception e) {
                // Ignored
            }
        }

        attr = element.getAttribute(SUCCESSCOUNTER);
        if (attr != null) {
            try {
                setSuccessCounter(attr.getIntValue());
            } catch (Exception e) {
                // Ignored
            }
        }

        attr = element.getAttribute(HASERRORS);
        if (attr != null) {
            try {
                setHasErrors(attr.getBooleanValue());
            } catch (Exception e) {
                // Ignored
            }
        }

        attr = element.getAttribute(ASSIGNEDID);
        // An empty ID is ignored, so getAssignedID stays null and the client can still adopt the
        // proposal ID.
        if ((attr != null) && !"".equals(attr.getValue())) setAssignedID(attr.getValue());

        Element child = element.getChild(ERRORTEXT);
        if (child != null) {
            setErrorText(element.getChildText(ERRORTEXT));
        }

        // The checksum is read before the comments, so a stored checksum wins and one is computed
        // from the loaded comments only when none was present.
        child = element.getChild(SUBMISSIONCOMMENTSCHECKSUM);
        if (child != null) {
            setSubmissionCommentsCheckSum(element.getChildText(SUBMISSIONCOMMENTSCHECKSUM));
        }

        child = element.getChild(SUBMISSIONCOMMENTS);
        if (child != null) {
            setSubmissionComments(element.getChildText(SUBMISSIONCOMMENTS));

            if (getSubmissionCommentsCheckSum() == null) {
                setSubmissionCommentsCheckSum(computeSubmissionCommentsCheckSum());
            }
        }

        child = element.getChild(SUBMISSIONLOG);
        if (child != null) {
            setSubmissionLog(element.getChildText(SUBMISSIONLOG));
        }


        attr = element.getAttribute(INCLUDESYSINFO);
        if (attr != null) {
            // Boolean.valueOf(String) is true only for "true", with case ignored. fSysInfo is taken
            // only when this attribute exists, and it is null if the child is missing.
            setIncludeSysInfo(Boolean.valueOf(element.getAttribute(INCLUDESYSINFO).getValue()));
            fSysInfo = element.getChild(SYSTEM_INFORMATION);
        }


        attr = element.getAttribute(CYCLE);
        if (attr != null) {
            setSubmissionCycle(element.getAttribute(CYCLE).getValue());
        }

        child = element.getChild(getDiagnosticJustificationXMLTag());
        if (child != null) {
            setDiagnosticJustification(element.getChildText(getDiagnosticJustificationXMLTag()));
        }

        attr = element.getAttribute(NOTIFICATIONADDRESS);
        if (attr != null) {
            setNotificationAddress(element.getAttribute(NOTIFICATIONADDRESS).getValue());
        }
    }

    public Element getDomElement() {
        Element data = new Element(getXMLTag());
        // Counters and the error flag are written back as decimal and "true"/"false" text, the
        // forms that initializeFromDom parses.
        data.setAttribute(APTVERSION, getAptVersion());
        data.setAttribute(SUBMISSIONMODE, getSubmissionMode());
        data.setAttribute(SUBMISSIONCOUNTER, "" + getSubmissionCounter());
        data.setAttribute(SUCCESSCOUNTER, "" + getSuccessCounter());
        data.setAttribute(HASERRORS, "" + hasErrors());
        // getSubmissionCycle returns "" rather than null when the cycle is unset, so this
        // attribute is written in every case.
        if (getSubmissionCycle() != null) {
            data.setAttribute(CYCLE, "" + getSubmissionCycle());
        }


        // Move the system information element, if any, under this element.
        if (fSysInfo != null) {

            // A JDOM element can have only one parent, so it is detached from a previously built
            // or loaded element before being added here.
            Parent parent = fSysInfo.getParent();
            if (parent != null) {
                parent.removeContent(fSysInfo);
            }

            data.addContent(fSysInfo);
        }

        data.addContent(new Element(ERRORTEXT).setText(getErrorText()));
        data.addContent(new Element(SUBMISSIONCOMMENTS).setText(getSubmissionComments()));
        // The checksum written out is the stored one, of the comments at the last successful
        // submission; the element is empty when there is none.
        data.addContent(new Element(SUBMISSIONCOMMENTSCHECKSUM).setText(getSubmissionCommentsCheckSum()));
        data.addContent(new Element(SUBMISSIONLOG).setText(getSubmissionLog()));

        if (getIncludeSysInfo() != null) {
            data.setAttribute(INCLUDESYSINFO, String.valueOf(getIncludeSysInfo()));
        }

        data.addContent(new Element(getDiagnosticJustificationXMLTag()).setText(getDiagnosticJustification()));

        if (getNotificationAddress() != null) {
            data.setAttribute(NOTIFICATIONADDRESS, getNotificationAddress());
        }

        if (getAssignedID() != null) {
            data.setAttribute(ASSIGNEDID, getAssignedID());
        }

        return data;
    }

    //
    // API
    //

    /**
     * Retrieves the Linux version information from /etc/*-release
     */
    private static void gatherLinuxInfo() {
        // Only the first line of each file in /etc whose name ends in "-release" is read, and a
        // later matching file overwrites values from an earlier one, so the last match in listing
        // order wins.
        if (!flinuxInfoGathered) {
            flinuxInfoGathered = true;

            String files[] = new File("/etc").list();
            if (files != null) {
                for (int ii = 0; ii != files.length; ++ii)
                    if (files[ii].endsWith("-release")) {
                        String line = null;
                        try {
                            // Read failures are swallowed, leaving line null, and that file is
                            // then skipped.
                            BufferedReader fr = new BufferedReader(new FileReader("/etc/" + files[ii]));
                            line = fr.readLine();
                            fr.close();

                        } catch (Throwable ex) {
                            // Ignored
                        }
                        if (line != null) {

                            int ii2 = line.indexOf(" release ");
                            String dist = null;
                            String vers = null;
                            int skip = 0;
                            if (ii2 >= 0) {
                                // The skip lengths are the lengths of " release " (9) and " Linux
                                // " (7), so the version starts right after the separator.
                                skip = 9;
                            } else {
                                ii2 = line.indexOf(" Linux ");
                                if (ii2 >= 0) {
                                    skip = 7;
                                }
                            }
                            // A line that contains neither separator leaves both cached values
                            // unchanged.
                            if (ii2 >= 0) {
                                // For "Foo Linux release 7.9 (Core)", the split gives "Foo Linux"
                                // and "7.9 (Core)", and the trimming below makes them "Foo" and
                                // "7.9 " (the space before the parenthesis stays).
                                dist = line.substring(0, ii2);
                                vers = line.substring(ii2 + skip).trim();

                                // Trim the distribution further:
                                ii2 = dist.indexOf(" Linux");
                                if (ii2 >= 0)
                                    dist = dist.substring(0, ii2);

                                // Trim the version further:
                                ii2 = vers.indexOf("(");
                                if (ii2 >= 0)
                                    vers = vers.substring(0, ii2);

                                flinuxDistribution = dist;
                                flinuxVersion = vers;
                            }
                        }
                    }
            }
        }
    }

    public static String getLinuxDistribution() {
        gatherLinuxInfo();
        return flinuxDistribution;
    }

    public static String getLinuxVersion() {
        gatherLinuxInfo();
        return flinuxVersion;
    }


    public static String getScreenSizes() {
        StringBuilder size = new StringBuilder();
        // Boolean.getBoolean reads the java.awt.headless system property; when it is true, no
        // screen is queried and the result is "".
        if (!Boolean.getBoolean("java.awt.headless")) {
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            if (ge != null) {
                GraphicsDevice gds[] = ge.getScreenDevices();
                if (gds != null) {
                    for (GraphicsDevice gd : gds) {
                        // The comparison is by identity, so a comma goes before every device
                        // except the first, giving for example "1920x1080,1280x1024".
                        if (gd != gds[0]) {
                            size.append(",");
                        }
                        size.append(gd.getDisplayMode().getWidth()).append("x").append(gd.getDisplayMode().getHeight());
                    }
                }
            }
        }
        return size.toString();
    }


    public static void main(String args[]) {
        // Prints the screen sizes string, which is empty when headless.
        System.out.println(getScreenSizes());
    }

}
