package edu.belsavel.utilities;

/**
 * Small string helpers shared by the servers and tools.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * True when the string is null or has no characters.
     */
    public static boolean isNullOrEmpty(String iString) {
        return iString == null || iString.isEmpty();
    }
}
