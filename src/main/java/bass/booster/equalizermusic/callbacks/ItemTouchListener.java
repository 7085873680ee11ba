/*
 * Adapter hooks for reordering rows by drag and for a completed swipe.
 */
package bass.booster.equalizermusic.callbacks;

import android.support.v7.widget.RecyclerView;

public interface ItemTouchListener {
    boolean onItemMove(int fromPosition, int toPosition);
    void onItemSwiped(int position, final RecyclerView.ViewHolder viewHolder);
}
