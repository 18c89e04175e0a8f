package edu.belsavel.apt;

import java.util.regex.Pattern;

/**
 * Constants of the submission tool.
 */
public final class Constants {

    /** An e-mail address: a local part, "@", and a domain of at least two dot-separated labels. */
    public static final Pattern EMAILREGEXPPATTERN =
            Pattern.compile("[A-Za-z0-9._%+'-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");

    private Constants() {
    }
}
