/*
 * Shows songs as fragment_item rows, each with a title, an artist, album art through Picasso and
 * an overflow button. applyHighlight styles each row by comparing it with the song MusicService is
 * playing. A tap on a row goes to onSongClick, and a tap on the button goes to onSongMenuClick.
 * Both pass the bind-time position, listType and, for row taps, the adapter's live list.
 * Theme-based icon and tint are fixed at construction, while the song list can be replaced through
 * setSongs.
 */
package bass.booster.equalizermusic.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bass.booster.equalizermusic.AppState;
import bass.booster.equalizermusic.MusicService;
import bass.booster.equalizermusic.R;
import bass.booster.equalizermusic.Song;
import bass.booster.equalizermusic.callbacks.PlayerActionListener;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Song list rows with a highlight for the song that is playing. The overflow button shows only
 * when listType is 0.
 */
public class SongAdapter extends RecyclerView.Adapter<SongAdapter.SongViewHolder> {

    /**
     * The same list object is handed to onSongClick, so the listener sees this adapter's current
     * contents.
     */
    private List<Song> songs;
    private PlayerActionListener listener;
    private Context context;
    /**
     * Apart from controlling the overflow button, this value is passed back with each click.
     */
    private int listType;
    int iconRes, tintColor;

    /**
     * Icon and tint are chosen once, from AppState.themeIndex: 1 gives pink, 0 and any other
     * value give blue. A later change takes effect only in a new adapter.
     */
    public SongAdapter(Context context, ArrayList<Song> items, PlayerActionListener listener, int listType) {
        songs = items;
        this.listener = listener;
        this.context = context;
        this.listType = listType;

        if (AppState.themeIndex == 0) {
            iconRes = R.drawable.ic_more_vert_blue_24dp;
            tintColor = context.getResources().getColor(R.color.blue);
        } else if (AppState.themeIndex == 1) {
            iconRes = R.drawable.ic_more_vert_pink_24dp;
            tintColor = context.getResources().getColor(R.color.pink);
        } else {
            iconRes = R.drawable.ic_more_vert_blue_24dp;
            tintColor = context.getResources().getColor(R.color.blue);
        }
    }

    // Tints the row of the song that is currently playing, otherwise alternates row backgrounds
    private void applyHighlight(SongViewHolder holder, int position) {
        // The comparison is by song id against AppState.songs at currentIndex. A playing song is
        // therefore highlighted in any list that shows it, and only while the playback state is
        // play, not when paused.
        if (MusicService.currentIndex != -1 && AppState.songs.size() > MusicService.currentIndex && AppState.songs.get(MusicService.currentIndex).getId() == holder.song.getId() && MusicService.playbackState == MusicService.PlaybackState.play) {
            holder.rootView.setBackgroundResource(R.drawable.finallight1);
            holder.titleText.setTextColor(tintColor);
            holder.artistText.setTextColor(tintColor);
            holder.moreButton.setImageResource(iconRes);
        } else if (position % 2 == 0) {
            holder.rootView.setBackgroundResource(R.drawable.finallight2);
            holder.titleText.setTextColor(Color.WHITE);
            holder.artistText.setTextColor(Color.WHITE);
            holder.moreButton.setImageResource(R.drawable.ic_more_vert_white_24dp);
        } else {
            holder.rootView.setBackgroundResource(R.drawable.finallight12);
            holder.titleText.setTextColor(Color.WHITE);
            holder.artistText.setTextColor(Color.WHITE);
            holder.moreButton.setImageResource(R.drawable.ic_more_vert_white_24dp);
        }
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_item, parent, false);
        return new SongViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SongViewHolder holder, final int position) {
        // Kept on the holder so both click handlers report the song now bound.
        holder.song = songs.get(position);
        holder.titleText.setText(songs.get(position).getTitle());
        holder.artistText.setText(songs.get(position).getArtist());
        // Writes each bound title and artist to the debug log under a fixed tag.
        Log.d("MyItemRecyclerAdapter", "Tilte : " + songs.get(position).getTitle() + " Artist : " + songs.get(position).getArtist());
        Picasso.with(context).load(holder.song.getAlbumArt()).placeholder(R.drawable.ic_album_white_24).into(holder.albumArt);

        applyHighlight(holder, position);

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    // position is the value captured at bind time and is not looked up again when
                    // the tap happens.
                    listener.onSongClick(holder.song, position, listType, songs);
                }
            }
        });

        // Visibility is set in both branches because a reused holder would otherwise keep its
        // previous setting.
        if (listType == 0) {
            holder.moreButton.setVisibility(View.VISIBLE);
        } else {
            holder.moreButton.setVisibility(View.GONE);
        }

        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    // Passes the tapped button view itself along with the song, the bind-time
                    // position and listType.
                    listener.onSongMenuClick(v, holder.song, position, listType);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    /**
     * Copies the new songs into a fresh list, so the caller's list is no longer shared, then
     * rebinds every row.
     */
    public void setSongs(List<Song> slist) {
        songs = new ArrayList<>();
        songs.addAll(slist);
        notifyDataSetChanged();
    }

    public class SongViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;
        public Song song;
        TextView titleText, artistText;
        ImageView moreButton, albumArt;
        RelativeLayout container;

        public SongViewHolder(View view) {
            super(view);
            rootView = view;

            titleText = view.findViewById(R.id.litem1);
            artistText = view.findViewById(R.id.litem2);
            moreButton = view.findViewById(R.id.more);
            albumArt = view.findViewById(R.id.album_art);
            container = view.findViewById(R.id.songListLayout1);
        }

    }
}
