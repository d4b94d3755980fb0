/*
 * Subclass of AudioActivity that supplies its own title string, track resource arrays, playlist
 * path, playlist manager class and action prefix through the constructor. Reading and storing the
 * playlist is handed to static accessors on Audio446450_PlaylistManager, so that state lives in
 * the manager class rather than in this activity.
 */
package com.belvito.ostcintasucimp3;

/**
 * Audio screen 446450: its playlist, its playlist manager and its own track-info callbacks.
 */
public class Audio446450 extends AudioActivity {

    public Audio446450() {
        // The track files, titles, descriptions and types arrays are passed together, so they
        // describe the same tracks.
        super(R.string.Audio446450_activity_title, R.array.Audio446450_track_files, R.array.Audio446450_track_titles,
                R.array.Audio446450_track_descriptions, R.array.Audio446450_track_types,
                "Audio446450/playlist_871500_495624_446450", Audio446450_PlaylistManager.class,
                Audio446450_PlaylistManager.getActionPrefix());
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio446450_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio446450_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    void getTrackInfo(AudioItem item) {
        // Four new callbacks are built for each request, all bound to this activity and the same
        // item, and then handed to the base overload.
        getTrackInfo(item, new Audio446450MetadataCallback(this, item), new Audio446450TrackInfoCallback(this, item),
                new Audio446450TrackInfoReset(this, item), new Audio446450ErrorToast(this));
    }
}
