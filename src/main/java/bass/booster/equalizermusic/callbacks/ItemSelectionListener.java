/*
 * Row hooks for when a drag or swipe picks the row up, then releases it.
 */
package bass.booster.equalizermusic.callbacks;

public interface ItemSelectionListener {
    void onItemSelected();

    void onItemCleared();
}
