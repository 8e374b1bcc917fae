/*
 * Given a stream URL, doInBackground asks the same server for /7.html. fetch reads the body and
 * parse turns it into a TrackInfo with the song title and the listener figures. Any IOException or
 * RuntimeException on the way, an unparseable number included, yields TrackInfo.empty(), which the
 * base class hands to the callback.
 */
package com.renverix.arijit.singh;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a Shoutcast (v1) server's 7.html for a live stream: the comma list
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class ShoutcastTrackInfoTask extends TrackInfoTask<String> {
    private static final int TIMEOUT_MS = 5000;
    private static final int MAX_BODY_CHARS = 8192;

    public ShoutcastTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        try {
            URL stream = new URL(uris[0]);
            // Only the stream's protocol, host and port are kept. A URL without a port carries -1,
            // which keeps the protocol's default port.
            return parse(fetch(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html")));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return TrackInfo.empty();
        }
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast servers answer 7.html only to browser-like clients.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            StringBuilder body = new StringBuilder();
            // ISO-8859-1 maps every byte to a character, so any body decodes without error.
            try (Reader reader = new InputStreamReader(connection.getInputStream(), "ISO-8859-1")) {
                char[] buffer = new char[1024];
                int count;
                // The limit is checked before each read, so reading stops at or just past 8192
                // characters, at most 1023 over.
                while (body.length() < MAX_BODY_CHARS && (count = reader.read(buffer)) != -1) {
                    body.append(buffer, 0, count);
                }
            }
            return body.toString();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The song title is everything after the sixth comma, as it may hold commas itself.
     */
    private static TrackInfo parse(String html) {
        // <body>12,1,40,100,30,128,Artist - Song, Live</body> gives the numbers 12 to 128 and the
        // title Artist - Song, Live.
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return TrackInfo.empty();
        }
        TrackInfo info = new TrackInfo(fields[6]);
        // A non-numeric field throws NumberFormatException, which doInBackground turns into
        // empty().
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.status = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        return info;
    }
}
