package jwstdates;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Date;

/**
 * Stand-in for the JWST date library: parses the ISO 8601 date-time text of the PPS database
 * (e.g. "2024-05-01T10:00:00.000", as CONVERT style 126 writes it) as a UTC time.
 */
public final class JwstDateUtil {

    private final Instant fInstant;

    private JwstDateUtil(Instant iInstant) {
        fInstant = iInstant;
    }

    /**
     * Parses iText; unless iStrict, surrounding blanks are dropped and a blank may stand for the
     * "T". Text it cannot read throws DateTimeParseException.
     */
    public static JwstDateUtil parse(String iText, boolean iStrict) {
        String lText = iStrict ? iText : iText.trim().replace(' ', 'T');
        return new JwstDateUtil(LocalDateTime.parse(lText).toInstant(ZoneOffset.UTC));
    }

    public Date toDate() {
        return Date.from(fInstant);
    }
}
