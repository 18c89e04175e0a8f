package edu.belsavel.apt.horizons.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Looks bodies up by name through the Horizons HTTP interface, at the host and port of the
 * settings apt.horizons.host and apt.horizons.port.
 */
public class HorizonsCgiClient {

    /**
     * Returns the lines of the Horizons answer to a look-up of iQuery; the candidate bodies are
     * the lines below the line of dashes, up to the next blank line.
     */
    public static ArrayList<String> queryHorizonsCgi(String iQuery) throws HorizonsConnectionException, IOException {
        String lHost = System.getProperty("apt.horizons.host") + ":" + System.getProperty("apt.horizons.port");
        URL lUrl = new URL("http://" + lHost + "/horizons_batch.cgi?batch=1&COMMAND="
                + URLEncoder.encode("'" + iQuery + "'", StandardCharsets.UTF_8));
        HttpURLConnection lConnection = (HttpURLConnection) lUrl.openConnection();
        int lTimeout = Integer.getInteger("apt.horizons.timeout", 30000);
        lConnection.setConnectTimeout(lTimeout);
        lConnection.setReadTimeout(lTimeout);
        ArrayList<String> lLines = new ArrayList<>();
        try (BufferedReader lReader = new BufferedReader(new InputStreamReader(lConnection.getInputStream(), StandardCharsets.UTF_8))) {
            String lLine;
            while ((lLine = lReader.readLine()) != null) {
                lLines.add(lLine);
            }
        } catch (ConnectException | UnknownHostException | SocketTimeoutException e) {
            throw new HorizonsConnectionException("Horizons could not be reached at " + lHost + ": " + e.getMessage());
        }
        return lLines;
    }

    /**
     * Turns the table of candidates (ID#, Name, Designation, IAU/aliases/other) into one
     * HorizonsSpkId a row; the columns are the runs of the line of dashes under the heading.
     */
    public static ArrayList<HorizonsSpkId> parseCgiResponse(ArrayList<String> iResponse) {
        ArrayList<HorizonsSpkId> lIds = new ArrayList<>();
        int i = 0;
        while (i < iResponse.size() && !iResponse.get(i).trim().matches("-+( +-+){3}")) {
            i++;
        }
        if (i == iResponse.size()) {
            return lIds;
        }
        String lDashes = iResponse.get(i);
        int[] lStarts = new int[4];
        for (int c = 0, lPos = -1; c < 4; c++) {
            lPos = lDashes.indexOf('-', lPos + 1);
            lStarts[c] = lPos;
            lPos = lDashes.indexOf(' ', lPos);
        }
        for (i++; i < iResponse.size() && !iResponse.get(i).trim().isEmpty(); i++) {
            String lRow = iResponse.get(i);
            String[] lCells = new String[4];
            for (int c = 0; c < 4; c++) {
                int lEnd = c < 3 ? Math.min(lStarts[c + 1], lRow.length()) : lRow.length();
                lCells[c] = lStarts[c] < lEnd ? lRow.substring(lStarts[c], lEnd).trim() : "";
            }
            lIds.add(new HorizonsSpkId(lCells[1], lCells[0], lCells[2], lCells[3]));
        }
        return lIds;
    }

    /**
     * Horizons could not be reached.
     */
    public static class HorizonsConnectionException extends Exception {
        private static final long serialVersionUID = 1L;

        public HorizonsConnectionException(String iMessage) {
            super(iMessage);
        }
    }
}
