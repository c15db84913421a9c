/*
 * Binds a Playlist to RecyclerView rows. onCreateViewHolder inflates the given row layout once per
 * holder and sets up its tap and long-press handlers. onBindViewHolder fills in the title and
 * description and marks the playlist's current index. The handlers look up the position when they
 * fire, so a recycled holder always reports the row it shows now. setPlaylist swaps the list and
 * redraws every row, and a null list shows no rows.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each from the row layout it is given. A tap plays the
 * track, a long press opens the track's context menu, and the current row shows the playback state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /** Told when a row is tapped. */
    public interface ItemClickListener {
        void onTrackClicked(int position);
    }

    /** Fills the context menu of a long-pressed row; the choices reach Activity.onContextItemSelected. */
    public interface ContextMenuListener {
        void buildTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Keeps the two text views of a row so binding needs no findViewById; the row layout must
     * contain R.id.row_title and R.id.row_description.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context c, ItemClickListener click, ContextMenuListener menu, Playlist list,
            int rowLayoutRes) {
        this.inflater = LayoutInflater.from(c);
        this.clickListener = click;
        this.menuListener = menu;
        this.playlist = list;
        this.rowLayoutRes = rowLayoutRes;
    }

    /** Shows another list. */
    public void setPlaylist(Playlist list) {
        playlist = list;
        // Without this call the RecyclerView keeps showing rows of the old list, because nothing
        // else tells it the data changed.
        notifyDataSetChanged();
    }

    /** The AudioItem at position, null for an invalid position. */
    public Object getItem(int position) {
        return playlist != null ? playlist.get(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows, so onBindViewHolder is never called while playlist is null.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not when the holder is created, because the
                // holder is reused for other positions. It is NO_POSITION while the row is being
                // removed, or after the data changed and before a layout has run; such a click is
                // dropped.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    clickListener.onTrackClicked(position);
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    menuListener.buildTrackContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.get(position);
        boolean current = position == playlist.getCurrentIndex();
        holder.title.setText(current ? stateMarker(playlist.playbackState) + item.title : item.title);
        // The typeface is set in both cases because a recycled holder that last showed the current
        // track would otherwise stay bold.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // TextUtils.isEmpty treats null like "", so a missing description also hides the view
        // instead of leaving an empty line.
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
    }

    /** The mark put before the current track's title: playing, paused, or only current. */
    private static String stateMarker(AudioService.PlaybackState state) {
        // The state must not be null, since a switch on a null enum reference throws
        // NullPointerException; every state other than Playing and Paused gets the last marker.
        switch (state) {
            case Playing:
                return "\u25B6 ";
            case Paused:
                return "\u2016 ";
            default:
                return "\u2022 ";
        }
    }
}
