/*
 * Binds the shared AudioActivity base to screen 446439's resources, playlist path and
 * Audio446439_PlaylistManager, storing and reading the current playlist through that manager's
 * static methods.
 */
package com.belvito.ostcintasucimp3;

/**
 * Audio screen 446439: its playlist, its playlist manager and its own track-info callbacks.
 */
public class Audio446439 extends AudioActivity {

    public Audio446439() {
        super(R.string.Audio446439_activity_title, R.array.Audio446439_track_files, R.array.Audio446439_track_titles,
                R.array.Audio446439_track_descriptions, R.array.Audio446439_track_types,
                "Audio446439/playlist_871500_495624_446439", Audio446439_PlaylistManager.class,
                Audio446439_PlaylistManager.getPrefix());
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio446439_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio446439_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void getTrackInfo(AudioItem item) {
        // Each call builds new callbacks bound to this item, so results are shown for the item
        // passed here; only the error toast is not bound to an item.
        getTrackInfo(item, new Audio446439MetadataCallback(this, item), new Audio446439TrackInfoCallback(this, item),
                new Audio446439TrackInfoReset(this, item), new Audio446439ErrorToast(this));
    }
}
