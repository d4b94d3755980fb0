/*
 * Subclass of AudioActivity that passes its title string, track resource arrays, playlist path,
 * manager class and action prefix to the base constructor. The playlist is read and written
 * through static getCurrentPlaylist and setCurrentPlaylist on Audio446463_PlaylistManager, so that
 * state lives in the manager class and not in this activity.
 */
package com.belvito.ostcintasucimp3;

/**
 * Audio screen 446463: its playlist, its playlist manager and its own track-info callbacks.
 */
public class Audio446463 extends AudioActivity {

    public Audio446463() {
        // The files, titles, descriptions and types arrays are supplied together and describe the
        // same tracks.
        super(R.string.Audio446463_activity_title, R.array.Audio446463_track_files, R.array.Audio446463_track_titles,
                R.array.Audio446463_track_descriptions, R.array.Audio446463_track_types,
                "Audio446463/playlist_871500_495624_446463", Audio446463_PlaylistManager.class,
                Audio446463_PlaylistManager.getActionPrefix());
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio446463_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio446463_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void getTrackInfo(AudioItem item) {
        // Each request builds four new callbacks bound to this activity and the item.
        getTrackInfo(item, new Audio446463MetadataCallback(this, item), new Audio446463TrackInfoCallback(this, item),
                new Audio446463TrackInfoReset(this, item), new Audio446463ErrorToast(this));
    }
}
