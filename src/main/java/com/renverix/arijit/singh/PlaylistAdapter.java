/*
 * Binds a Playlist to a RecyclerView, one audio_list_item row per track, and passes row clicks and
 * long-press menus to the two listener interfaces by adapter position. The playlist may be null,
 * or replaced through setPlaylist, which redraws every row; a null playlist shows zero rows. Each
 * bind writes every field of the row, since a recycled row keeps the text, visibility and typeface
 * of the track it last showed. Only the row for which the playlist reports isCurrentIndex is bold
 * and shows a status line, taken from the playlist's state.
 */
package com.renverix.arijit.singh;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each, with the play state of the list's current track.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private Playlist playlist;

    public PlaylistAdapter(Context ctx, OnItemClickListener clickListener,
            OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(ctx);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Without this the RecyclerView would keep showing rows bound to the old playlist.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // playlist is not null here: with a null playlist getItemCount is 0, so no row is bound.
        AudioItem item = playlist.getItem(position);
        boolean hasTitle = (item.title != null) && (item.title.length() > 0);
        // A missing or empty title falls back to the item's uri.
        holder.title.setText(hasTitle ? item.title : item.uri);
        boolean hasDescription = (item.description != null) && (item.description.length() > 0);
        holder.description.setText(hasDescription ? item.description : "");
        // GONE rather than INVISIBLE, so a row without a description takes no space for it.
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);

        boolean current = playlist.isCurrentIndex(position);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Zero means no status. It is used for rows that are not current and for states that
        // statusText does not map, and it hides the status view.
        int status = current ? statusText(playlist.state) : 0;
        if (status != 0) {
            holder.status.setText(status);
            holder.status.setVisibility(View.VISIBLE);
        } else {
            holder.status.setVisibility(View.GONE);
        }
    }

    /**
     * Maps Playing, Paused and Preparing to string resource ids; null and every other state give
     * 0.
     */
    private static int statusText(AudioService.State state) {
        if (state == null) {
            return 0;
        }
        switch (state) {
            case Playing:
                return R.string.status_playing;
            case Paused:
                return R.string.status_paused;
            case Preparing:
                return R.string.status_preparing;
            default:
                return 0;
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView status;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
            status = (TextView) view.findViewById(R.id.status);
            view.setOnClickListener(v -> {
                // NO_POSITION while the row is being removed or the adapter is rebinding; such
                // clicks are dropped.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    clickListener.onItemClick(position);
                }
            });
            // Setting this listener makes the row long-clickable: a long press shows its context
            // menu, and the activity's onContextItemSelected gets the choice.
            view.setOnCreateContextMenuListener((menu, v, menuInfo) ->
                    contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition()));
        }
    }
}
