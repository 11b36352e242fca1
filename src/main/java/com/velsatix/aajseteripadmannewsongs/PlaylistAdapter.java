/*
 * Binds a Playlist to RecyclerView rows. onCreateViewHolder inflates a row, caches its three views
 * in a ViewHolder and attaches the tap and context-menu handlers once. onBindViewHolder fills the
 * title and description, and sets the state icon from the playlist's current track and
 * playerState. setPlaylist replaces the shared playlist field and forces a full rebind. Both
 * listeners receive only positions, so callers must look those positions up in the same playlist
 * the adapter holds.
 */
package com.velsatix.aajseteripadmannewsongs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each, and marks the current track with the player's
 * state. Taps and long presses are handed to the listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        /** Fills the context menu of the row at the given position. */
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Holds the row's views, looked up once when the row is inflated, so binding a recycled row
     * needs no findViewById calls.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TintableImageView state;

        ViewHolder(final View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (TintableImageView) row.findViewById(R.id.row_state);
        }
    }

    /**
     * Created once from the constructor's context and reused for every row inflated.
     */
    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /** The playlist shown; may be null until one is loaded. */
    Playlist playlist;

    public PlaylistAdapter(final Context context,
                           final OnItemClickListener clickListener,
                           final OnItemContextMenuListener contextMenuListener,
                           final Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /** Shows another playlist (or another copy of it) and redraws the rows. */
    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // There are zero rows while no playlist is set, so onBindViewHolder is never called with a
        // null playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is still
        // passed so the row's layout params come from it.
        final ViewHolder holder =
                new ViewHolder(inflater.inflate(R.layout.audio_playlist_row, parent, false));
        // The position is read when the event comes, so rows keep working after a rebind. It may
        // be NO_POSITION (-1) during a layout change; the listeners ignore invalid positions.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        // The menu is shown through the activity's window, so the choice reaches the activity's
        // onContextItemSelected().
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(final ContextMenu menu, final View view,
                                            final ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // playlist is non-null here: with a null playlist getItemCount returns zero and no row is
        // bound.
        final AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        final boolean current = playlist.isCurrentTrack(position);
        // The selected state also switches the row background and the state icon's tint.
        holder.itemView.setSelected(current);
        // Only the current row gets an icon: play while playing and pause while paused. Any other
        // state, or any other row, clears the icon, which also removes one left on a recycled row.
        if (current && playlist.playerState == AudioService.PlaybackState.Playing) {
            holder.state.setImageResource(R.drawable.ic_play_arrow_black_24dp);
        } else if (current && playlist.playerState == AudioService.PlaybackState.Paused) {
            holder.state.setImageResource(R.drawable.ic_pause_black_24dp);
        } else {
            holder.state.setImageDrawable(null);
        }
    }
}
