/*
 * Runs the playlist manager and the audio cache service against a local HTTP server started for
 * each test, checking feed expansion, saving and reloading the playlist file, staleness, fetch
 * errors, cancellation, and downloading, playing from and deleting cached files. A Resources
 * shadow replaces the screen's track arrays so the playlist can hold a feed URL that points at
 * that server. The server answers paths ending in .xml with the feed text and every other path
 * with 4000 zero bytes; a test can set a status code per path or hold requests until released.
 * Tests wait on the manager's saved status or on cache state through host.runUntil instead of
 * fixed delays.
 */
package com.belvito.ostcintasucimp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaylistManagerCacheTest.GivenArrays.class)
public class PlaylistManagerCacheTest {

    /** Lets a test give a screen's track arrays, here with an entry that names a feed. */
    @Implements(Resources.class)
    public static class GivenArrays extends ShadowResources {
        /**
         * Static so every shadow instance sees it; setUp clears it because static state would
         * otherwise carry over between tests. Keys are array resource ids.
         */
        static final Map<Integer, String[]> given = new HashMap<>();

        @RealObject
        Resources resources;

        @Implementation
        protected String[] getStringArray(int id) {
            String[] value = given.get(id);
            // Ids with no given array go to the real Resources method through the Direct
            // reflector, which skips this shadow and so does not recurse back into it.
            return value != null ? value : reflector(ResourcesReflector.class, resources).getStringArray(id);
        }

        @ForType(Resources.class)
        interface ResourcesReflector {
            @Direct
            String[] getStringArray(int id);
        }
    }

    /**
     * A format string: each %1$s becomes the server's base URL at request time, so both enclosures
     * point back at this server. Only the first item has a description.
     */
    private static final String FEED = "<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>The feed</title><itunes:author>Someone</itunes:author>"
        + "<description>About it</description><category>Talk</category>"
        + "<item><title>Episode one</title><description>First</description><enclosure url=\"%1$sone.wav\"/></item>"
        + "<item><title>Episode two</title><enclosure url=\"%1$stwo.wav\"/></item></channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private HttpServer server;
    /**
     * Request path to status code; any path not in the map is answered with 200.
     */
    private final Map<String, Integer> codes = new HashMap<>();
    /**
     * Counted down once, by the cancel test or by tearDown, to let a held request answer.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * When set, the handler waits on release for up to 10 seconds before answering, so a fetch can
     * still be running when a test acts.
     */
    private volatile boolean hold;
    /**
     * Set by the handler on any request; volatile because the server answers on its own thread
     * while the test thread polls it.
     */
    private volatile boolean asked;

    @Before
    public void setUp() throws Exception {
        GivenArrays.given.clear();
        // Storage is mounted by default so downloads can write; one test unmounts it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        // Port 0 lets the system pick a free port, which url() reads back; a backlog of 0 takes
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                asked = true;
                if (hold) {
                    try {
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that catching InterruptedException cleared,
                        // then answers anyway.
                        Thread.currentThread().interrupt();
                    }
                }
                String path = exchange.getRequestURI().getPath();
                // The feed is formatted per request because url() needs the port of the running
                // server.
                byte[] body = path.endsWith(".xml") ? String.format(FEED, url()).getBytes("UTF-8") : new byte[4000];
                Integer code = codes.get(path);
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".xml") ? "text/xml" : "audio/wav");
                // The body length is sent as a fixed content length before the body is written,
                // and the stream is closed after it.
                exchange.sendResponseHeaders(code != null ? code : 200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Frees any request still held so that stopping the server does not leave a handler
        // waiting up to 10 seconds; stop(0) then allows no delay.
        release.countDown();
        server.stop(0);
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void giveFeed() {
        // The four arrays are parallel by index: entry 0 is the feed at this server and entry 1 a
        // bundled asset.
        GivenArrays.given.put(R.array.Audio446411_track_files, new String[] { url() + "feed.xml", "track1.wav" });
        GivenArrays.given.put(R.array.Audio446411_track_titles, new String[] { "Feed", "Track one" });
        GivenArrays.given.put(R.array.Audio446411_track_descriptions, new String[] { "", "First" });
        GivenArrays.given.put(R.array.Audio446411_track_types, new String[] { "feed", "asset" });
    }

    private PlaylistStatus status() {
        return Audio446411_PlaylistManager.readStatus(app);
    }

    private void runUntil(final PlaylistStatus wanted) throws Exception {
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return status() == wanted;
            }
        });
    }

    private static MenuItem refreshItem(Audio446411 screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    /**
     * Joins a row's title and state with "|", so a row with an empty state reads like "Episode
     * one|".
     */
    private static String row(Audio446411 screen, int row) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        return ((TextView) recycler.getChildAt(row).findViewById(R.id.row_title)).getText() + "|"
            + ((TextView) recycler.getChildAt(row).findViewById(R.id.row_state)).getText();
    }

    @Test
    public void anExpandablePlaylistIsExpandedFromItsFeedAndSaved() throws Exception {
        giveFeed();
        Audio446411 screen = host.open(Audio446411.class).get();
        runUntil(PlaylistStatus.SAVED);

        // Three rows are the feed's two episodes plus the asset; the feed entry is replaced in
        // place by its items, so the asset lands at row 2.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Episode one|", row(screen, 0));
        assertEquals("Track one|", row(screen, 2));
        Playlist expanded = Audio446411_PlaylistManager.getCurrentPlaylist();
        assertEquals("The feed", expanded.title);
        assertEquals("Someone", expanded.author);
        assertEquals("Talk", expanded.category);
        assertTrue(app.getFileStreamPath("Audio446411_playlist.json").exists());

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The refresh pick starts the manager with the EXPAND action, and its action view stays
        // expanded until the playlist is saved again with three items.
        assertTrue(shadowOf(app).peekNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
        assertTrue(refreshItem(screen).isActionViewExpanded());
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Audio446411_PlaylistManager.getCurrentPlaylist().size() == 3 && status() == PlaylistStatus.SAVED;
            }
        });
        assertFalse(refreshItem(screen).isActionViewExpanded());
    }

    @Test
    public void aSavedPlaylistIsLoadedWhileFreshAndExpandedAgainWhenStale() throws Exception {
        giveFeed();
        // A one-track playlist is written to the same file name before the screen opens, so a
        // fresh file is loaded and the feed's episodes do not replace it.
        Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander(Audio446411.class.getName(), "Saved");
        new Playlist.PlaylistLoader(saved.addTracks(new String[] { "track2.wav" }, new String[] { "Kept" },
            new String[] { "" }, new String[] { "asset" }).build()).save(app, "Audio446411_playlist.json");

        Audio446411 screen = host.open(Audio446411.class).get();
        runUntil(PlaylistStatus.SAVED);
        assertEquals("Kept|", row(screen, 0));

        // A day and an hour later the saved file is stale.
        File file = app.getFileStreamPath("Audio446411_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Only the timestamp field is rewritten, moved back by 25 hours, which is 90,000,000 ms;
        // opening the screen again then expands the feed and "Episode one" becomes the first item.
        json.put("timestamp", json.getLong("timestamp") - Duration.ofHours(25).toMillis());
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
        host.open(Audio446411.class);
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return status() == PlaylistStatus.SAVED
                    && "Episode one".equals(Audio446411_PlaylistManager.getCurrentPlaylist().getItem(0).title);
            }
        });
    }

    @Test
    public void aFeedThatCannotBeFetchedIsAnExpansionError() throws Exception {
        giveFeed();
        // Only the feed path fails; the manager then reports an expansion error and writes no
        // playlist file.
        codes.put("/feed.xml", 404);
        host.open(Audio446411.class);
        runUntil(PlaylistStatus.ERROR_EXPANDING);
        assertFalse(app.getFileStreamPath("Audio446411_playlist.json").exists());
    }

    @Test
    public void aCancelledExpansionEndsCancelled() throws Exception {
        giveFeed();
        // Holds the feed request open so the cancel below arrives while the fetch is still
        // running.
        hold = true;
        host.open(Audio446411.class);
        // Waits until the server has seen the request, so the cancel cannot come before the fetch
        // starts.
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return asked;
            }
        });
        app.startService(new Intent("com.belvito.ostcintasucimp3.Audio446411.PlaylistManager.action.CANCEL",
            null, app, Audio446411_PlaylistManager.class));
        host.run();
        // Released only after the cancel intent, so the fetch completes late and the status must
        // still end as cancelled.
        release.countDown();
        runUntil(PlaylistStatus.CANCELLED_EXPANDING);
    }

    private void giveRemoteFile() {
        // Puts one "file"-type track at this server on the audio service before any screen opens,
        // so row 0 shows the remote song.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
            Audio446411.class.getName(), "Audio446411/playlist_871500_495624_446411");
        host.service(AudioService.class).setPlaylist(expander.addTracks(
            new String[] { url() + "song.wav" }, new String[] { "Remote song" },
            new String[] { "" }, new String[] { "file" }).build());
    }

    /**
     * Builds the context menu of row 0, finds an item by its title and passes it to the screen's
     * onContextItemSelected; if no title matches it throws AssertionError.
     */
    private void choose(Audio446411 screen, String title) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(title)) {
                screen.onContextItemSelected(item);
                host.run();
                return;
            }
        }
        throw new AssertionError("No item " + title);
    }

    @Test
    public void aRemoteFileIsCachedPlayedFromTheCacheAndDeleted() throws Exception {
        giveRemoteFile();
        final String song = url() + "song.wav";
        final AudioCacheService cache = host.service(AudioCacheService.class);
        Audio446411 screen = host.open(Audio446411.class).get();
        choose(screen, "Download to cache");
        // The download runs with a foreground notification on the cache service.
        assertNotNull(shadowOf(cache).getLastForegroundNotification());
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cache.getCacheItem(song).saved;
            }
        });
        final File file = new File(cache.getCachePath(cache.getCacheItem(song).fileName));
        // 4000 bytes is the server's body length for non-xml paths, so the whole body was stored.
        assertEquals(4000, file.length());

        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
        host.run();
        AudioService player = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
        // Playing a cached track reads the local file instead of streaming, and the row's state
        // shows "Playing Cached".
        assertFalse(player.isStreaming());
        assertEquals("Remote song|Playing Cached", row(screen, 0));

        // Waits for the cache map file, then loads it into a new map to show the cached entry was
        // written out.
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getFileStreamPath("audio_cache.dat").exists();
            }
        });
        AudioCacheMap reloaded = new AudioCacheMap(null);
        reloaded.load(app.openFileInput("audio_cache.dat"));
        assertTrue(reloaded.isCached(song));

        // Deleting through the context menu removes the stored file and clears the item's saved
        // flag.
        choose(screen, "Delete from cache");
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !file.exists();
            }
        });
        assertFalse(cache.getCacheItem(song).saved);
    }

    @Test
    public void aDownloadWithoutStorageTakesItsNotificationAway() throws Exception {
        giveRemoteFile();
        // Unmounted storage makes the download give up its foreground notification without
        // downloading.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        AudioCacheService cache = host.service(AudioCacheService.class);
        Audio446411 screen = host.open(Audio446411.class).get();
        choose(screen, "Download to cache");
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aFailedDownloadMarksTheTrack() throws Exception {
        giveRemoteFile();
        // The song path answers 500, so the item ends in the ERROR state and is never marked
        // saved.
        codes.put("/song.wav", 500);
        final String song = url() + "song.wav";
        final AudioCacheService cache = host.service(AudioCacheService.class);
        Audio446411 screen = host.open(Audio446411.class).get();
        choose(screen, "Download to cache");
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cache.getCacheItem(song).state == CacheItem.CacheState.ERROR;
            }
        });
        assertFalse(cache.getCacheItem(song).saved);
    }
}
