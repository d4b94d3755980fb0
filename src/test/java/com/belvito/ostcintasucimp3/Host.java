package com.belvito.ostcintasucimp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * The device's part, which Robolectric leaves to its user: one running instance of each
 * service, bound when the app binds it and given each intent the app starts it with, and what a
 * media file holds (each one plays for TRACK_MILLISECS, with the tags a test gives), and
 * background work that runs at once.
 */
final class Host {

    static final int TRACK_MILLISECS = 10000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;
    // How the screens bind the services; Robolectric lists a bind among the started services.
    private final List<Intent> binds = Arrays.asList(
        new Intent("com.belvito.ostcintasucimp3.audio.action.START", null, app, AudioService.class),
        new Intent(app, AudioCacheService.class));

    Host() {
        // A new process: what the app kept in static fields in an earlier test is gone.
        clear(LocalBroadcastManager.class, "mInstance");
        clear(AudioCacheService.class, "cacheRegistry");
        clear(AudioService.class, "running");
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(TRACK_MILLISECS, 0);
            }
        });
        bindable(binds.get(0), AudioService.class);
        bindable(binds.get(1), AudioCacheService.class);
        // Background work runs at once, on the caller's thread.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        // A bundled file is known by where it starts in the app's asset pack.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset@" + offset;
            }
        });
    }

    /** What the bundled file at this asset path holds: its tags. */
    void tags(String path, String title, String artist, String album, String year) throws IOException {
        AssetFileDescriptor afd = app.getAssets().openFd(path);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (S) service;
    }

    /** Opens a screen from the start screen as a tap on its row does. */
    <A extends Activity> ActivityController<A> open(Class<A> screen) throws ClassNotFoundException {
        return open(screen, -1);
    }

    /** The same, with an "AutoPlayTrack" extra in the screen's intent when autoPlayTrack >= 0. */
    <A extends Activity> ActivityController<A> open(Class<A> screen, int autoPlayTrack) throws ClassNotFoundException {
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) start.findViewById(android.R.id.list);
        int row = Arrays.asList(MainActivity.SCREENS).indexOf(screen);
        list.performItemClick(list.getChildAt(row), row, row);
        Intent intent = shadowOf(start).getNextStartedActivity();
        if (autoPlayTrack >= 0) {
            intent.putExtra("AutoPlayTrack", autoPlayTrack);
        }
        ActivityController<A> controller = Robolectric.buildActivity(screen, intent).setup();
        run();
        return controller;
    }

    /** Runs the app until the condition holds, for work on the services' own threads. */
    void runUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("The app did not finish in time");
            }
            Thread.sleep(10);
            run();
        }
        run();
    }

    private static void clear(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void bindable(Intent intent, Class<? extends Service> type) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, intent.getComponent(), service(type).onBind(intent));
    }

    private boolean isBind(Intent intent) {
        for (Intent bind : binds) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /** Delivers the intents started so far to their services and runs the main looper. */
    void run() throws ClassNotFoundException {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (isBind(intent)) {
                continue;
            }
            Class<? extends Service> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service(type).onStartCommand(intent, 0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
