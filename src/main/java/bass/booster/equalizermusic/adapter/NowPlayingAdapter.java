/*
 * Shows the now-playing queue, lets the user reorder it by drag and remove entries, and keeps
 * MusicService.currentIndex in step with those changes. Binding highlights the row whose song id
 * matches AppState.songs at currentIndex while playback is in the play state. The close button
 * either blocks removal (last song), asks before removing the current song, or removes at once. A
 * removal also drops the matching entry from AppState.playlistSongs when that list is in step with
 * the queue, and every removal is reported through onSongRemoved. onItemMove swaps two entries and
 * recomputes currentIndex from playingSong, so drags and removals both rewrite shared static state
 * in MusicService and AppState.
 */
package bass.booster.equalizermusic.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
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
import bass.booster.equalizermusic.callbacks.DragStartListener;
import bass.booster.equalizermusic.callbacks.ItemSelectionListener;
import bass.booster.equalizermusic.callbacks.ItemTouchListener;
import bass.booster.equalizermusic.callbacks.PlayerActionListener;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NowPlayingAdapter extends RecyclerView.Adapter<NowPlayingAdapter.NowPlayingViewHolder> implements ItemTouchListener {

    private List<Song> songs;
    private final PlayerActionListener listener;
    private final DragStartListener touchListener;
    /**
     * The song whose position onItemMove re-reads into MusicService.currentIndex. It is set in the
     * constructor and again each time a highlighted row is bound.
     */
    private Song playingSong = null;
    /**
     * popupContext builds the AlertDialogs; context supplies resources, Picasso and the
     * cleared-row colour.
     */
    private Context context, popupContext;
    private int listType;
    /**
     * Close icon and tint for the playing row, fixed once from AppState.themeIndex: 1 picks pink,
     * and 0 or any other value picks blue.
     */
    int iconRes, tintColor;

    public NowPlayingAdapter(Context context, Context popupContext, ArrayList<Song> items, PlayerActionListener listener, DragStartListener touchListener, int listType) {
        songs = items;
        this.listener = listener;
        this.context = context;
        this.popupContext = popupContext;
        this.touchListener = touchListener;
        this.listType = listType;

        // playingSong is taken only when currentIndex is inside AppState.songs (-1 means no current
        // song). Otherwise it stays null until a playing row is bound.
        if (MusicService.currentIndex != -1 && AppState.songs.size() > MusicService.currentIndex)
            playingSong = AppState.songs.get(MusicService.currentIndex);

        if (AppState.themeIndex == 0) {
            iconRes = R.drawable.ic_close_blue_24dp;
            tintColor = context.getResources().getColor(R.color.blue);
        } else if (AppState.themeIndex == 1) {
            iconRes = R.drawable.ic_close_pink_24dp;
            tintColor = context.getResources().getColor(R.color.pink);
        } else {
            iconRes = R.drawable.ic_close_blue_24dp;
            tintColor = context.getResources().getColor(R.color.blue);
        }
    }

    @Override
    public NowPlayingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.now_playing_recycler_item, parent, false);
        return new NowPlayingViewHolder(view);
    }

    /**
     * Returns the live list, not a copy, so callers see drags and removals.
     */
    public List<Song> getSongs() {
        return songs;
    }

    @Override
    public void onBindViewHolder(final NowPlayingViewHolder holder, final int position) {
        holder.song = songs.get(position);
        holder.titleText.setText(songs.get(position).getTitle());
        holder.artistText.setText(songs.get(position).getArtist());
        Picasso.with(context).load(holder.song.getAlbumArt()).placeholder(R.drawable.ic_album_white_24).into(holder.albumArt);

        // The highlight needs three things: currentIndex inside AppState.songs, an equal song id,
        // and the play state. A paused current song therefore gets the plain alternating style. A
        // highlighted bind also updates playingSong.
        if (MusicService.currentIndex != -1 && AppState.songs.size() > MusicService.currentIndex && AppState.songs.get(MusicService.currentIndex).getId() == holder.song.getId() && MusicService.playbackState == MusicService.PlaybackState.play) {
            playingSong = holder.song;
            holder.rootView.setBackgroundResource(R.drawable.finallight1);
            holder.titleText.setTextColor(tintColor);
            holder.artistText.setTextColor(tintColor);
            holder.moreButton.setImageResource(iconRes);
        } else if (position % 2 == 0) {
            holder.rootView.setBackgroundResource(R.drawable.finallight2);
            holder.titleText.setTextColor(Color.WHITE);
            holder.artistText.setTextColor(Color.WHITE);
            holder.moreButton.setImageResource(R.drawable.ic_close_white_24dp);
        } else {
            holder.rootView.setBackgroundResource(R.drawable.finallight12);
            holder.titleText.setTextColor(Color.WHITE);
            holder.artistText.setTextColor(Color.WHITE);
            holder.moreButton.setImageResource(R.drawable.ic_close_white_24dp);
        }

        // Removes the song from the now playing queue
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is found at click time because drags and earlier removals can shift
                // the song after this row was bound. A result of -1 means it is already gone.
                final int i = songs.indexOf(holder.song);
                if (i == -1) return;

                // With one song left, nothing is removed: a dialog explains this and currentIndex
                // is set to 0.
                if (songs.size() == 1) {
                    new AlertDialog.Builder(popupContext, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth)
                            .setMessage(R.string.you_cant_empty_nowplaying)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    MusicService.currentIndex = 0;
                    return;
                }

                if (MusicService.currentIndex != -1) {
                    // The current song is identified by id in AppState.songs at currentIndex.
                    // Removing it needs a Yes in the dialog, and this handler returns right after
                    // showing it, so any removal happens only in the Yes callback.
                    if (holder.song.getId() == AppState.songs.get(MusicService.currentIndex).getId()) {
                        new AlertDialog.Builder(popupContext, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth)
                                .setMessage(R.string.this_song_is_currently_playing)
                                .setNegativeButton(R.string.no, null)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (listener != null) {
                                            // Removes only the first playlistSongs entry with the
                                            // same id, if one exists. This runs only when
                                            // playlistSongs is non-null and non-empty.
                                            if(AppState.playlistSongs != null && AppState.playlistSongs.size() > 0)
                                            {
                                                long id = songs.get(i).getId();
                                                int index = -1;
                                                for (int j = 0; j < AppState.playlistSongs.size(); j++) {
                                                    if (AppState.playlistSongs.get(j).getId() == id) {
                                                        index = j;
                                                        break;
                                                    }
                                                }

                                                if (index != -1)
                                                    AppState.playlistSongs.remove(index);
                                            }
                                            // Saves and refreshes the service before resetting
                                            // currentIndex to 0 and dropping the row. The removal
                                            // is then reported with false as the second argument.
                                            AppState.musicService.save();
                                            AppState.musicService.refresh();
                                            MusicService.currentIndex = 0;
                                            songs.remove(i);
                                            notifyItemRemoved(i);
                                            listener.onSongRemoved(holder.song, false);
                                        }
                                    }
                                }).show();
                        return;
                    }
                }

                // When the adapter's list and AppState.songs differ in size, the row is removed
                // and reported with true, and playlistSongs and currentIndex are left alone. When
                // the sizes match, the branch below keeps both in step.
                if (songs.size() != AppState.songs.size()) {
                    songs.remove(i);
                    notifyItemRemoved(i);
                    listener.onSongRemoved(holder.song, true);
                } else {
                    // songs.size() > currentIndex holds for any valid index and also for -1, so
                    // this branch is skipped only when the listener is null or currentIndex lies
                    // past the end of the queue.
                    if (null != listener && songs.size() > MusicService.currentIndex) {

                        if(AppState.playlistSongs != null && AppState.playlistSongs.size() > 0)
                        {
                            long id = songs.get(i).getId();
                            int index = -1;
                            for (int j = 0; j < AppState.playlistSongs.size(); j++) {
                                if (AppState.playlistSongs.get(j).getId() == id) {
                                    index = j;
                                    break;
                                }
                            }

                            if (index != -1)
                                AppState.playlistSongs.remove(index);
                        }

                        // Keep the current index pointing at the same song after removal; with no
                        // current song (-1) it stays -1.
                        Song currentSong = MusicService.currentIndex == -1 ? null : songs.get(MusicService.currentIndex);
                        songs.remove(i);
                        notifyItemRemoved(i);
                        // Example: queue A,B,C,D with C playing at index 2. Removing A keeps
                        // currentSong = C, and indexOf(C) now gives 1.
                        MusicService.currentIndex = songs.indexOf(currentSong);

                        listener.onSongRemoved(holder.song, false);
                    }
                }
            }
        });

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    // Looks up the position at click time, so the index reported after a drag is
                    // the song's current place.
                    int songIndex = songs.indexOf(holder.song);
                    listener.onSongSecondaryClick(holder.song, songIndex, listType, songs);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    public void setSongs(List<Song> alist) {
        songs = new ArrayList<>();
        songs.addAll(alist);
        notifyDataSetChanged();
    }

    /**
     * Example: with playingSong at position 1, dragging from 0 to 1 swaps the two entries, and
     * indexOf then sets currentIndex to 0. If playingSong is null or not in the list, currentIndex
     * becomes -1.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        Collections.swap(songs, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        if (null != listener) {
            listener.onSongsChanged(songs);
        }
        MusicService.currentIndex = songs.indexOf(playingSong);
        return true;
    }

    /**
     * A swipe leaves the list unchanged; removal goes only through the close button.
     */
    @Override
    public void onItemSwiped(int position, RecyclerView.ViewHolder holder) {

    }

    public class NowPlayingViewHolder extends RecyclerView.ViewHolder implements ItemSelectionListener {
        public final View rootView;
        public Song song;
        TextView titleText, artistText;
        ImageView moreButton, albumArt;
        RelativeLayout container;

        public NowPlayingViewHolder(View view) {
            super(view);
            rootView = view;

            titleText = view.findViewById(R.id.litem1);
            artistText = view.findViewById(R.id.litem2);
            moreButton = view.findViewById(R.id.more);
            albumArt = view.findViewById(R.id.album_art);
            container = view.findViewById(R.id.songListLayout1);
        }

        /**
         * Through ItemSelectionListener, a selected row turns light grey and a cleared row takes
         * the transBlack colour.
         */
        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemCleared() {
            itemView.setBackgroundColor(context.getResources().getColor(R.color.transBlack));
        }
    }
}
