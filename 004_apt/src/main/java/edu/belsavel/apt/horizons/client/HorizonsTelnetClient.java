package edu.belsavel.apt.horizons.client;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a body's orbital elements through the Horizons telnet interface, at the host and port of
 * the settings apt.horizons.host and apt.horizons.telnet.port: heliocentric ecliptic osculating
 * elements for today.
 */
public class HorizonsTelnetClient {

    /** The osculating elements, by the names Horizons gives them. */
    public enum HorizonsOrbitalElements { EC, QR, IN, OM, W, Tp, N, MA, A }

    public enum HorizonsMinorBodyType { ASTEROID, COMET }

    private static final Pattern ELEMENT = Pattern.compile("\\b([A-Za-z]+)\\s*=\\s*(\\S+)");

    /**
     * Returns the elements of the major body iSpkId (iType null), or of the asteroid or comet (its
     * closest apparition) of that SPK-ID or designation; IOException when Horizons gives none.
     */
    public Map<HorizonsOrbitalElements, String> queryHorizons(String iSpkId, HorizonsMinorBodyType iType) throws IOException {
        String lCommand = iType == null ? iSpkId : "DES=" + iSpkId + (iType == HorizonsMinorBodyType.COMET ? ";CAP;" : ";");
        SimpleDateFormat lFormat = new SimpleDateFormat("yyyy-MMM-dd HH:mm", Locale.US);
        lFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        long lNow = System.currentTimeMillis();
        // Each prompt Horizons asks, by a part of its text, with the answer to it.
        String[][] lAnswers = {{"[E]phemeris", "e"}, {"[o,e,v,?]", "e"}, {"Coordinate center", "@sun"},
            {"Reference plane", "eclip"}, {"Starting TDB", lFormat.format(new Date(lNow))},
            {"Ending", lFormat.format(new Date(lNow + 86400000L))}, {"Output interval", "1d"},
            {"Accept default output", "y"}};
        int lTimeout = Integer.getInteger("apt.horizons.timeout", 30000);
        try (Socket lSocket = new Socket()) {
            lSocket.connect(new InetSocketAddress(System.getProperty("apt.horizons.host"),
                    Integer.getInteger("apt.horizons.telnet.port")), lTimeout);
            lSocket.setSoTimeout(lTimeout);
            Reader lIn = new InputStreamReader(lSocket.getInputStream(), StandardCharsets.US_ASCII);
            Writer lOut = new OutputStreamWriter(lSocket.getOutputStream(), StandardCharsets.US_ASCII);
            StringBuilder lText = new StringBuilder();
            boolean lSent = false;
            int c;
            while ((c = lIn.read()) != -1) {
                lText.append((char) c);
                String lLast = lText.substring(lText.lastIndexOf("\n") + 1);
                String lAnswer = null;
                if (lText.indexOf("$$EOE") >= 0) {
                    return parseElements(lText.substring(lText.indexOf("$$SOE"), lText.indexOf("$$EOE")));
                } else if (lLast.endsWith("Horizons> ")) {
                    if (lSent) {
                        throw new IOException("Horizons gives no elements for " + lCommand + ": " + lText.toString().replaceAll("\\s+", " ").trim());
                    }
                    lAnswer = lCommand;
                    lSent = true;
                } else if (lLast.endsWith(": ")) {
                    for (String[] lPrompt : lAnswers) {
                        if (lLast.contains(lPrompt[0])) {
                            lAnswer = lPrompt[1];
                        }
                    }
                }
                if (lAnswer != null) {
                    lOut.write(lAnswer + "\r\n");
                    lOut.flush();
                    lText.setLength(0);
                }
            }
            throw new IOException("Horizons closed the connection: " + lText);
        }
    }

    /**
     * Reads the elements of the first record of an elements table.
     */
    private static Map<HorizonsOrbitalElements, String> parseElements(String iTable) {
        Map<HorizonsOrbitalElements, String> lElements = new EnumMap<>(HorizonsOrbitalElements.class);
        Matcher lMatcher = ELEMENT.matcher(iTable);
        while (lMatcher.find()) {
            for (HorizonsOrbitalElements lElement : HorizonsOrbitalElements.values()) {
                if (lElement.name().equals(lMatcher.group(1))) {
                    lElements.putIfAbsent(lElement, lMatcher.group(2));
                }
            }
        }
        return lElements;
    }
}
