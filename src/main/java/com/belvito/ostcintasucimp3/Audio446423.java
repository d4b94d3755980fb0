/*
 * Binds the shared AudioActivity logic to screen 446423's title, track arrays and a fixed string.
 * The last constructor argument comes from Audio446423_PlaylistManager.getNamePrefix(). The
 * playlist is kept in static state on that manager, and every track-info request gets its own
 * item-bound helpers.
 */
package com.belvito.ostcintasucimp3;

/**
 * Audio screen 446423: its playlist, its playlist manager and its own track-info callbacks.
 */
public class Audio446423 extends AudioActivity {

    public Audio446423() {
        super(R.string.Audio446423_activity_title, R.array.Audio446423_track_files, R.array.Audio446423_track_titles,
                R.array.Audio446423_track_descriptions, R.array.Audio446423_track_types,
                "Audio446423/playlist_871500_495624_446423", Audio446423_PlaylistManager.class,
                Audio446423_PlaylistManager.getNamePrefix());
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio446423_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio446423_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void getTrackInfo(AudioItem item) {
        getTrackInfo(item, new Audio446423MetadataCallback(this, item), new Audio446423TrackInfoCallback(this, item),
                new Audio446423TrackInfoReset(this, item), new Audio446423ErrorToast(this));
    }
}
