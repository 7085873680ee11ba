/*
 * Shows Folder objects as folder_item rows. Each row names the folder by the last segment of its
 * path and counts the songs it holds. Rows alternate backgrounds by position parity, and a tap
 * passes the bound folder and listType to PlayerActionListener.onFolderClick. The constructor's
 * list is shared with the caller, while setFolders installs a private copy and refreshes all rows.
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
import bass.booster.equalizermusic.model.Folder;

import java.util.ArrayList;
import java.util.List;

public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderViewHolder> {

    private List<Folder> folders;
    private final PlayerActionListener listener;
    private Context context;
    /**
     * Handed back unchanged with each folder click.
     */
    private int listType;

    public FolderAdapter(Context context, ArrayList<Folder> items, PlayerActionListener listener, int listType) {
        folders = items;
        this.listener = listener;
        this.context = context;
        this.listType = listType;
    }

    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.folder_item, parent, false);
        return new FolderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final FolderViewHolder holder, final int position) {
        holder.folder = folders.get(position);

        // Show only the last path segment as the folder name
        String name = holder.folder.getPath().substring(holder.folder.getPath().lastIndexOf("/") + 1);
        // For example, the path /storage/Music/Rock gives "Rock". A path with no slash has
        // lastIndexOf of -1, so substring starts at 0 and the whole path is shown.
        holder.albumName.setText(name);

        // The count is the size of the folder's song list, so it always reflects the list itself.
        // 0 and 1 take "song", e.g. "1 song", and 2 or more take "songs".
        int l = holder.folder.getSongs().size();
        if (l == 0 || l == 1)
            holder.artistName.setText(l + " song");
        else holder.artistName.setText(l + " songs");

        // Even rows use finallight2 and odd rows finallight12.
        holder.rootView.setBackgroundResource(position % 2 == 0 ? R.drawable.finallight2 : R.drawable.finallight12);

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onFolderClick(holder.folder, listType);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    /**
     * Copies the given folders into a new list before rebinding, which detaches the adapter from
     * the caller's list.
     */
    public void setFolders(List<Folder> flist) {
        folders = new ArrayList<>();
        folders.addAll(flist);
        notifyDataSetChanged();
    }

    public class FolderViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;
        public Folder folder;
        ImageView albumArt;
        TextView albumName;
        TextView artistName;

        public FolderViewHolder(View view) {
            super(view);
            rootView = view;
            albumArt = view.findViewById(R.id.album_art);
            albumName = view.findViewById(R.id.album_name);
            artistName = view.findViewById(R.id.artist_name);
        }

    }
}
