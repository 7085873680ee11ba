/*
 * Backs a RecyclerView of songs, binding title, artist and Picasso album art per row and reporting
 * taps, the more button, drags and swipe removals to a ListActionListener. It implements
 * ItemTouchListener so a TouchCallback can drive it: onItemMove swaps entries in the live list,
 * and onItemSwiped puts off the real removal until the Snackbar it shows is dismissed without its
 * undo action. In viewMode 4 the trailing icon is a drag handle that starts a drag on touch;
 * otherwise a tap on it is reported through onMoreClick. The row whose song MusicService is
 * playing gets the theme accent chosen in the constructor.
 */
package bass.booster.equalizermusic.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import bass.booster.equalizermusic.callbacks.ListActionListener;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SongListAdapter extends RecyclerView.Adapter<SongListAdapter.SongViewHolder>
        implements ItemTouchListener {
    /**
     * Log tag for the Snackbar dismissal messages.
     */
    private final String tag = "SecondRecyclerAdapter";
    private final ListActionListener listener;
    private final DragStartListener dragStartListener;
    /**
     * The most recent swipe Snackbar; each swipe replaces it.
     */
    Snackbar snackbar;
    /**
     * The list passed to the constructor, not a copy; drags and removals change it in place.
     */
    private List<Song> songs;
    private Context context;
    /**
     * 4 turns the more button into a drag handle; the value is also passed to onItemClick as mode.
     */
    private int viewMode;
    private int selectedPosition = -1;
    private int lastDismissedState;
    /**
     * Set once in the constructor from AppState.themeIndex and used to highlight the playing row.
     */
    int moreIconRes, dragIconRes, accentColor;
    ArrayList<Integer> recentPositions = new ArrayList<>();


    /**
     * An empty list calls onListEmpty at once, before any row is bound, so listener must not be
     * null here.
     */
    public SongListAdapter(Context context, ArrayList<Song> arr, ListActionListener listener,
                           DragStartListener dragStartListener, int viewMode) {
        this.songs = arr;
        this.listener = listener;
        this.context = context;
        this.dragStartListener = dragStartListener;
        this.viewMode = viewMode;
        if (arr.size() == 0)
            this.listener.onListEmpty();

        // A themeIndex of 1 selects pink icons and accent. 0 and every other value select
        // blue.
        if (AppState.themeIndex == 0) {
            moreIconRes = R.drawable.ic_more_vert_blue_24dp;
            dragIconRes = R.drawable.ic_drag_handle_blue_24dp;
            accentColor = context.getResources().getColor(R.color.blue);
        } else if (AppState.themeIndex == 1) {
            moreIconRes = R.drawable.ic_more_vert_pink_24dp;
            dragIconRes = R.drawable.ic_drag_handle_pink_24dp;
            accentColor = context.getResources().getColor(R.color.pink);
        } else {
            moreIconRes = R.drawable.ic_more_vert_blue_24dp;
            dragIconRes = R.drawable.ic_drag_handle_blue_24dp;
            accentColor = context.getResources().getColor(R.color.blue);
        }
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        return new SongViewHolder(LayoutInflater.from(parent.getContext()).
                inflate(R.layout.second_activity_frament_recycler_item, parent, false));
    }

    /**
     * Returns the live list, including any reordering made by drags.
     */
    public List<Song> getSongs() {
        return songs;
    }

    /**
     * The swiped row is not removed here; the song is captured by reference so later lookups use
     * indexOf, which still finds it if other rows moved meanwhile.
     */
    @Override
    public void onItemSwiped(final int position, final RecyclerView.ViewHolder viewHolder) {
        final Song song = songs.get(position);
        snackbar = Snackbar.make(viewHolder.itemView, "Item removed", Snackbar.LENGTH_LONG)
                .setAction("undo", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // animate the item back to
                        // its position
                        int position = songs.indexOf(song);
                        // The song was never removed, so rebinding its position redraws the row in
                        // place.
                        notifyItemChanged(position);
                    }
                })
                .setCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        super.onDismissed(snackbar, event);
                        // The position must be read before songs.remove, which shifts every later
                        // entry down by one.
                        int position = songs.indexOf(song);
                        Log.d(tag, "SnackBar dismissed : " + lastDismissedState);

                        // Any dismissal other than pressing undo, such as timeout, a swipe of the
                        // Snackbar or a newer Snackbar replacing it, commits the removal: the
                        // listener is told first, then the song leaves the list and its row is
                        // animated out.
                        if (event != DISMISS_EVENT_ACTION)
                        {
                            Log.d(tag, "SnackBar not dismissed by click event");
                            listener.onItemRemoved(song);
                            songs.remove(song);
                            notifyItemRemoved(position);
                        }

                    }
                });
        snackbar.show();
    }

    @Override
    public void onBindViewHolder(final SongViewHolder holder, final int position) {
        // Holders are reused, so song, text, art, the button listener, colours and icons are all
        // reset on every bind.
        holder.song = songs.get(position);
        holder.titleText.setText(songs.get(position).getTitle());
        holder.artistText.setText(songs.get(position).getArtist());
        Picasso.with(context).load(holder.song.getAlbumArt()).placeholder(R.drawable.ic_album_white_24).into(holder.albumArt);
        if (viewMode == 4) {
            holder.moreButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The drag starts on the first finger-down on the handle rather than after a
                    // long press; returning false leaves the event to other handlers.
                    if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                        dragStartListener.onStartDrag(holder);
                    }
                    return false;
                }
            });
        } else {
            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onMoreClick(view, holder.song, songs.indexOf(holder.song));
                }
            });
        }

        // A row is highlighted only when its id matches the song at MusicService.currentIndex
        // and the player is playing, so a paused song looks like any other row. Both branches set
        // every colour and icon because holders are reused and would otherwise keep a previous
        // row's look.
        if (MusicService.currentIndex != -1 && AppState.songs.size() > MusicService.currentIndex && AppState.songs.get(MusicService.currentIndex).getId()==holder.song.getId()
                && MusicService.playbackState == MusicService.PlaybackState.play) {
            holder.rootView.setBackgroundColor(Color.WHITE);
            holder.titleText.setTextColor(accentColor);
            holder.artistText.setTextColor(accentColor);
            if (viewMode == 4) {
                holder.moreButton.setImageResource(dragIconRes);
            } else {
                holder.moreButton.setImageResource(moreIconRes);
            }
        } else {
            holder.rootView.setBackgroundColor(context.getResources().getColor(R.color.transBlack));
            holder.titleText.setTextColor(Color.WHITE);
            holder.artistText.setTextColor(Color.WHITE);
            if (viewMode == 4) {
                holder.moreButton.setImageResource(R.drawable.ic_drag_handle_black_24dp);
            } else {
                holder.moreButton.setImageResource(R.drawable.ic_more_vert_white_24dp);
            }
        }
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Requests a full rebind, which runs on a later layout pass, so every row's
                    // highlight is checked again against MusicService.
                    notifyDataSetChanged();
                    // The index comes from the song rather than from position, which may be stale
                    // after drags or removals.
                    int songIndex = songs.indexOf(holder.song);
                    listener.onItemClick(holder.song, songIndex, viewMode, songs);
                }
            }
        });

    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // ItemTouchHelper calls onMove for each row the dragged row passes, so a drag from 0 to 3
        // arrives as swaps 0 and 1, then 1 and 2, then 2 and 3, each moving the song one place.
        Collections.swap(songs, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        // Every move is reported as accepted.
        return true;
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    /**
     * Answers TouchCallback's selection events: light grey while dragged or swiped, then the
     * normal translucent background when released.
     */
    public class SongViewHolder extends RecyclerView.ViewHolder implements ItemSelectionListener {
        public final View rootView;
        TextView titleText;
        TextView artistText;
        ImageView moreButton, albumArt;
        RelativeLayout songLayout;
        public Song song;

        public SongViewHolder(View view) {
            super(view);
            rootView = view;
            titleText = view.findViewById(R.id.litem1);
            artistText = view.findViewById(R.id.litem2);
            moreButton = view.findViewById(R.id.more);
            albumArt = view.findViewById(R.id.album_art);
            songLayout = view.findViewById(R.id.songListLayout1);
        }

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
