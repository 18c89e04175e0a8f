/*
 * Static pass-throughs to JOptionPane's message, confirm and option dialogs, each forwarding its
 * arguments unchanged and returning JOptionPane's result; the private constructor keeps the class
 * from being instantiated.
 */
package edu.belsavel.utilities.view;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * The option dialogs of the tools, in the JOptionPane forms.
 */
public final class TinaOptionPane {

    private TinaOptionPane() {
    }

    public static void showMessageDialog(Component iParent, Object iMessage) {
        JOptionPane.showMessageDialog(iParent, iMessage);
    }

    public static void showMessageDialog(Component iParent, Object iMessage, String iTitle, int iMessageType) {
        JOptionPane.showMessageDialog(iParent, iMessage, iTitle, iMessageType);
    }

    /**
     * Returns the chosen option, such as JOptionPane.YES_OPTION, or JOptionPane.CLOSED_OPTION when
     * the dialog is closed without a choice.
     */
    public static int showConfirmDialog(Component iParent, Object iMessage, String iTitle, int iOptionType) {
        return JOptionPane.showConfirmDialog(iParent, iMessage, iTitle, iOptionType);
    }

    public static int showConfirmDialog(Component iParent, Object iMessage, String iTitle, int iOptionType, int iMessageType) {
        return JOptionPane.showConfirmDialog(iParent, iMessage, iTitle, iOptionType, iMessageType);
    }

    /**
     * Returns the index of the chosen entry in iOptions, or CLOSED_OPTION when the user closes the
     * dialog.
     */
    public static int showOptionDialog(Component iParent, Object iMessage, String iTitle, int iOptionType,
            int iMessageType, Icon iIcon, Object[] iOptions, Object iInitialValue) {
        return JOptionPane.showOptionDialog(iParent, iMessage, iTitle, iOptionType, iMessageType, iIcon, iOptions, iInitialValue);
    }
}
