/*
 * Fetches a SHOUTcast server's /7.html status page and turns it into a TrackInfo. doInBackground
 * downloads the page from the stream's host and passes its text to parseStatusLine.
 * parseStatusLine strips the markup and maps the seven comma-separated fields into TrackInfo's
 * constructor order.
 */
package com.velsatix.aajseteripadmannewsongs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a SHOUTcast stream's status line from the server's /7.html:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 * (the song title may itself hold commas). Gives null when the page cannot be had or read.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {
    private static final int TIMEOUT_MS = 15000;

    public RemoteTrackInfoTask(final Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(final String... urls) {
        HttpURLConnection connection = null;
        try {
            final URL statusUrl = new URL(new URL(urls[0]), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast answers /7.html only to browsers; anything else gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            final StringBuilder page = new StringBuilder();
            final BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            try {
                String line;
                // Lines are joined without separators. A cancel stops reading early and leaves a
                // partial page for the parser.
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    page.append(line);
                }
            } finally {
                reader.close();
            }
            return parseStatusLine(page.toString());
        } catch (IOException e) {
            // A non-success HTTP status makes getInputStream throw, so that case also ends here
            // with null.
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** @return the info in a /7.html page, or null when it holds no status line. */
    static TrackInfo parseStatusLine(final String html) {
        // The split limit of 7 keeps every comma after the sixth inside the title.
        // '3,1,10,100,7,128,Song, Live' gives current 3, status 1, peak 10, max 100, unique 7,
        // bitrate 128 and title 'Song, Live'.
        final String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            // The fields are reordered to match the constructor's parameters, which differ from
            // the order of the status line.
            return new TrackInfo(fields[6].trim(),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[5].trim()));
        } catch (NumberFormatException e) {
            // A count that is not a number means the text was not a status line.
            return null;
        }
    }
}
