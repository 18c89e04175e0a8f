/*
 * A modal dialog that shows the comments of the previous submission in an editable area and lets
 * the user change them. The caller fills the area with setSubmissionComments and reads it back
 * with getSubmissionComments after the dialog closes. Both buttons go through close, which stores
 * the choice in fOption and then disposes the dialog. While a modal dialog is visible, the call
 * that showed it blocks until dispose, so getOption and the text are ready to read once that call
 * returns.
 */
package edu.belsavel.apt;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Asks for the submission comments before a resubmission whose comments are the ones sent last
 * time. getOption is 0 after "Submit" and 1 after "Cancel" or closing the dialog.
 */
public class SubmissionCommentsDialog extends JDialog {

    private final JTextArea fComments = new JTextArea(8, 50);
    /**
     * Starts at 1 because closing the window disposes the dialog without going through close, so
     * that path counts as a cancel.
     */
    private int fOption = 1;

    public SubmissionCommentsDialog(Frame iOwner, String iTitle) {
        super(iOwner, iTitle, true);
        // Word wrapping keeps long comments inside the 50-column area instead of scrolling
        // sideways.
        fComments.setLineWrap(true);
        fComments.setWrapStyleWord(true);

        JButton lSubmit = new JButton("Submit");
        lSubmit.addActionListener(e -> close(0));
        JButton lCancel = new JButton("Cancel");
        lCancel.addActionListener(e -> close(1));
        JPanel lButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        lButtons.add(lSubmit);
        lButtons.add(lCancel);

        JPanel lPanel = new JPanel(new BorderLayout(5, 5));
        lPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        lPanel.add(new JLabel("<html>These are the comments of the previous submission.<br>"
                + "Please describe what this submission changes:</html>"), BorderLayout.NORTH);
        lPanel.add(new JScrollPane(fComments), BorderLayout.CENTER);
        lPanel.add(lButtons, BorderLayout.SOUTH);
        setContentPane(lPanel);
        getRootPane().setDefaultButton(lSubmit);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(iOwner);
    }

    private void close(int iOption) {
        fOption = iOption;
        dispose();
    }

    public void setSubmissionComments(String iComments) {
        fComments.setText(iComments);
    }

    public String getSubmissionComments() {
        return fComments.getText();
    }

    /** 0 when the user chose to submit, 1 when the user cancelled. */
    public int getOption() {
        return fOption;
    }
}
