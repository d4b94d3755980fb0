/*
 * Binds the shared AudioActivity logic to screen 446414's title, track arrays, a fixed string, its
 * playlist manager class and that manager's action prefix. Playlist reads and writes go to static
 * methods on Audio446414_PlaylistManager rather than to a field of this activity. Each track-info
 * request builds four new helper objects tied to the requested item.
 */
package com.belvito.ostcintasucimp3;

/**
 * Audio screen 446414: its playlist, its playlist manager and its own track-info callbacks.
 */
public class Audio446414 extends AudioActivity {

    public Audio446414() {
        super(R.string.Audio446414_activity_title, R.array.Audio446414_track_files, R.array.Audio446414_track_titles,
                R.array.Audio446414_track_descriptions, R.array.Audio446414_track_types,
                "Audio446414/playlist_871500_495624_446414", Audio446414_PlaylistManager.class,
                Audio446414_PlaylistManager.getActionPrefix());
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio446414_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio446414_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    void getTrackInfo(AudioItem item) {
        // Each request gets new helpers that capture this item, so the dialog shows the title and
        // description of the item that was asked for.
        getTrackInfo(item, new Audio446414MetadataCallback(this, item), new Audio446414TrackInfoCallback(this, item),
                new Audio446414TrackInfoReset(this, item), new Audio446414ErrorToast(this));
    }
}
