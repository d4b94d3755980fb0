/*
 * Exercises the row context menu of Audio446411: track info for a tagged asset and for a live
 * stream whose status page comes from a local HttpServer, sharing, and setting a sound through the
 * settings and storage permission steps. setUp gives each test a fresh Host and server. The
 * server's handler reads statusPage and statusCode at request time, so a test sets them before the
 * request they should answer. Helpers build a row's context menu, pick an item by title, run
 * pending work and read dialog fields.
 */
package com.belvito.ostcintasucimp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoShareRingtoneTest {

    private Host host;
    private HttpServer server;
    private String statusPage;
    private int statusCode;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Port 0 lets the system pick a free port, which streamUrl reads back from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // These fields are read on each request, not captured at setup, so a test can
                // change them between requests.
                byte[] body = statusPage.getBytes("UTF-8");
                exchange.sendResponseHeaders(statusCode, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Delay 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }

    private String streamUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The service already plays Audio446411's list, here with a live stream in it. */
    private void giveStreamPlaylist() {
        // The four parallel arrays give each track's URL, title, description and type string. Row
        // 0 is the stream at streamUrl() and row 1 is the asset track1.wav. The list is set on the
        // service before the screen opens, and the tests then find these rows on it.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
            Audio446411.class.getName(), "Audio446411/playlist_871500_495624_446411");
        host.service(AudioService.class).setPlaylist(expander.addTracks(
            new String[] { streamUrl(), "track1.wav" }, new String[] { "Live radio", "Track one" },
            new String[] { "A live stream", "First" }, new String[] { "stream", "asset" }).build());
    }

    private List<MenuItem> contextMenu(Audio446411 screen, int row) {
        // The row's view fills the builder, so the items are whatever the screen adds for that
        // row.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i));
        }
        return items;
    }

    /**
     * Only the first item with a matching title is chosen, and host.run() then lets background
     * work started by the choice deliver its result; a missing title fails with AssertionError.
     */
    private void choose(Audio446411 screen, int row, String title) throws Exception {
        for (MenuItem item : contextMenu(screen, row)) {
            if (item.getTitle().toString().equals(title)) {
                screen.onContextItemSelected(item);
                host.run();
                return;
            }
        }
        throw new AssertionError("No item " + title);
    }

    private static String shown(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // Hidden or gone views read as null, which is how a test asserts that a field is not shown
        // at all, as with the year below.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void aRowsContextMenuHasTheScreensItems() throws Exception {
        Audio446411 screen = host.open(Audio446411.class).get();
        List<String> titles = new ArrayList<>();
        for (MenuItem item : contextMenu(screen, 0)) {
            titles.add(item.getTitle().toString());
        }
        // containsAll lets the menu hold more items than these five, and the message prints the
        // titles actually found.
        assertTrue(titles.toString(), titles.containsAll(java.util.Arrays.asList("Track info",
            "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share")));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // The year tag is empty here, and the dialog then hides its year line.
        host.tags("Audio446411/playlist_871500_495624_446411/track2.wav", "Tone", "The Band", "Tones", "");
        Audio446411 screen = host.open(Audio446411.class).get();
        choose(screen, 1, "Track info");

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog title is the playlist's "Track two", not a tag given above.
        assertEquals("Track two", shown(dialog, R.id.title_text));
        assertEquals("The Band", shown(dialog, R.id.artist_text));
        assertEquals("Tones", shown(dialog, R.id.album_text));
        assertEquals(null, shown(dialog, R.id.year_text));
        assertEquals("Second placeholder track", shown(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamReadsItsStatusPage() throws Exception {
        // The comma-separated fields feed the status lines: 3 listeners, 10 peak, 100 max, 5
        // unique and 128 kbps. Everything after the sixth comma, commas included, becomes the
        // song, placed under the stream title after a blank line.
        statusPage = "<html><body>3,1,10,100,5,128,Song, with a comma</body></html>";
        statusCode = 200;
        giveStreamPlaylist();
        Audio446411 screen = host.open(Audio446411.class).get();
        choose(screen, 0, "Track info");

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Live radio\n\nSong, with a comma", shown(dialog, R.id.title_text));
        assertEquals("Status: online\nListeners: 3 (5 unique)\nPeak listeners: 10\n"
            + "Max listeners: 100\nBitrate: 128 kbps", shown(dialog, R.id.shoutcast_text));
    }

    @Test
    public void theStatusTaskTellsWhyItFailed() throws Exception {
        final List<Integer> codes = new ArrayList<>();
        // onResult compares by identity with TrackInfo2.empty(), so only that exact instance is
        // recorded as 0.
        MetadataTask.ResultCallback callback = new MetadataTask.ResultCallback() {
            @Override
            public void onResult(TrackInfo2 info) {
                // a failed lookup ends with the empty result
                codes.add(info == TrackInfo2.empty() ? 0 : 1);
            }

            @Override
            public void onError(String url, int code) {
                codes.add(code);
            }
        };
        statusPage = "garbage";
        statusCode = 200;
        new MetadataTask(callback).execute(streamUrl());
        statusCode = 404;
        new MetadataTask(callback).execute(streamUrl());
        // Nothing in this test listens on port 1, so this request cannot reach a status page.
        new MetadataTask(callback).execute("http://127.0.0.1:1/");
        host.run();
        // Each task's error code is followed by an empty result: -1 for the unreadable page, -3
        // for the 404 and -2 for the unreachable port, each then 0, in the order the tasks were
        // started.
        assertEquals(java.util.Arrays.asList(-1, 0, -3, 0, -2, 0), codes);
    }

    @Test
    public void shareSendsTheTrackText() throws Exception {
        giveStreamPlaylist();
        Audio446411 screen = host.open(Audio446411.class).get();
        choose(screen, 0, "Share");
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // The shared text joins the row's title and its URL, here the stream address with its
        // trailing slash.
        assertEquals("Listening to Live radio " + streamUrl(), sent.getStringExtra(Intent.EXTRA_TEXT));

        // The action bar's share item, unlike a row's, sends only the app's own text.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to OST Cintas",
            shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The device's media store: keeps what is inserted and tells its type. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Rows are kept in insert order, and a row's id is its 1-based position, so the first
         * insert gets id 1 and getType on .../1 reads rows.get(0).
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // An id past rows.size(), or below 1, throws IndexOutOfBoundsException here.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aRingtoneNeedsBothPermissionsThenTheServiceSetsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Mounted storage and a media store registered under MediaStore.AUTHORITY let the service
        // write the file and insert its row into this provider.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // WRITE_SETTINGS starts refused, so choosing the item first shows the confirmation dialog
        // checked below.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        final List<String> answers = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_SET");
        // An intent filter matches only when it lists every category the intent carries, so adding
        // DEFAULT lets this receiver catch a broadcast that carries that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);

        Audio446411 screen = host.open(Audio446411.class).get();
        choose(screen, 0, "Set as ringtone");
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Setting a sound needs permission to change system settings.",
            ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        ((android.support.v7.app.AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        // The positive button starts the system screen for changing settings for a result. The
        // test then allows the op and returns RESULT_OK, as if the user had granted it.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

        // The screen asks for storage permission only after the settings step. Granting it and
        // passing the result back starts the work that ends in the RINGTONE_SET broadcast.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] { PackageManager.PERMISSION_GRANTED });
        // The broadcast marks that the service has finished, so the checks below wait for it
        // rather than for a fixed number of runs.
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !answers.isEmpty();
            }
        });

        // There is one inserted row, flagged as a ringtone and pointing at a non-empty file. Its
        // id 1 is why the default ringtone URI ends in /audio/media/1.
        assertEquals(1, media.rows.size());
        assertTrue(media.rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertTrue(new java.io.File(media.rows.get(0).getAsString(MediaStore.MediaColumns.DATA)).length() > 0);
        assertTrue(String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE))
            .endsWith("/audio/media/1"));
    }

    @Test
    public void aLiveStreamOrNoStorageCannotBecomeASound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        giveStreamPlaylist();
        Audio446411 screen = host.open(Audio446411.class).get();
        choose(screen, 0, "Set as alarm sound");
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());

        // With storage removed, even the asset in row 1 is refused, with a message that names the
        // notification sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(screen, 1, "Set as notification sound");
        assertEquals("No external storage to set the notification sound.", ShadowToast.getTextOfLatestToast());
    }
}
