/*
 * Binds each track of the playlist to a row inflated from the given layout. Each row shows the
 * track's title and a state text, built from the playback state of the current track and the
 * track's entry in the shared audio cache, and the current row is highlighted. A row tap or
 * context menu request reads the holder's adapter position and passes it to the screen's
 * listeners. The context menu then gets items whose group is an action constant and whose item id
 * is that position. setPlaylist swaps the data and redraws every row.
 */
package com.belvito.ostcintasucimp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, marks the current one with its playback state and each track's
 * cache state, and hands row taps and row context menus to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Called before the adapter adds its own items, so the screen's items come first in the menu.
     */
    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    // Context menu groups the screens handle; the item id is the track position.
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int DOWNLOAD_TO_CACHE = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int PLAY_TRACK = 14;
    private static final int PLAY_FROM_CACHE = 15;
    private static final int PAUSE_TRACK = 16;
    private static final int STOP_TRACK = 17;
    private static final int RESET_POSITION = 18;
    private static final int DELETE_FROM_CACHE = 19;

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final OnItemContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null, in which case getItemCount reports zero rows and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            OnItemContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row may differ in the new playlist, so all rows are rebound rather than single
        // positions.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    /**
     * Looks up the track by its uri in the shared cache, and falls back to CacheItem.empty() when
     * no cache is loaded, so callers read saved and state without a null check.
     */
    private static CacheItem getCacheItem(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        return cache != null ? cache.getItem(item.uri) : CacheItem.empty();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        if (item == null) {
            // A row with no track keeps whatever title, state and background its recycled view
            // last showed.
            return;
        }
        holder.title.setText(item.title);
        String state = "";
        boolean current = playlist.isCurrentIndex(position);
        // Only the current track shows a playback state, and Stopped shows as nothing.
        if (current && playlist.playbackState != AudioService.PlaybackState.Stopped) {
            state = playlist.playbackState.name();
        }
        CacheItem cacheItem = getCacheItem(item);
        if (cacheItem.saved) {
            // trim drops the leading space when no playback state was set, so a non-current saved
            // track shows just "Cached". A saved track never shows its cache state name.
            state = (state + " Cached").trim();
        } else if (cacheItem.state == CacheItem.CacheState.QUEUED
                || cacheItem.state == CacheItem.CacheState.DOWNLOADING
                || cacheItem.state == CacheItem.CacheState.ERROR) {
            // Only QUEUED, DOWNLOADING and ERROR are shown for unsaved tracks. For example, a
            // current track in a non-Stopped state S that is downloading shows "S DOWNLOADING".
            state = (state + " " + cacheItem.state.name()).trim();
        }
        holder.state.setText(state);
        // Both branches set a colour, an opaque highlight or fully transparent, so a recycled row
        // never keeps an old highlight.
        holder.itemView.setBackgroundColor(current ? 0xFFFFE0B2 : 0x00000000);
    }

    /**
     * Not static, so it reads the adapter's current playlist and listeners.
     */
    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView state;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            state = (TextView) view.findViewById(R.id.row_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // NO_POSITION comes while the row has no current position in the data, for example
            // during removal, and such taps are dropped.
            if (position != RecyclerView.NO_POSITION && clickListener != null) {
                clickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            int position = getAdapterPosition();
            AudioItem item = playlist != null ? playlist.getItem(position) : null;
            if (item == null) {
                // No menu items at all, neither the screen's nor the adapter's, for a row without
                // a track.
                return;
            }
            if (menuListener != null) {
                menuListener.onCreateItemContextMenu(menu, position);
            }
            // The current track gets pause, stop and reset position; every other track gets only
            // play.
            if (playlist.isCurrentIndex(position)) {
                menu.add(PAUSE_TRACK, position, 0, R.string.audio_context_menu_pause);
                menu.add(STOP_TRACK, position, 0, R.string.audio_context_menu_stop);
                menu.add(RESET_POSITION, position, 0, R.string.audio_context_menu_reset_position);
            } else {
                menu.add(PLAY_TRACK, position, 0, R.string.audio_context_menu_play);
            }
            // Cache actions appear only for downloadable items that are not live streams, as one
            // of three exclusive sets: saved, in progress, or anything else. A track whose
            // download ended in ERROR falls to the last set and is offered the two download
            // actions again.
            if (item.isDownloadable() && !item.type.isLiveStream()) {
                CacheItem cacheItem = getCacheItem(item);
                if (cacheItem.saved) {
                    menu.add(PLAY_FROM_CACHE, position, 0, R.string.audio_context_menu_play_from_cache);
                    menu.add(DELETE_FROM_CACHE, position, 0, R.string.audio_context_menu_delete_from_cache);
                } else if (cacheItem.state == CacheItem.CacheState.QUEUED
                        || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(DOWNLOAD_TO_CACHE, position, 0, R.string.audio_context_menu_download_to_cache);
                }
            }
        }
    }
}
