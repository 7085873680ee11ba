/*
 * Shows a list of Album objects as album_item rows in a RecyclerView. Each row gets album art
 * loaded through Picasso with a placeholder, the album name, and a song-count label. Rows
 * alternate between two backgrounds by position parity. A tap passes the bound album and the
 * construction-time listType to PlayerActionListener.onAlbumClick. The caller's list is used
 * directly until setAlbums swaps in a copy.
 */
package bass.booster.equalizermusic.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import bass.booster.equalizermusic.R;
import bass.booster.equalizermusic.callbacks.PlayerActionListener;
import bass.booster.equalizermusic.model.Album;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder> {

    private List<Album> list;
    private final PlayerActionListener listener;
    private Context context;
    /**
     * Passed back unchanged with every click, so the listener can tell which list the tap came
     * from.
     */
    private int listType;

    public AlbumAdapter(Context context, ArrayList<Album> items, PlayerActionListener listener, int listType) {
        list = items;
        this.listener = listener;
        this.context = context;
        this.listType = listType;
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.album_item, parent, false);
        return new AlbumViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AlbumViewHolder holder, final int position) {
        // The album is kept on the holder so the click listener made in this bind reports the
        // album now shown in the row.
        holder.album = list.get(position);
        Picasso.with(context).load(holder.album.getArt()).placeholder(R.drawable.ic_album_white_24).into(holder.albumArt);

        holder.albumName.setText(holder.album.getName());
        // The count is a string: after trimming, "0" or "1" gives the singular form, e.g. "1
        // song". Any other value, e.g. "12", gives "songs", and so does null.
        if (holder.album.getSongCount() != null && (holder.album.getSongCount().trim().equals("0") || holder.album.getSongCount().trim().equals("1")))
            holder.artistName.setText(holder.album.getSongCount() + " song");
        else holder.artistName.setText(holder.album.getSongCount() + " songs");

        // Even positions get finallight2 and odd positions finallight12, so position 3 gets
        // finallight12.
        holder.rootView.setBackgroundResource(position % 2 == 0 ? R.drawable.finallight2 : R.drawable.finallight12);

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onAlbumClick(holder.album, listType);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Copies into a fresh ArrayList, so later edits to the caller's list don't reach the adapter,
     * then rebinds every row.
     */
    public void setAlbums(List<Album> alist) {
        list = new ArrayList<>();
        list.addAll(alist);
        notifyDataSetChanged();
    }

    public class AlbumViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;
        public Album album;
        ImageView albumArt;
        TextView albumName;
        TextView artistName;

        public AlbumViewHolder(View view) {
            super(view);
            rootView = view;
            albumArt = view.findViewById(R.id.album_art);
            albumName = view.findViewById(R.id.album_name);
            artistName = view.findViewById(R.id.artist_name);
        }

    }
}
