/*
 * Binds the shared AudioActivity base to screen 446443's resources, playlist path and
 * Audio446443_PlaylistManager, whose getLoadedPlaylist and setLoadedPlaylist hold the playlist
 * this screen reads and writes.
 */
package com.belvito.ostcintasucimp3;

/**
 * Audio screen 446443: its playlist, its playlist manager and its own track-info callbacks.
 */
public class Audio446443 extends AudioActivity {

    public Audio446443() {
        super(R.string.Audio446443_activity_title, R.array.Audio446443_track_files, R.array.Audio446443_track_titles,
                R.array.Audio446443_track_descriptions, R.array.Audio446443_track_types,
                "Audio446443/playlist_871500_495624_446443", Audio446443_PlaylistManager.class,
                Audio446443_PlaylistManager.getActionPrefix());
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio446443_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio446443_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    void getTrackInfo(AudioItem item) {
        // New callbacks are built on every call and bound to this item; the first one is an
        // Audio446443ArtworkCallback, and the error toast takes only the activity.
        getTrackInfo(item, new Audio446443ArtworkCallback(this, item), new Audio446443TrackInfoCallback(this, item),
                new Audio446443TrackInfoReset(this, item), new Audio446443ErrorToast(this));
    }
}
