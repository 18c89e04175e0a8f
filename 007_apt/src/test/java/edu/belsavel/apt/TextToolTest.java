package edu.belsavel.apt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.belsavel.hst.apt.controller.HstAptController;
import edu.belsavel.tina.example.ExampleProposal;
import edu.belsavel.tina.model.TinaDocumentElement;
import edu.belsavel.tina.view.ToolAboutBox;

import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.io.File;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

import org.junit.Test;

/**
 * Text preview in the editor stand-in, on the example host's sample proposal.
 */
public class TextToolTest {

    private final HstAptController fController = new HstAptController();
    private final TextTool fTool = new TextTool();
    private final ExampleProposal fProposal = new ExampleProposal(new File("proposal.apt"));
    private JScrollPane fView;

    /** The text shown, or null while the about box is shown. */
    private String shown() {
        return fView.getViewport().getView() instanceof JEditorPane ? ((JEditorPane) fView.getViewport().getView()).getText() : null;
    }

    private void open() {
        fController.addTool(fTool);
        fView = (JScrollPane) fTool.getNewView(1);
        fController.activateTool(fTool);
    }

    @Test
    public void showsOneBlockPerElement() {
        open();
        assertTrue(fView.getViewport().getView() instanceof ToolAboutBox);

        fController.setCurrentDocument(fProposal);
        assertEquals("Sample Proposal\n\n  Title: \t\t\tDust in the winds of young stars"
                + "\n  Abstract: \t\t\tWe ask for images of three young stars\n\t\t\t\tto measure the dust in their winds.\n\n"
                + "Principal Investigator\n\n  Name: \t\t\tAda Example\n  Email: \t\t\tada@localhost\n\n"
                + "Targets\n\n\n"
                + "Target HD 100546\n\n  Name: \t\t\tHD 100546\n  RA: \t\t\t\t11 33 25.44\n  Dec: \t\t\t\t-70 11 41.2\n\n", shown());

        fController.setCurrentDocument(null);
        assertTrue(fView.getViewport().getView() instanceof ToolAboutBox);
    }

    @Test
    public void followsFieldsAndElements() {
        open();
        fController.setCurrentDocument(fProposal);
        fProposal.getTitle().setValue("Winds");
        assertTrue(shown(), shown().startsWith("Sample Proposal\n\n  Title: \t\t\tWinds\n"));

        TinaDocumentElement lTarget = fProposal.addTarget("TW Hya", "11 01 51.9", "-34 42 17");
        assertTrue(shown(), shown().endsWith("Target TW Hya\n\n  Name: \t\t\tTW Hya\n  RA: \t\t\t\t11 01 51.9\n  Dec: \t\t\t\t-34 42 17\n\n"));
        lTarget.getProperties()[0].setValue("TW Hydrae");
        assertTrue(shown(), shown().contains("Target TW Hya\n\n  Name: \t\t\tTW Hydrae\n"));

        TinaDocumentElement lRemoved = fProposal.getAllChildren(false).get(2);
        fProposal.getAllChildren(false).get(1).remove(lRemoved);
        assertFalse(shown(), shown().contains("Target HD 100546"));
        lRemoved.getProperties()[0].setValue("gone");
        assertFalse(shown(), shown().contains("gone"));
    }

    @Test
    public void catchesUpOnActivation() {
        open();
        fTool.deactivate();
        fController.setCurrentDocument(fProposal);
        assertEquals(null, shown());
        fController.activateTool(fTool);
        assertTrue(shown(), shown().contains("Title: \t\t\tDust in the winds"));

        fTool.deactivate();
        fProposal.getTitle().setValue("Winds");
        assertTrue(shown(), shown().contains("Title: \t\t\tDust in the winds"));
        fController.activateTool(fTool);
        assertTrue(shown(), shown().contains("Title: \t\t\tWinds\n"));
    }

    @Test
    public void printPagesTheText() throws Exception {
        open();
        PageFormat lFormat = new PageFormat();
        Paper lPaper = new Paper();
        lPaper.setImageableArea(0, 0, 400, 100);
        lFormat.setPaper(lPaper);
        BufferedImage lPage = new BufferedImage(400, 100, BufferedImage.TYPE_INT_RGB);
        assertEquals(Printable.NO_SUCH_PAGE, fTool.print(lPage.createGraphics(), lFormat, 0));

        fController.setCurrentDocument(fProposal);
        fView.setSize(400, 100);
        fView.doLayout();
        fView.getViewport().doLayout();
        int lHeight = fView.getViewport().getView().getHeight();
        assertTrue(lHeight > 200);
        int lPages = (lHeight + 99) / 100;
        assertEquals(Printable.PAGE_EXISTS, fTool.print(lPage.createGraphics(), lFormat, lPages - 1));
        assertEquals(Printable.NO_SUCH_PAGE, fTool.print(lPage.createGraphics(), lFormat, lPages));
    }
}
