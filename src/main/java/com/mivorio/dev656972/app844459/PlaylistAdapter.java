package com.mivorio.dev656972.app844459;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track's row activated. The adapter
 * position is the playlist index (no header row), so the screens use one int for both.
 * <p>
 * A tap goes to the {@link ItemClickListener}. A long press builds the row's context menu: the
 * screen's {@link ItemMenuListener} adds its entries (groups 1 to 4), then the adapter adds the
 * track entries the screens handle in onContextItemSelected, by group id, with the position as
 * the item id, each only on the rows where its handler acts.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    static final int GROUP_TRACK_INFO = 6, GROUP_CACHE_AND_PLAY = 11, GROUP_CACHE = 12,
            GROUP_CANCEL_DOWNLOAD = 13, GROUP_PLAY = 14, GROUP_PAUSE = 16, GROUP_STOP = 17,
            GROUP_RESET_POSITION = 18, GROUP_DELETE_CACHED = 19;

    /**
     * The screens implement this under three names; every name is declared, and the adapter
     * calls them all, so whichever a screen overrides is reached.
     */
    public interface ItemClickListener {
        default void onItemClick(int position) {
        }

        default void onTrackClicked(int position) {
        }

        default void itemClicked(int position) {
        }
    }

    /** As {@link ItemClickListener}, for the six names of the context-menu callback. */
    public interface ItemMenuListener {
        default void onCreateItemContextMenu(ContextMenu menu, int position) {
        }

        default void onCreateItemMenu(ContextMenu menu, int position) {
        }

        default void onTrackContextMenu(ContextMenu menu, int position) {
        }

        default void onItemMenuCreated(ContextMenu menu, int position) {
        }

        default void onCreateTrackMenu(ContextMenu menu, int position) {
        }

        default void onCreateMenu(ContextMenu menu, int position) {
        }
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title, description;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ItemMenuListener menuListener, Playlist playlist,
                           @LayoutRes int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** Shows another playlist (or none) and redraws; the screens don't notify after it. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The AudioItem at an adapter position, or null. */
    public Object getItem(int position) {
        return playlist == null ? null : playlist.get(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(
                LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = holder.getAdapterPosition();
                clickListener.onItemClick(position);
                clickListener.onTrackClicked(position);
                clickListener.itemClicked(position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view,
                                            ContextMenu.ContextMenuInfo info) {
                createContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.get(position);
        holder.title.setText(item == null ? null : item.title);
        holder.description.setText(item == null ? null : item.description);
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    /** The screen's entries, then the track entries that act on this row. */
    void createContextMenu(ContextMenu menu, int position) {
        menuListener.onCreateItemContextMenu(menu, position);
        menuListener.onCreateItemMenu(menu, position);
        menuListener.onTrackContextMenu(menu, position);
        menuListener.onItemMenuCreated(menu, position);
        menuListener.onCreateTrackMenu(menu, position);
        menuListener.onCreateMenu(menu, position);
        AudioItem item = playlist == null ? null : playlist.get(position);
        if (item == null) {
            return;
        }
        menu.add(GROUP_TRACK_INFO, position, 0, R.string.playlist_menu_track_info);
        menu.add(GROUP_PLAY, position, 0, R.string.playlist_menu_play);
        boolean current = playlist.isCurrentIndex(position);
        if (current) {
            menu.add(GROUP_PAUSE, position, 0, R.string.playlist_menu_pause);
            menu.add(GROUP_STOP, position, 0, R.string.playlist_menu_stop);
        }
        // Only remote files are downloaded; their stored progress is what a reset clears.
        if (item.isCacheable() && !item.source.isStream()) {
            menu.add(GROUP_CACHE_AND_PLAY, position, 0, R.string.playlist_menu_cache_and_play);
            menu.add(GROUP_CACHE, position, 0, R.string.playlist_menu_cache);
            menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.playlist_menu_cancel_download);
            menu.add(GROUP_DELETE_CACHED, position, 0, R.string.playlist_menu_delete_cached);
        }
        if (current || item.isCacheable()) {
            menu.add(GROUP_RESET_POSITION, position, 0, R.string.playlist_menu_reset_position);
        }
    }
}
