package jwstdates;

/**
 * Stand-in for the JWST date library (not yet written).
 */
public final class JwstDateUtil {

    public static JwstDateUtil parse(String iText, boolean iStrict) {
        throw new UnsupportedOperationException("not yet written");
    }

    public java.util.Date toDate() {
        throw new UnsupportedOperationException("not yet written");
    }
}
