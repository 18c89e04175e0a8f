/*
 * Tests PdfTool inside an HstAptController while apt.browser points at a generated shell script,
 * so opening a PDF only writes the path handed to the script into a file named opened. A
 * successful preview is seen in that file's content and in the PDF on disk. A refused one is seen
 * in the dialog's message or, in a headless JVM, in the project method whose dialog threw
 * HeadlessException. setUp installs the script and the tool before each test, and tearDown
 * restores the property.
 */
package edu.belsavel.apt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.belsavel.hst.apt.controller.HstAptController;
import edu.belsavel.tina.example.ExampleProposal;
import edu.belsavel.tina.model.TinaDocument;
import edu.belsavel.utilities.BrowserLauncher;

import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * PDF preview in the editor stand-in: the document's PDF is made and handed to the viewer (here a
 * script that writes down the file it is given).
 */
public class PdfToolTest {

    /**
     * A fresh folder for each test, which JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder fFolder = new TemporaryFolder();

    private final HstAptController fController = new HstAptController();
    private final PdfTool fTool = new PdfTool();
    /**
     * File the viewer script writes to; it exists only if the viewer was run.
     */
    private File fOpened;
    /**
     * Value of the property before the test (null if unset), read when the instance is built so
     * that tearDown can restore it.
     */
    private final String fBrowser = System.getProperty(BrowserLauncher.BROWSER_PROPERTY);

    @Before
    public void setUp() throws Exception {
        fOpened = new File(fFolder.getRoot(), "opened");
        File lViewer = fFolder.newFile("viewer");
        // The script echoes its first argument, which is the file path that BrowserLauncher
        // appends last, into fOpened.
        Files.write(lViewer.toPath(), ("#!/bin/sh\necho \"$1\" > " + fOpened + "\n").getBytes());
        // The script must be executable for ProcessBuilder to start it.
        lViewer.setExecutable(true);
        System.setProperty(BrowserLauncher.BROWSER_PROPERTY, lViewer.getPath());
        fController.addTool(fTool);
    }

    @After
    public void tearDown() {
        // clearProperty is needed here because setProperty does not accept a null value.
        if (fBrowser == null) {
            System.clearProperty(BrowserLauncher.BROWSER_PROPERTY);
        } else {
            System.setProperty(BrowserLauncher.BROWSER_PROPERTY, fBrowser);
        }
    }

    @Test
    public void previewOpensThePdfOfTheDocument() throws Exception {
        ExampleProposal lProposal = new ExampleProposal(new File(fFolder.getRoot(), "proposal.apt"));
        fController.setCurrentDocument(lProposal);
        // Activating the tool with the proposal as current document runs the preview.
        fController.activateTool(fTool);

        File lPdf = new File(fFolder.getRoot(), "proposal.pdf");
        // The viewer received proposal.pdf from the folder that holds proposal.apt, followed by
        // the newline that echo adds.
        assertEquals(lPdf.getPath() + "\n", new String(Files.readAllBytes(fOpened.toPath())));
        // The PDF is on disk and starts with the %PDF signature.
        assertTrue(new String(Files.readAllBytes(lPdf.toPath())).startsWith("%PDF"));
    }

    /**
     * A document that cannot export gets the message (with no display, its dialog is tried) and
     * no PDF; one that is not a PdfFormat gets nothing.
     */
    @Test
    public void noPreviewWithoutALegalPdf() throws Exception {
        ExampleProposal lProposal = new ExampleProposal(new File(fFolder.getRoot(), "proposal.apt"));
        // A blank title leaves the proposal unable to export.
        lProposal.getProperties()[0].setValue(" "); // the title
        fController.setCurrentDocument(lProposal);
        String lShown = shownMessage();
        // Accepts the dialog's text or, in a headless JVM only, the name of the method that tried
        // to show the dialog.
        assertTrue(lShown, lShown.equals("The file you want to preview as a pdf is not in a state that allows preview.")
                || GraphicsEnvironment.isHeadless() && lShown.equals("edu.belsavel.utilities.view.TinaOptionPane.showMessageDialog"));
        assertFalse(new File(fFolder.getRoot(), "proposal.pdf").exists());

        // A plain TinaDocument: activating the tool on it must never start the viewer.
        fController.setCurrentDocument(new TinaDocument("Plain", new File(fFolder.getRoot(), "plain.apt")));
        fController.activateTool(fTool);
        assertFalse(fOpened.exists());
    }

    /**
     * Runs the tool and returns the message of the dialog it shows, closing it; with no display,
     * the project method whose dialog failed for that.
     */
    private String shownMessage() throws Exception {
        if (GraphicsEnvironment.isHeadless()) {
            try {
                fController.activateTool(fTool);
                // No exception means no dialog was tried; null then makes the caller's check fail.
                return null;
            } catch (HeadlessException ex) {
                // The first stack frame from the project's packages names the method whose dialog
                // threw.
                StackTraceElement lCaller = Arrays.stream(ex.getStackTrace())
                        .filter(e -> e.getClassName().startsWith("edu.belsavel")).findFirst().get();
                return lCaller.getClassName() + "." + lCaller.getMethodName();
            }
        }
        // A one-element array, so that the closer thread's lambda can set the result.
        String[] lMessage = new String[1];
        // Polls every 100 ms, for at most 100 rounds (about 10 seconds), for a showing JDialog,
        // then takes its JOptionPane's message and disposes of it so that activateTool can return.
        Thread lCloser = new Thread(() -> {
            for (int i = 0; i < 100 && lMessage[0] == null; i++) {
                for (Window lWindow : Window.getWindows()) {
                    if (lWindow instanceof JDialog && lWindow.isShowing()) {
                        // Takes the dialog's first content component to be the JOptionPane.
                        lMessage[0] = ((JOptionPane) ((JDialog) lWindow).getContentPane().getComponent(0)).getMessage().toString();
                        lWindow.dispose();
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    return;
                }
            }
        });
        // Started before activateTool because the dialog blocks that call; join waits until a
        // message is found or the rounds run out.
        lCloser.start();
        fController.activateTool(fTool);
        lCloser.join();
        return lMessage[0];
    }
}
