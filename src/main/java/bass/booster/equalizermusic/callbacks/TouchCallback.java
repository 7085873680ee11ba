/*
 * Connects ItemTouchHelper gestures to an ItemTouchListener: each drag step calls onItemMove with
 * the two adapter positions, and a completed swipe calls onItemSwiped. Holders that implement
 * ItemSelectionListener are told when a gesture picks them up and when it ends, so they can change
 * their look. Long press always starts a drag, while swiping is allowed only when the constructor
 * flag is set and the layout is not a grid. During a swipe the row fades with distance, and
 * clearView restores full opacity on the reused view.
 */
package bass.booster.equalizermusic.callbacks;

import android.graphics.Canvas;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * This will handle swipe and drag among the song list items
 * and notify the listener about the changes.
 */
public class TouchCallback extends ItemTouchHelper.Callback {
    private final ItemTouchListener listener;
    /**
     * Returned by isItemViewSwipeEnabled; when false no swipe starts, even in a list layout.
     */
    private boolean swipeEnabled;

    public TouchCallback(ItemTouchListener listener, boolean swipeEnabled) {
        super();
        this.listener = listener;
        this.swipeEnabled = swipeEnabled;
    }

    @Override
    public void clearView(RecyclerView recyclerView,
                          RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Resets the alpha lowered in onChildDraw, because the reused view would otherwise stay
        // faded when it shows another row or an undone swipe.
        viewHolder.itemView.setAlpha(1.0f);
        // Pairs with onSelectedChanged, which reports the start of the gesture; this reports its
        // end.
        if (viewHolder instanceof ItemSelectionListener) {
            ItemSelectionListener itemViewHolder = (ItemSelectionListener) viewHolder;
            itemViewHolder.onItemCleared();
        }
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Grids drag in all four directions without swiping;
        // lists drag up and down and swipe sideways
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN
                    | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            final int swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        } else {
            final int dragFlags = ItemTouchHelper.DOWN | ItemTouchHelper.UP;
            final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
            return makeMovementFlags(dragFlags, swipeFlags);
        }
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return swipeEnabled;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView,
                            RecyclerView.ViewHolder viewHolder, float dX, float dY,
                            int actionState, boolean isCurrentlyActive) {
        // Alpha falls linearly with distance: on a 1000-pixel-wide row, a dX of 250 or -250 gives
        // 0.75, and a full-width swipe gives 0.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Fade the item out as it is swiped away
            final float alpha = 1.0f - Math.abs(dX) / viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
        }
        else super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState,
                isCurrentlyActive);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView,
                          RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Refuses moves between rows of different view types, so the listener only swaps like
        // rows.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }
        // Adapter positions are read at call time, so they already reflect the swap made by the
        // previous drag step.
        listener.onItemMove(source.getAdapterPosition(),
                target.getAdapterPosition());
        return true;
    }


    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Only the start of a drag or swipe is handled here; the idle call that ends a gesture is
        // left to clearView.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof ItemSelectionListener) {
                ItemSelectionListener itemViewHolder = (ItemSelectionListener) viewHolder;
                itemViewHolder.onItemSelected();
            }
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Passes the row's current adapter position; the adapter decides when the item is really
        // removed.
        listener.onItemSwiped(viewHolder.getAdapterPosition(), viewHolder);
    }

}
