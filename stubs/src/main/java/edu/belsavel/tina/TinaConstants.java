package edu.belsavel.tina;

import java.awt.Font;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Stand-in for the look constants of the desktop proposal editor (not available here). The icon is
 * a blank placeholder.
 */
public final class TinaConstants {

    public static final Font HEADINGFONT = new Font(Font.SANS_SERIF, Font.BOLD, 16);

    public static final Icon ERRORICON = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));

    private TinaConstants() {
    }
}
