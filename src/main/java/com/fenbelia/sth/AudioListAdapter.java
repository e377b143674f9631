package com.fenbelia.sth;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;

/**
 * The screens' track list: one row per track of the playlist, in the row layout the screen names.
 * The current track's row is highlighted (activated) and its mark shows whether the player plays
 * or pauses it. A tap goes to the ItemClickListener. A long press opens the row's context menu:
 * the screen's ContextMenuListener adds its entries (groups 1 to 6), then the adapter adds the
 * download-cache entries (groups 11 to 19) that the row's cache state offers, each with the row's
 * position as its item id, for the screen's onContextItemSelected.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    /**
     * Told of a tap on a row; the position is NO_POSITION (-1) for a row that has none.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Adds the screen's entries to a row's context menu.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    // the context-menu groups of the cache entries, as the screens' onContextItemSelected reads them
    static final int MENU_DOWNLOAD_AND_PLAY = 11;
    static final int MENU_DOWNLOAD = 12;
    static final int MENU_CANCEL_DOWNLOAD = 13;
    static final int MENU_PLAY = 14;
    static final int MENU_PLAY_CACHED = 15;
    static final int MENU_PAUSE = 16;
    static final int MENU_STOP = 17;
    static final int MENU_CLEAR_PROGRESS = 18;
    static final int MENU_DELETE = 19;

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    private Playlist playlist;

    /**
     * One row's views.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final ImageView mark;
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            mark = row.findViewById(R.id.row_mark);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
        }
    }

    /**
     * @param playlist the tracks to show; null shows none
     * @param rowLayoutResId a row's layout, holding row_mark, row_title and row_description
     */
    public AudioListAdapter(Context context, ItemClickListener itemClickListener,
                            ContextMenuListener contextMenuListener, Playlist playlist,
                            int rowLayoutResId) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /**
     * Shows another playlist (or none, for null).
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The track at position, or null when there is none.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(
                LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                contextMenuListener.onCreateItemContextMenu(menu, position);
                addCacheEntries(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        boolean current = playlist.isCurrent(position);

        holder.title.setText(item != null ? item.title : null);
        String description = (item != null ? item.description : null);
        holder.description.setText(description);
        holder.description.setVisibility(
                description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        holder.itemView.setActivated(current);
        AudioService.PlaybackState playerState = (current ? playlist.playerState : null);
        if (playerState == AudioService.PlaybackState.Paused) {
            holder.mark.setImageResource(android.R.drawable.ic_media_pause);
            holder.mark.setVisibility(View.VISIBLE);
        } else if (playerState == AudioService.PlaybackState.Playing
                || playerState == AudioService.PlaybackState.Preparing) {
            holder.mark.setImageResource(android.R.drawable.ic_media_play);
            holder.mark.setVisibility(View.VISIBLE);
        } else {
            holder.mark.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Adds the cache entries of the row at position, by its state: the cache's record of its uri,
     * and for the current row the player's state (PLAYING, STREAMING or PAUSED) in its place.
     */
    private void addCacheEntries(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        AudioCacheMap cache = AudioCacheService.getCache(CacheSettings.SHARED_CACHE_KEY);
        CacheItem record = (cache != null ? cache.getItem(item.uri) : CacheItem.empty());
        boolean hasFile = record.cached || record.state == CacheItem.CacheState.DOWNLOADED;
        CacheItem.CacheState state = record.state;
        if (playlist.isCurrent(position)) {
            if (playlist.playerState == AudioService.PlaybackState.Paused) {
                state = CacheItem.CacheState.PAUSED;
            } else if (playlist.playerState == AudioService.PlaybackState.Playing
                    || playlist.playerState == AudioService.PlaybackState.Preparing) {
                state = (item.isRemote() && !hasFile
                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
            }
        }
        for (int group : cacheEntries(state, hasFile,
                item.isRemote() && !item.type.isLiveStream())) {
            menu.add(group, position, Menu.NONE, labelOf(group));
        }
    }

    /**
     * The cache entries a row offers: play (its downloaded copy, if it has one) unless it plays;
     * pause while it plays; stop and clear progress while it plays or pauses (clear progress also
     * once stopped); cancel while its download is queued or running; delete when it has a file;
     * otherwise download and play, and download, when it is a remote file (not a live stream).
     */
    static int[] cacheEntries(CacheItem.CacheState state, boolean hasFile, boolean downloadable) {
        int[] groups = new int[9];
        int n = 0;
        boolean playing = (state == CacheItem.CacheState.PLAYING
                || state == CacheItem.CacheState.STREAMING);
        boolean paused = (state == CacheItem.CacheState.PAUSED);
        boolean downloading = (state == CacheItem.CacheState.QUEUED
                || state == CacheItem.CacheState.DOWNLOADING);

        if (playing) {
            groups[n++] = MENU_PAUSE;
        } else {
            groups[n++] = (hasFile ? MENU_PLAY_CACHED : MENU_PLAY);
        }
        if (playing || paused) {
            groups[n++] = MENU_STOP;
        }
        if (playing || paused || state == CacheItem.CacheState.STOPPED) {
            groups[n++] = MENU_CLEAR_PROGRESS;
        }
        if (downloading) {
            groups[n++] = MENU_CANCEL_DOWNLOAD;
        } else if (hasFile) {
            groups[n++] = MENU_DELETE;
        } else if (downloadable) {
            groups[n++] = MENU_DOWNLOAD_AND_PLAY;
            groups[n++] = MENU_DOWNLOAD;
        }
        return Arrays.copyOf(groups, n);
    }

    private static int labelOf(int group) {
        switch (group) {
        case MENU_DOWNLOAD_AND_PLAY:
            return R.string.audio_context_menu_download_and_play;
        case MENU_DOWNLOAD:
            return R.string.audio_context_menu_download;
        case MENU_CANCEL_DOWNLOAD:
            return R.string.audio_context_menu_cancel_download;
        case MENU_PLAY:
            return R.string.audio_context_menu_play;
        case MENU_PLAY_CACHED:
            return R.string.audio_context_menu_play_downloaded;
        case MENU_PAUSE:
            return R.string.audio_context_menu_pause;
        case MENU_STOP:
            return R.string.audio_context_menu_stop;
        case MENU_CLEAR_PROGRESS:
            return R.string.audio_context_menu_clear_progress;
        default:
            return R.string.audio_context_menu_delete_download;
        }
    }
}
