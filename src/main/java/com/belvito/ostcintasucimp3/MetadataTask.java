/*
 * Fetches the /7.html page under a stream's base url, strips its HTML tags and parses the seven
 * comma-separated fields into a TrackInfo2. doInBackground records the url and an error code in
 * fields. onPostExecute then reads those fields to report through the ResultCallback.
 */
package com.belvito.ostcintasucimp3;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (7.html) of a Shoutcast stream off the main thread.
 */
public class MetadataTask extends TrackInfoTask<String, TrackInfo2> {

    /**
     * onError receives the url that was asked for and -1, -2 or -3, as set in doInBackground.
     */
    public interface ResultCallback {
        void onResult(TrackInfo2 info);
        void onError(String url, int code);
    }

    private static final int TIMEOUT_MILLISECS = 15000;
    // Shoutcast v1 servers send the stream itself, not the page, to a client that is no browser
    private static final String USER_AGENT = "Mozilla/5.0 (compatible)";

    private final ResultCallback callback;
    private String url;
    private int errorCode;

    public MetadataTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo2 doInBackground(String... params) {
        url = params[0];
        String page;
        HttpURLConnection connection = null;
        try {
            String base = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
            connection = (HttpURLConnection)new URL(base + "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // A status of 400 or more gives -3 without reading the body.
            if (connection.getResponseCode() >= 400) {
                errorCode = -3;
                return null;
            }
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                StringBuilder text = new StringBuilder();
                String line;
                // readLine drops line ends, so the lines are joined with nothing between them.
                while ((line = reader.readLine()) != null) {
                    text.append(line);
                }
                page = text.toString();
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            // Any I/O failure, timeouts included, gives -2.
            errorCode = -2;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // The text between the tags is
        // current,status,peak,max,unique,bitrate,song title (the title may hold commas)
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields, or a non-number in the first six, gives -1. With the limit of
        // 7, the text "5,1,9,100,4,128,Song, Live" splits so that values[6] is "Song, Live".
        if (values.length < 7) {
            errorCode = -1;
            return null;
        }
        TrackInfo2 info = new TrackInfo2();
        try {
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.status = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            errorCode = -1;
            return null;
        }
        info.songTitle = values[6].trim();
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo2 info) {
        // On failure, onError runs before onResult, so the callback sees the error before the
        // empty item.
        if (info != null) {
            callback.onResult(info);
        } else {
            callback.onError(url, errorCode);
            // A failed lookup still ends in a result: the item without a status
            callback.onResult(TrackInfo2.empty());
        }
    }
}
