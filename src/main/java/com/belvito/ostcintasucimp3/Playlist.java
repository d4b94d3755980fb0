/*
 * Holds an ordered list of AudioItem tracks, a current index and playlist metadata strings. Its
 * items can be filled only by its two nested classes. PlaylistExpander gathers tracks from
 * resource arrays or RSS feeds and copies them, with its metadata, into a new Playlist in build.
 * PlaylistLoader writes a Playlist to a JSON file in the app's private files and reads one back.
 * The navigation methods move currentIndex with wrap-around, and three comparisons test sameness
 * by id, by id and items, or by uri order.
 */
package com.belvito.ostcintasucimp3;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * An ordered list of tracks with a current index, made by PlaylistExpander or PlaylistLoader.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum AdvanceReason { MANUAL }

    public enum PlaylistSource { AUTOMATIC }

    // The owner activity's class name
    public String id;
    public String title;
    // Asset folder, e.g. "Audio446411/playlist_871500_495624_446411"
    public String folder;
    public String author;
    public String description;
    public String artwork;
    public String category;
    public String info;
    // Further metadata that some playlist managers carry over when they expand a playlist
    public String baseUrl, baseFolder, mimeType, language, visibility, tags, defaultTrack, maxTracks;
    public String sourceId, tuneTypes, directory, filePath, extra;
    public String sourceName, adjacentSourceName, completionBehavior, id3TitleFormat;
    public String album, year, cursor, sortOrder, dateCreated;
    public String[] fileList, titleList, descriptionList, typeList;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Saved and restored by PlaylistLoader, but not set by PlaylistExpander.build.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;

    /**
     * Private, so outside code cannot add or remove tracks; only build and load fill it.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Starts at -1. setCurrentIndex stores any value unchecked, and getItem turns an index out of
     * range into null.
     */
    private int currentIndex = -1;

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        // Valid means 0 to size()-1, so -1 and every index of an empty list are invalid.
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Returns null rather than throwing for an index out of range.
        return isValidIndex(index) ? items.get(index) : null;
    }

    // -1 when there is no current track
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        // null when the current index is -1 or beyond the end of the list.
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins, compared with AudioItem.isSameAs; the result is -1 when none
            // matches.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first item whose
            // uri is null.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    // Random order; the current index follows the current item.
    public void shuffle() {
        AudioItem current = getCurrentItem();
        // The current item was kept before the reorder so that its index can be looked up again in
        // the new order.
        Collections.shuffle(items);
        if (current != null) {
            // With no current item, currentIndex is left as it was.
            currentIndex = items.indexOf(current);
        }
    }

    public void previous() {
        if (!items.isEmpty()) {
            // Steps back with wrap-around: with three items, index 2 goes to 1, and 0 or -1 go to
            // 2. An empty list leaves the index alone.
            currentIndex = currentIndex <= 0 ? items.size() - 1 : currentIndex - 1;
        }
    }

    public void advance(AdvanceReason reason) {
        if (!items.isEmpty()) {
            // With three items, -1 goes to 0, 1 goes to 2, and 2 wraps to 0.
            currentIndex = (currentIndex + 1) % items.size();
        }
    }

    // The same logical list, in any instance
    public boolean isSameAs(Playlist other) {
        // A null id never matches, so by this test a playlist without an id is not even the same
        // as itself.
        return other != null && id != null && id.equals(other.id);
    }

    // The same instance, or the same id and the same items in the same order
    public boolean matches(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) o;
        // Unlike isSameAs, two null ids count as equal here. Sizes are compared first, so the loop
        // below cannot run off the end of other.items.
        if (!TextUtils.equals(id, other.id) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Items are compared in pairs by position, so the same tracks in another order do not
            // match.
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    // The same instance, or the same tracks (by uri) in the same order
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        // Ids are ignored: two playlists with different ids but the same uris in the same order
        // pass.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!TextUtils.equals(getUri(i), other.getUri(i))) {
                return false;
            }
        }
        return true;
    }

    // Is this a type of playlist that can change? True when a track is a feed.
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // Only indices present in both arrays are checked: with three types and two files, the
        // third type is ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // One FEED entry is enough; the loop stops at the first one.
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    public static void prepare() {
        // Nothing to prepare
    }

    /**
     * Builds a playlist from the track arrays. Activities use it on the UI thread; the playlist
     * managers expand feeds with it on their worker thread.
     */
    public static class PlaylistExpander {
        // Asset folder; becomes Playlist.folder
        public String path;
        public String playlistId;
        public String title;
        public String author;
        public String description;
        public String artwork;
        public String category;
        public String info;
        public String baseUrl, baseFolder, mimeType, language, visibility, tags, defaultTrack, maxTracks;
        public String sourceId, tuneTypes, directory, filePath, extra;
        public String sourceName, adjacentSourceName, completionBehavior, id3TitleFormat;
        public String album, year, cursor, sortOrder, dateCreated;
        public String[] fileList, titleList, descriptionList, typeList;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Tracks gathered so far; build copies them into the new Playlist's own list.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * cancel writes these flags and the building loops read them, possibly from another
         * thread, hence volatile.
         */
        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean finished;
        /**
         * Set and read only inside addTracks and build.
         */
        private boolean failed;

        public PlaylistExpander(Context context) {
        }

        // The title of a playlist built by an activity is its folder, so it is kept here too.
        public PlaylistExpander(String id, String title) {
            this.playlistId = id;
            this.title = title;
            this.path = title;
        }

        // A fixed list: one track per index of the four arrays, nothing fetched.
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            // Reads index i of all four arrays, so titles, descriptions and types must be at least
            // as long as files.
            for (int i = 0; i < files.length; i++) {
                addTrack(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(types[i]));
            }
            return this;
        }

        // Potentially a lengthy process: each feed entry is fetched and becomes its tracks.
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Marks the expander as running for isRunning and isPending until build sets finished.
            started = true;
            // The loop ends at a cancel or at the first failed feed, and the entries after that
            // are not read. With a file, a failing feed and another file, only the first file is
            // added, and build then returns null.
            for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
                if (type == AudioItem.TrackType.FEED) {
                    try {
                        // A feed entry contributes the tracks from its items, not a track of its
                        // own.
                        addFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        failed = true;
                    }
                } else {
                    addTrack(files[i], titles[i], descriptions[i], type);
                }
            }
            return this;
        }

        // Null when a feed could not be expanded
        public Playlist build() {
            // finished is set even when the result is null, so isRunning and isPending both turn
            // false.
            finished = true;
            // Only a failed feed gives null; a cancelled expander still builds a playlist from the
            // tracks gathered before the cancel.
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            // Falls back to path, which the two-argument constructor also set from the title.
            playlist.title = title != null ? title : path;
            playlist.folder = path;
            playlist.author = author;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.info = info;
            playlist.baseUrl = baseUrl;
            playlist.baseFolder = baseFolder;
            playlist.mimeType = mimeType;
            playlist.language = language;
            playlist.visibility = visibility;
            playlist.tags = tags;
            playlist.defaultTrack = defaultTrack;
            playlist.maxTracks = maxTracks;
            playlist.sourceId = sourceId;
            playlist.tuneTypes = tuneTypes;
            playlist.directory = directory;
            playlist.filePath = filePath;
            playlist.extra = extra;
            playlist.sourceName = sourceName;
            playlist.adjacentSourceName = adjacentSourceName;
            playlist.completionBehavior = completionBehavior;
            playlist.id3TitleFormat = id3TitleFormat;
            playlist.album = album;
            playlist.year = year;
            playlist.cursor = cursor;
            playlist.sortOrder = sortOrder;
            playlist.dateCreated = dateCreated;
            playlist.fileList = fileList;
            playlist.titleList = titleList;
            playlist.descriptionList = descriptionList;
            playlist.typeList = typeList;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The list is copied, so later additions to the expander do not reach this playlist,
            // but the AudioItem objects themselves are shared. currentIndex stays -1.
            playlist.items.addAll(items);
            return playlist;
        }

        public void cancel() {
            // Only raises the flag. The loops in addTracks and addFeed see it at their next check,
            // between entries or between parser events.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            // Running from the start of addTracks until build.
            return started && !finished;
        }

        public boolean isPending() {
            // Pending until addTracks or build is called.
            return !started && !finished;
        }

        private void addTrack(String uri, String title, String description, AudioItem.TrackType type) {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.type = type;
            items.add(item);
        }

        // Reads an RSS 2.0 feed: the channel fills this expander's metadata, and each item with
        // an enclosure becomes a remote file track.
        private void addFeed(String url) throws IOException, XmlPullParserException {
            // Timeouts of 15 s to connect and 30 s per read keep a stalled server from blocking
            // the thread without end.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("GET");
            InputStream in = null;
            try {
                in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser work the encoding out from the document itself.
                parser.setInput(in, null);
                AudioItem item = null;
                // rss > channel > title, item > title
                int event = parser.getEventType();
                // The walk stops at the end of the document or as soon as cancel has been called.
                while (event != XmlPullParser.END_DOCUMENT && !cancelled) {
                    if (event == XmlPullParser.START_TAG) {
                        String name = parser.getName();
                        int depth = parser.getDepth();
                        // Depths follow the RSS nesting: rss is 1, channel is 2, the channel's
                        // children are 3 and an item's children are 4.
                        if (depth == 3 && "item".equals(name)) {
                            item = new AudioItem();
                            item.type = AudioItem.TrackType.FILE;
                        } else if (depth == 4 && item != null) {
                            if ("title".equals(name)) {
                                // nextText reads the element's text and leaves the parser on its
                                // end tag, which the parser.next call at the bottom of the loop
                                // then passes.
                                item.title = parser.nextText().trim();
                            } else if ("description".equals(name)) {
                                item.description = parser.nextText().trim();
                            } else if ("enclosure".equals(name)) {
                                // The audio address comes from the enclosure's url attribute; an
                                // enclosure without one leaves uri null.
                                item.uri = parser.getAttributeValue(null, "url");
                            }
                        } else if (depth == 3) {
                            if ("title".equals(name)) {
                                title = parser.nextText().trim();
                            } else if ("itunes:author".equals(name) || "author".equals(name)) {
                                author = parser.nextText().trim();
                            } else if ("description".equals(name)) {
                                description = parser.nextText().trim();
                            } else if ("category".equals(name)) {
                                category = parser.nextText().trim();
                            }
                        }
                    } else if (event == XmlPullParser.END_TAG && item != null && "item".equals(parser.getName())) {
                        // An item is kept only once its end tag is seen and only with a non-empty
                        // enclosure url. Items without audio are therefore dropped, and a cancel
                        // in the middle of an item adds nothing for it.
                        if (item.uri != null && item.uri.length() > 0) {
                            items.add(item);
                        }
                        item = null;
                    }
                    event = parser.next();
                }
            } finally {
                // in stays null when getInputStream throws, for instance on an HTTP error status.
                if (in != null) {
                    in.close();
                }
                connection.disconnect();
            }
        }
    }

    /**
     * Loads and saves a playlist as JSON in the app's private files.
     */
    public static class PlaylistLoader {

        /**
         * PENDING until the first load or save, RUNNING while one works, then DONE, FAILED or
         * CANCELLED.
         */
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        // Set to CANCELLED from the main thread while a load runs
        public volatile LoaderState state = LoaderState.PENDING;
        // Time of the last save in milliseconds
        public long timestamp;

        private Playlist playlist;

        /**
         * Lets load change state atomically; the updater requires state to be a volatile field.
         */
        private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        // Throws FileNotFoundException when the file is missing
        public void load(Context context, String filename) throws IOException {
            LoaderState current;
            // The compare-and-set loop moves any state but CANCELLED to RUNNING. If a cancel lands
            // between the read and the swap, the swap fails, the loop reads CANCELLED and returns,
            // so a cancel is never overwritten here.
            do {
                current = state;
                if (current == LoaderState.CANCELLED) {
                    return;
                }
            } while (!STATE.compareAndSet(this, current, LoaderState.RUNNING));
            try {
                // openFileInput reads from the app's private files folder, where save writes.
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    // A cancel stops the copy after the current 8 KB buffer.
                    while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // A cancel during the read returns with the state left CANCELLED and the old
                // playlist kept.
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                Playlist loaded = new Playlist();
                // optString with a null fallback gives null for a key that save left out, since
                // JSONObject.put with a null value stores no key.
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.folder = json.optString("folder", null);
                loaded.author = json.optString("author", null);
                loaded.description = json.optString("description", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.category = json.optString("category", null);
                loaded.info = json.optString("info", null);
                loaded.baseUrl = json.optString("baseUrl", null);
                loaded.directory = json.optString("directory", null);
                loaded.filePath = json.optString("filePath", null);
                loaded.extra = json.optString("extra", null);
                loaded.baseFolder = json.optString("baseFolder", null);
                loaded.mimeType = json.optString("mimeType", null);
                loaded.language = json.optString("language", null);
                loaded.visibility = json.optString("visibility", null);
                loaded.tags = json.optString("tags", null);
                loaded.defaultTrack = json.optString("defaultTrack", null);
                loaded.maxTracks = json.optString("maxTracks", null);
                loaded.sourceId = json.optString("sourceId", null);
                loaded.tuneTypes = json.optString("tuneTypes", null);
                loaded.sourceName = json.optString("sourceName", null);
                loaded.adjacentSourceName = json.optString("adjacentSourceName", null);
                loaded.completionBehavior = json.optString("completionBehavior", null);
                loaded.id3TitleFormat = json.optString("id3TitleFormat", null);
                // The three enum names, items, currentIndex and timestamp are required. A missing
                // key throws JSONException, which ends as an IOException.
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.title = o.optString("title", null);
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    item.description = o.optString("description", null);
                    item.uri = o.optString("uri", null);
                    // type must hold a TrackType constant name, as save writes it with name().
                    item.type = AudioItem.TrackType.valueOf(o.getString("type"));
                    loaded.items.add(item);
                }
                // Stored as saved, without a range check against the item count.
                loaded.currentIndex = json.getInt("currentIndex");
                timestamp = json.getLong("timestamp");
                // The new playlist and DONE are published only when no cancel arrived during
                // parsing. Otherwise the state stays CANCELLED and playlist is unchanged.
                if (!isCancelled()) {
                    playlist = loaded;
                    state = LoaderState.DONE;
                }
            } catch (IOException e) {
                // FileNotFoundException included: the caller tells a missing file apart
                fail();
                throw e;
            } catch (JSONException e) {
                fail();
                // Bad JSON is reported as an IOException wrapping the JSONException, so callers
                // handle one exception type.
                throw new IOException(e);
            }
        }

        /**
         * Returns the playlist from the constructor or from the last completed load, or null when
         * there is neither.
         */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            // Unlike load, save sets RUNNING without checking the current state, so a CANCELLED
            // state is replaced.
            state = LoaderState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                // playlist must be non-null here, set by the constructor or by a completed load.
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("folder", playlist.folder);
                json.put("author", playlist.author);
                json.put("description", playlist.description);
                json.put("artwork", playlist.artwork);
                json.put("category", playlist.category);
                json.put("info", playlist.info);
                json.put("baseUrl", playlist.baseUrl);
                json.put("directory", playlist.directory);
                json.put("filePath", playlist.filePath);
                json.put("extra", playlist.extra);
                json.put("baseFolder", playlist.baseFolder);
                json.put("mimeType", playlist.mimeType);
                json.put("language", playlist.language);
                json.put("visibility", playlist.visibility);
                json.put("tags", playlist.tags);
                json.put("defaultTrack", playlist.defaultTrack);
                json.put("maxTracks", playlist.maxTracks);
                json.put("sourceId", playlist.sourceId);
                json.put("tuneTypes", playlist.tuneTypes);
                json.put("sourceName", playlist.sourceName);
                json.put("adjacentSourceName", playlist.adjacentSourceName);
                json.put("completionBehavior", playlist.completionBehavior);
                json.put("id3TitleFormat", playlist.id3TitleFormat);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("playbackState", playlist.playbackState.name());
                // currentIndex is written as it is, -1 included.
                json.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject o = new JSONObject();
                    o.put("title", item.title);
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    o.put("description", item.description);
                    o.put("uri", item.uri);
                    o.put("type", item.type.name());
                    array.put(o);
                }
                json.put("items", array);
                // The timestamp is taken before the file is written and is kept both in this field
                // and in the JSON.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                // MODE_PRIVATE replaces any earlier contents of the file rather than appending to
                // them.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
                // DONE is set only after the stream has been closed without error.
                state = LoaderState.DONE;
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        // A cancelled load stays cancelled
        private void fail() {
            // For example, a cancel during the read followed by an I/O error still leaves
            // isCancelled true and hasFailed false.
            if (!isCancelled()) {
                state = LoaderState.FAILED;
            }
        }
    }
}
