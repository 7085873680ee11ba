/*
 * Keeps a position-indexed cache of the fragments that the state pager adapter currently has live,
 * so callers can reach a page's fragment through getCachedFragment. instantiateItem records each
 * fragment when the pager creates or restores it. destroyItem drops it before the base class tears
 * it down, so an absent or destroyed position returns null.
 */
package bass.booster.equalizermusic;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

public abstract class CachedFragmentPagerAdapter extends FragmentStatePagerAdapter {
    private SparseArray<Fragment> fragmentCache;

    public CachedFragmentPagerAdapter(FragmentManager mgr) {
        super(mgr);
        fragmentCache = new SparseArray<>();
    }

    public Fragment getCachedFragment(int position) {
        return fragmentCache.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragmentCache.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment)super.instantiateItem(container, position);
        fragmentCache.put(position, fragment);
        return fragment;
    }
}
