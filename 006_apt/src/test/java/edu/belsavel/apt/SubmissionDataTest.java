/*
 * Checks SubmissionData against its XML form and the rule for when its comments need an update.
 * fill sets every kind of value on an object. readBack writes the object with getDomElement, turns
 * it into text, parses that text with JDOM and loads it into a fresh object of the same runtime
 * class. Each check therefore sees what a saved and reloaded proposal would hold. The comments
 * flag is tested both on objects in memory and after a reload.
 */
package edu.belsavel.apt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;
import org.junit.Test;

/**
 * SubmissionData through its XML element, as the proposal file holds it, and its rules.
 */
public class SubmissionDataTest {

    private static String xml(Element iElement) {
        return new XMLOutputter().outputString(iElement);
    }

    /** Written out, parsed back and read into a new object of the same class. */
    private static SubmissionData readBack(SubmissionData iData) throws Exception {
        Element lElement = new SAXBuilder().build(new StringReader(xml(iData.getDomElement()))).getRootElement();
        SubmissionData lRead = iData.getClass().getDeclaredConstructor().newInstance();
        lRead.initializeFromDom(lElement);
        return lRead;
    }

    private static void fill(SubmissionData iData) {
        iData.setAptVersion("30.1");
        iData.setSubmissionMode("BelsaVel");
        // The surrounding spaces are there to test trimming: after the round trip the comments
        // equal "First light".
        iData.setSubmissionComments("  First light  ");
        // Opens log block 1, which sets the submission counter to 1 and writes the "Attempting
        // Submission 1" header that the log pattern expects before the receipt line.
        iData.newSubmissionLogBlock();
        iData.appendSubmissionLogEntry("Receipt: # 17-1");
        // This is the only success, and it comes after the comments were set. That is why
        // submissionCommentsNeedUpdate is true after the read-back.
        iData.submissionWasSuccessful();
        iData.setHasErrors(true);
        iData.setErrorText("Target A has no position.\n");
        iData.setSubmissionCycle("33");
        iData.setIncludeSysInfo(false);
        iData.addUsageProfileElement();
        iData.setDiagnosticJustification("Positions come later");
        iData.setNotificationAddress("pi@example.org");
        iData.setAssignedID("17");
    }

    @Test
    public void phaseOneAndTwoRoundTripThroughTheirElements() throws Exception {
        for (SubmissionData lData : new SubmissionData[]{new Phase1SubmissionData(), new Phase2SubmissionData()}) {
            fill(lData);
            SubmissionData lRead = readBack(lData);
            assertEquals(lData.getClass(), lRead.getClass());
            // Comparing the written text, rather than checking fields one by one, catches any
            // value that getDomElement writes but initializeFromDom does not restore.
            assertEquals(xml(lData.getDomElement()), xml(lRead.getDomElement()));
            assertEquals(1, lRead.getSubmissionCounter());
            assertEquals(1, lRead.getSuccessCounter());
            assertTrue(lRead.hasErrors());
            assertEquals("First light", lRead.getSubmissionComments());
            assertEquals("Positions come later", lRead.getDiagnosticJustification());
            assertEquals("17", lRead.getAssignedID());
            assertEquals(Boolean.FALSE, lRead.getIncludeSysInfo());
            assertTrue(lRead.getSubmissionLog().matches("----- Attempting Submission 1 \\(.*\\) -----\nReceipt: # 17-1"));
            // The comments were those of the last success, so a resubmission asks for new ones.
            assertTrue(lRead.submissionCommentsNeedUpdate());
        }
    }

    @Test
    public void emptyDataReadsBackEmpty() throws Exception {
        SubmissionData lRead = readBack(new Phase1SubmissionData());
        assertNull(lRead.getAssignedID());
        assertNull(lRead.getIncludeSysInfo());
        assertEquals(0, lRead.getSubmissionCounter());
        assertFalse(lRead.submissionCommentsNeedUpdate());
    }

    @Test
    public void commentsNeedUpdateOnlyWhenUnchangedSinceLastSuccess() {
        SubmissionData lData = new Phase1SubmissionData();
        lData.setSubmissionComments("First");
        assertFalse(lData.submissionCommentsNeedUpdate());
        lData.submissionWasSuccessful();
        // The success marks the current comments as the ones sent, and changing them to any other
        // text clears the flag again.
        assertTrue(lData.submissionCommentsNeedUpdate());
        lData.setSubmissionComments("Second");
        assertFalse(lData.submissionCommentsNeedUpdate());

        lData.newSubmissionLogBlock();
        lData.newSubmissionLogBlock();
        assertEquals(2, lData.getSubmissionCounter());
        // Blocks after the first are separated from the previous one by a blank line. The counter
        // counts opened blocks, even without a recorded success.
        assertTrue(lData.getSubmissionLog().matches("----- Attempting Submission 1 \\(.*\\) -----\n\n----- Attempting Submission 2 \\(.*\\) -----"));
    }

    @Test
    public void commentsEditedAfterSuccessStayEditedWhenReadBack() throws Exception {
        SubmissionData lData = new Phase1SubmissionData();
        lData.setSubmissionComments("First");
        lData.submissionWasSuccessful();
        lData.setSubmissionComments("Second");
        // After the reload the flag stays false, so reading back must not treat the edited
        // comments as the ones last sent.
        assertFalse(readBack(lData).submissionCommentsNeedUpdate());
    }
}
