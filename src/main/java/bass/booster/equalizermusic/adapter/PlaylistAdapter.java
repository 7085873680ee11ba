/*
 * Shows playlists in a RecyclerView, one inflated row per PlaylistItem, and passes row taps and
 * confirmed deletions to a PlayerActionListener. Binding loads the album art through Picasso,
 * writes the name and a song-count label, and alternates two row backgrounds by position. The
 * adapter keeps the list it was given and removes from it in place on delete, so the caller's list
 * shrinks too. setPlaylists instead installs a fresh copy and redraws everything. One context
 * loads images and the other builds the confirmation dialog.
 */
package bass.booster.equalizermusic.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import bass.booster.equalizermusic.R;
import bass.booster.equalizermusic.model.PlaylistItem;
import bass.booster.equalizermusic.callbacks.PlayerActionListener;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.PlaylistViewHolder> {

    /**
     * Receives row taps and deletions; the row-tap handler skips the call when this is null.
     */
    private final PlayerActionListener listener;
    /**
     * Same list object the constructor received until setPlaylists replaces it with a copy.
     */
    private List<PlaylistItem> playlists;
    /**
     * context is used for Picasso image loading; dialogContext is used only to build the delete
     * confirmation dialog.
     */
    private Context context, dialogContext;
    /**
     * Passed unchanged to onPlaylistClick as its type argument.
     */
    private int viewMode;


    /**
     * Stores items without copying, so deletes made through this adapter also change the caller's
     * list.
     */
    public PlaylistAdapter(Context context, Context dialogContext, ArrayList<PlaylistItem> items, PlayerActionListener listener, int viewMode) {
        this.playlists = items;
        this.listener = listener;
        this.context = context;
        this.dialogContext = dialogContext;
        this.viewMode = viewMode;
    }
    @Override
    public PlaylistViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        return new PlaylistViewHolder(LayoutInflater.from(parent.getContext()).
                inflate(R.layout.playlist_item, parent, false));
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<PlaylistItem> getPlaylists() {
        return playlists;
    }

    /**
     * Holders are reused, so every bind rewrites the item, art, labels, background and both click
     * listeners.
     */
    @Override
    public void onBindViewHolder(final PlaylistViewHolder holder, final int position) {
        holder.playlist = playlists.get(position);
        Picasso.with(context).load(holder.playlist.getAlbumArt()).placeholder(R.drawable.ic_album_white_24).into(holder.albumArt);
        holder.albumNameText.setText(holder.playlist.getName());
        // A null count shows "no song". A count that trims to "0" or "1" gets the singular form,
        // so "1" shows "1 song" and "12" shows "12 songs".
        if(holder.playlist.getSongCount()==null){
            holder.artistNameText.setText("no song");
        }else {
            if(holder.playlist.getSongCount().trim().equals("0") || holder.playlist.getSongCount().trim().equals("1"))
                holder.artistNameText.setText(holder.playlist.getSongCount() + " song");
            else
                holder.artistNameText.setText(holder.playlist.getSongCount() + " songs");
        }
        // Even positions get one background and odd positions the other, so rows 0, 2 and 4 share
        // finallight2.
        holder.rootView.setBackgroundResource(position % 2 == 0 ? R.drawable.finallight2 : R.drawable.finallight12);
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alert = new AlertDialog.Builder(dialogContext, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth);
                alert.setTitle(R.string.do_u_really_want_to_delete)
                        .setNegativeButton(R.string.no,null)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            // The index is looked up from the item rather than taken from
                            // position, because earlier deletions may have shifted this row since
                            // it was bound.
                            int index = playlists.indexOf(holder.playlist);
                            playlists.remove(index);
                            notifyItemRemoved(index);
                            // Reports the removed id and the count still left, so deleting one of
                            // three playlists reports 2.
                            listener.onPlaylistDeleted(holder.playlist.getId(), playlists.size());
                            }
                        })
                        .show();
            }
        });
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Passes the tapped item, this adapter's viewMode as the type, and the live
                    // list.
                    listener.onPlaylistClick(holder.playlist, viewMode, playlists);
                }
            }
        });
    }

    /**
     * Copies list into a new ArrayList, so later deletes here leave the caller's list untouched,
     * then redraws every row.
     */
    public void setPlaylists(List<PlaylistItem> list) {
        playlists = new ArrayList<>();
        playlists.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }

    /**
     * Looks up the row's views once at creation; playlist is set on each bind and read by the
     * click handlers.
     */
    public class PlaylistViewHolder extends RecyclerView.ViewHolder {
        ImageView albumArt, deleteButton;
        TextView albumNameText, artistNameText;
        public PlaylistItem playlist;
        public final View rootView;

        public PlaylistViewHolder(View view) {
            super(view);
            rootView = view;
            albumArt = view.findViewById(R.id.album_art);
            deleteButton = view.findViewById(R.id.delete);
            albumNameText = view.findViewById(R.id.album_name);
            artistNameText = view.findViewById(R.id.artist_name);
        }
    }
}
