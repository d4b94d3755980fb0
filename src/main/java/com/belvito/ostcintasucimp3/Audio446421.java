/*
 * Binds the shared AudioActivity logic to screen 446421's title, track arrays, a fixed string, its
 * playlist manager class and that manager's action prefix. getManagerPlaylist and
 * setManagerPlaylist read and write static state on Audio446421_PlaylistManager. getTrackInfo
 * creates a new set of item-bound callbacks for each request.
 */
package com.belvito.ostcintasucimp3;

/**
 * Audio screen 446421: its playlist, its playlist manager and its own track-info callbacks.
 */
public class Audio446421 extends AudioActivity {

    public Audio446421() {
        super(R.string.Audio446421_activity_title, R.array.Audio446421_track_files, R.array.Audio446421_track_titles,
                R.array.Audio446421_track_descriptions, R.array.Audio446421_track_types,
                "Audio446421/playlist_871500_495624_446421", Audio446421_PlaylistManager.class,
                Audio446421_PlaylistManager.getActionPrefix());
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio446421_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio446421_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void getTrackInfo(AudioItem item) {
        getTrackInfo(item, new Audio446421MetadataCallback(this, item), new Audio446421TrackInfoCallback(this, item),
                new Audio446421TrackInfoReset(this, item), new Audio446421ErrorToast(this));
    }
}
