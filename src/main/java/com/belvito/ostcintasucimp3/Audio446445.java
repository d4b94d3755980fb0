/*
 * Binds the shared AudioActivity base to screen 446445's resources, playlist path and
 * Audio446445_PlaylistManager, with the playlist read and written through that manager's static
 * current-playlist methods.
 */
package com.belvito.ostcintasucimp3;

/**
 * Audio screen 446445: its playlist, its playlist manager and its own track-info callbacks.
 */
public class Audio446445 extends AudioActivity {

    public Audio446445() {
        super(R.string.Audio446445_activity_title, R.array.Audio446445_track_files, R.array.Audio446445_track_titles,
                R.array.Audio446445_track_descriptions, R.array.Audio446445_track_types,
                "Audio446445/playlist_871500_495624_446445", Audio446445_PlaylistManager.class,
                Audio446445_PlaylistManager.getActionPrefix());
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio446445_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio446445_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void getTrackInfo(AudioItem item) {
        // Each call builds four new callbacks; three are bound to this item so their results apply
        // to it, while the error toast holds only the activity.
        getTrackInfo(item, new Audio446445MetadataCallback(this, item), new Audio446445TrackInfoCallback(this, item),
                new Audio446445TrackInfoReset(this, item), new Audio446445ErrorToast(this));
    }
}
