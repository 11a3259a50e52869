/*
 * Shows a playlist in a RecyclerView, one row per track, using a row layout chosen by the caller.
 * onCreateViewHolder makes each row once and wires its tap and long press to the two listeners.
 * onBindViewHolder then fills the row from the current playlist each time it is shown. setPlaylist
 * swaps the data and redraws every row, and a null playlist shows as an empty list.
 */
package com.zalvania.lgunafflma;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A row per track of a playlist, with its title and description, and a mark on the current
 * track. A tap and a long press go to the screen's listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Receives the adapter position of the row that was tapped.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Lets the screen fill the context menu of a long-pressed row, given that row's position.
     */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Keeps the row's three views so binding does not search the layout each time; the row layout
     * is expected to contain row_title, row_description and row_marker.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView marker;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            marker = (ImageView) view.findViewById(R.id.row_marker);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Layout resource inflated for every row.
     */
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * notifyDataSetChanged rebinds every row, since nothing says which tracks changed.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Zero when there is no playlist, so the list is then empty.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row to itself.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, not captured at creation, so a reused
                // or moved row reports where it is now.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Hides the description, freeing its space, when it is null or empty.
        holder.description.setVisibility(item.description == null || item.description.length() == 0 ? View.GONE : View.VISIBLE);
        // Only the current track shows the marker: the pause icon when the player is paused, the
        // play icon in any other state.
        if (playlist.isCurrentIndex(position)) {
            holder.marker.setImageResource(playlist.playerState == AudioService.PlayerState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            holder.marker.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the marker's space, so a row's layout is the same
            // whether or not it is current.
            holder.marker.setVisibility(View.INVISIBLE);
        }
    }
}
