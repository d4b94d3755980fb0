/*
 * Subclass of AudioActivity that gives the base constructor its title string, track resource
 * arrays, playlist path, manager class and action prefix. The playlist is read and written through
 * static getCurrentPlaylist and setCurrentPlaylist on Audio446467_PlaylistManager, so that state
 * lives in the manager class and not here.
 */
package com.belvito.ostcintasucimp3;

/**
 * Audio screen 446467: its playlist, its playlist manager and its own track-info callbacks.
 */
public class Audio446467 extends AudioActivity {

    public Audio446467() {
        // The files, titles, descriptions and types arrays are passed together for the same set of
        // tracks.
        super(R.string.Audio446467_activity_title, R.array.Audio446467_track_files, R.array.Audio446467_track_titles,
                R.array.Audio446467_track_descriptions, R.array.Audio446467_track_types,
                "Audio446467/playlist_871500_495624_446467", Audio446467_PlaylistManager.class,
                Audio446467_PlaylistManager.getActionPrefix());
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio446467_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio446467_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void getTrackInfo(AudioItem item) {
        // Four new callbacks are created per request, each bound to this activity and the given
        // item.
        getTrackInfo(item, new Audio446467MetadataCallback(this, item), new Audio446467TrackInfoCallback(this, item),
                new Audio446467TrackInfoReset(this, item), new Audio446467ErrorToast(this));
    }
}
