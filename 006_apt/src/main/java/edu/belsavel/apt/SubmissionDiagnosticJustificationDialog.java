/*
 * Gathers the problems of a proposal into one read-only text area and puts an editable
 * justification area below it. The problem list has one "Error:" line per diagnostic, then one
 * "Not up to date:" line per tool issue, then one line if restricted features are used. A document
 * listener calls updateSubmit after every edit, so while fRequired is true the Submit button
 * follows the text. Callers can prefill the justification with setJustificationText, show the
 * modal dialog, and then read getOption and getJustificationText.
 */
package edu.belsavel.apt;

import edu.belsavel.tina.model.ProposalPhase;
import edu.belsavel.utilities.diagnostics.Diagnostic;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.Collection;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Lists what is wrong with a proposal about to be submitted (errors, tools not up to date, use of
 * restricted features) and asks the user to justify submitting it anyway. getOption is 0 after
 * "Submit" and 1 after "Cancel" or closing the dialog. When the justification is required,
 * "Submit" is enabled only while the text is not blank.
 */
public class SubmissionDiagnosticJustificationDialog extends JDialog {

    private final JTextArea fJustification = new JTextArea(6, 60);
    private final JButton fSubmit = new JButton("Submit");
    private final boolean fRequired;
    private int fOption = 1;

    public SubmissionDiagnosticJustificationDialog(ProposalPhase iPhase, Collection<Diagnostic> iErrors,
            Set<?> iToolIssues, boolean iRequired, boolean iRestrictedUsed, String iCycle) {
        // The dialog has no owner frame, so setLocationRelativeTo(null) below centres it on the
        // screen.
        super((Frame) null, "Submission Justification", true);
        fRequired = iRequired;

        StringBuilder lProblems = new StringBuilder();
        for (Diagnostic lError : iErrors) {
            lProblems.append("Error: ").append(lError.getText()).append("\n");
        }
        // Each issue is printed through its toString, because the set's element type is left open.
        for (Object lIssue : iToolIssues) {
            lProblems.append("Not up to date: ").append(lIssue).append("\n");
        }
        if (iRestrictedUsed) {
            lProblems.append("The proposal uses restricted features.\n");
        }
        // The list is built once, here, and does not change while the dialog is open. With no
        // errors, no issues and no restricted use, the area is blank.
        JTextArea lList = new JTextArea(lProblems.toString(), 6, 60);
        lList.setEditable(false);

        fJustification.setLineWrap(true);
        fJustification.setWrapStyleWord(true);
        fJustification.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { updateSubmit(); }
            public void removeUpdate(DocumentEvent e) { updateSubmit(); }
            public void changedUpdate(DocumentEvent e) { updateSubmit(); }
        });
        fSubmit.addActionListener(e -> close(0));
        JButton lCancel = new JButton("Cancel");
        lCancel.addActionListener(e -> close(1));
        JPanel lButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        lButtons.add(fSubmit);
        lButtons.add(lCancel);

        JPanel lCenter = new JPanel(new BorderLayout(5, 5));
        lCenter.add(new JScrollPane(lList), BorderLayout.NORTH);
        lCenter.add(new JLabel("Justification for submitting the proposal as it is:"), BorderLayout.CENTER);
        lCenter.add(new JScrollPane(fJustification), BorderLayout.SOUTH);

        JPanel lPanel = new JPanel(new BorderLayout(5, 5));
        lPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        lPanel.add(new JLabel("This " + iPhase + " proposal for cycle " + iCycle + " has problems:"), BorderLayout.NORTH);
        lPanel.add(lCenter, BorderLayout.CENTER);
        lPanel.add(lButtons, BorderLayout.SOUTH);
        setContentPane(lPanel);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // Without this first call, Submit would start enabled even when a justification is
        // required and the area is still empty.
        updateSubmit();
        pack();
        setLocationRelativeTo(null);
    }

    private void updateSubmit() {
        // Trimming means whitespace alone does not count. With fRequired true, "  " leaves Submit
        // disabled and "x" enables it. With fRequired false the button is always enabled.
        fSubmit.setEnabled(!fRequired || !fJustification.getText().trim().isEmpty());
    }

    private void close(int iOption) {
        fOption = iOption;
        dispose();
    }

    /**
     * setText fires the document listener, so a non-blank prefilled justification enables Submit
     * at once.
     */
    public void setJustificationText(String iText) {
        fJustification.setText(iText);
    }

    public String getJustificationText() {
        return fJustification.getText();
    }

    /** 0 when the user chose to submit, 1 when the user cancelled. */
    public int getOption() {
        return fOption;
    }
}
