/*
 * Tests a text preview tool plugged into HstAptController, using a small proposal whose fields and
 * child elements are built before each test. The preview shows the about box until there is a
 * current document, and shows it again when the document is cleared. While the tool is active, the
 * preview follows edits to fields and additions of elements. While it is inactive, the preview
 * catches up only on reactivation. Printing cuts the preview into pages the height of the paper's
 * imageable area.
 */
package edu.belsavel.apt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.belsavel.hst.apt.controller.HstAptController;
import edu.belsavel.tina.model.TinaDocument;
import edu.belsavel.tina.model.TinaDocumentElement;
import edu.belsavel.tina.model.TinaField;
import edu.belsavel.tina.view.ToolAboutBox;

import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.io.File;
import java.util.Arrays;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

import org.junit.Test;

/**
 * Text preview in the editor stand-in, on a small proposal: the document, its targets and a target.
 */
public class TextToolTest {

    private final HstAptController fController = new HstAptController();
    private final TextTool fTool = new TextTool();
    private final TinaDocument fProposal = new TinaDocument("Proposal", new File("proposal.apt"));
    private final TinaDocumentElement fTargets = new TinaDocumentElement("Targets");
    private final TinaDocumentElement fTarget = new TinaDocumentElement("Target HD 100546");
    /**
     * Field initializers run in textual order, so fProposal already exists here; Title is added
     * before Abstract, which is why Title comes first in the expected text.
     */
    private final TinaField fTitle = fProposal.addField("Title", "Dust in the winds of young stars");
    private JScrollPane fView;

    /**
     * JUnit 4 makes a new instance for each test, so every test starts from this same fresh
     * proposal.
     */
    public TextToolTest() {
        fProposal.addField("Abstract", "We ask for images\nof three young stars.");
        fTarget.addField("Name", "HD 100546");
        fTarget.addField("RA", "11 33 25.44");
        fTargets.add(fTarget);
        fProposal.add(fTargets);
    }

    /** The text shown, or null while the about box is shown. */
    private String shown() {
        // Any view other than a JEditorPane, such as the about box, gives null.
        return fView.getViewport().getView() instanceof JEditorPane ? ((JEditorPane) fView.getViewport().getView()).getText() : null;
    }

    /**
     * The tool is added first so that it gets the context and document listening before its view
     * is made and it is activated.
     */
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
        // The expected text shows each element's name, a blank line, then its fields indented by
        // two spaces. The short label RA gets four tabs where the longer labels get three. A
        // value's second line is indented by four tabs. An element with no fields, such as
        // Targets, still ends with its blank lines.
        assertEquals("Proposal\n\n  Title: \t\t\tDust in the winds of young stars"
                + "\n  Abstract: \t\t\tWe ask for images\n\t\t\t\tof three young stars.\n\n"
                + "Targets\n\n\n"
                + "Target HD 100546\n\n  Name: \t\t\tHD 100546\n  RA: \t\t\t\t11 33 25.44\n\n", shown());

        fController.setCurrentDocument(null);
        assertTrue(fView.getViewport().getView() instanceof ToolAboutBox);
    }

    @Test
    public void followsFieldsAndElements() {
        open();
        fController.setCurrentDocument(fProposal);
        // The field is edited without setting the document again, so the preview must be listening
        // to the field itself.
        fTitle.setValue("Winds");
        assertTrue(shown(), shown().startsWith("Proposal\n\n  Title: \t\t\tWinds\n"));

        TinaDocumentElement lTarget = new TinaDocumentElement("Target TW Hya");
        TinaField lName = lTarget.addField("Name", "TW Hya");
        // The element is added to a child that is already shown; the later check on its Name field
        // shows that new fields are watched too.
        fTargets.add(lTarget);
        assertTrue(shown(), shown().endsWith("Target HD 100546\n\n  Name: \t\t\tHD 100546\n  RA: \t\t\t\t11 33 25.44\n\n"
                + "Target TW Hya\n\n  Name: \t\t\tTW Hya\n\n"));
        lName.setValue("TW Hydrae");
        assertTrue(shown(), shown().endsWith("Target TW Hya\n\n  Name: \t\t\tTW Hydrae\n\n"));
    }

    @Test
    public void catchesUpOnActivation() {
        open();
        // The document is set while the tool is inactive, so the about box stays and shown() is
        // null.
        fTool.deactivate();
        fController.setCurrentDocument(fProposal);
        assertEquals(null, shown());
        fController.activateTool(fTool);
        assertTrue(shown(), shown().contains("Title: \t\t\tDust in the winds"));

        fTool.deactivate();
        // Edits made while inactive leave the old text until activation.
        fTitle.setValue("Winds");
        assertTrue(shown(), shown().contains("Title: \t\t\tDust in the winds"));
        fController.activateTool(fTool);
        assertTrue(shown(), shown().contains("Title: \t\t\tWinds\n"));
    }

    @Test
    public void printPagesTheText() throws Exception {
        open();
        PageFormat lFormat = new PageFormat();
        Paper lPaper = new Paper();
        // The imageable area starts at the origin and is 50 pixels tall, so one page is 50 pixels
        // of the preview.
        lPaper.setImageableArea(0, 0, 400, 50);
        lFormat.setPaper(lPaper);
        BufferedImage lPage = new BufferedImage(400, 50, BufferedImage.TYPE_INT_RGB);
        // With no document, there is not even a first page.
        assertEquals(Printable.NO_SUCH_PAGE, fTool.print(lPage.createGraphics(), lFormat, 0));

        fController.setCurrentDocument(fProposal);
        // Sizing and laying out the scroll pane gives the editor pane a real height to paginate.
        fView.setSize(400, 50);
        fView.doLayout();
        fView.getViewport().doLayout();
        int lHeight = fView.getViewport().getView().getHeight();
        // More than 100 pixels guarantees at least three pages, so a page 1 exists to compare with
        // page 0.
        assertTrue(lHeight > 100);
        // Rounds up: a height of 130 gives (130 + 49) / 50 = 3 pages, numbered 0 to 2.
        int lPages = (lHeight + 49) / 50;
        BufferedImage lSecond = new BufferedImage(400, 50, BufferedImage.TYPE_INT_RGB);
        assertEquals(Printable.PAGE_EXISTS, fTool.print(lPage.createGraphics(), lFormat, 0));
        assertEquals(Printable.PAGE_EXISTS, fTool.print(lSecond.createGraphics(), lFormat, 1));
        // The two pages differ in pixels, so page 1 shows a later part of the text rather than
        // repeating page 0.
        assertFalse(Arrays.equals(lPage.getRGB(0, 0, 400, 50, null, 0, 400), lSecond.getRGB(0, 0, 400, 50, null, 0, 400)));
        assertEquals(Printable.PAGE_EXISTS, fTool.print(lPage.createGraphics(), lFormat, lPages - 1));
        assertEquals(Printable.NO_SUCH_PAGE, fTool.print(lPage.createGraphics(), lFormat, lPages));
    }
}
