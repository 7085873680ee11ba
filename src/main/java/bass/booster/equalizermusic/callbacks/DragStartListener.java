/*
 * Lets a list ask its host to start dragging a given row.
 */
package bass.booster.equalizermusic.callbacks;

import android.support.v7.widget.RecyclerView;

public interface DragStartListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
