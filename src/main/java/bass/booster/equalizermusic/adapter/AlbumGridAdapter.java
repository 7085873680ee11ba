/*
 * Binds Album2 objects into the same album_item layout as the plain album list. Each row shows art
 * through Picasso with a placeholder, the name, and a "song"/"songs" count label, on backgrounds
 * that alternate by position parity. A tap sends the bound Album2 and the construction-time
 * listType to PlayerActionListener.onAlbumGridClick. The list given to the constructor is shared
 * with the caller until setAlbums replaces it with a copy.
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
import bass.booster.equalizermusic.model.Album2;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class AlbumGridAdapter extends RecyclerView.Adapter<AlbumGridAdapter.AlbumGridViewHolder> {

    private List<Album2> albums;
    private final PlayerActionListener listener;
    private Context context;
    /**
     * Opaque value that is only echoed back to the listener with each click.
     */
    private int listType;

    public AlbumGridAdapter(Context context, ArrayList<Album2> items, PlayerActionListener listener, int listType) {
        albums = items;
        this.listener = listener;
        this.context = context;
        this.listType = listType;
    }

    @Override
    public AlbumGridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.album_item, parent, false);
        return new AlbumGridViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AlbumGridViewHolder holder, final int position) {
        // Stored on the holder so the click handler created below reads the Album2 currently bound
        // to this row.
        holder.album = albums.get(position);
        Picasso.with(context).load(holder.album.getArt()).placeholder(R.drawable.ic_album_white_24).into(holder.albumArt);

        holder.albumName.setText(holder.album.getName());
        // The song count is compared as trimmed text: "0" and "1" take "song", and any other value
        // takes "songs", including null. For example, " 1 " shows " 1  song".
        if (holder.album.getSongCount() != null && (holder.album.getSongCount().trim().equals("0") || holder.album.getSongCount().trim().equals("1")))
            holder.artistName.setText(holder.album.getSongCount() + " song");
        else holder.artistName.setText(holder.album.getSongCount() + " songs");

        // Position parity picks the background: 0, 2, 4 use finallight2 and 1, 3, 5 use
        // finallight12.
        holder.rootView.setBackgroundResource(position % 2 == 0 ? R.drawable.finallight2 : R.drawable.finallight12);

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onAlbumGridClick(holder.album, listType);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    /**
     * Takes a copy of the new list, so the caller may keep changing its own list, then tells the
     * RecyclerView that every row changed.
     */
    public void setAlbums(List<Album2> alist) {
        albums = new ArrayList<>();
        albums.addAll(alist);
        notifyDataSetChanged();
    }

    public class AlbumGridViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;
        public Album2 album;
        ImageView albumArt;
        TextView albumName;
        TextView artistName;

        public AlbumGridViewHolder(View view) {
            super(view);
            rootView = view;
            albumArt = view.findViewById(R.id.album_art);
            albumName = view.findViewById(R.id.album_name);
            artistName = view.findViewById(R.id.artist_name);
        }
    }
}
