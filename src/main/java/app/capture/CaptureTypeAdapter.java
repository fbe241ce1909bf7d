/*
 * Supplies ViewPager2 pages from the list of CaptureType values in types, creating one new
 * fragment for each entry. Each page's stable id is its enum ordinal, so getItemId and
 * containsItem agree and the pager can match saved fragments to entries when the list changes.
 */
package app.capture;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import fragments.DepthFragment;
import fragments.IMUFragment;
import fragments.LocFragment;
import fragments.OtherFragment;
import fragments.PoseFragment;
import fragments.VideoFragment;

import java.util.ArrayList;
import java.util.Iterator;

public final class CaptureTypeAdapter
extends FragmentStateAdapter {
    public ArrayList types;

    @Override
    public final boolean containsItem(long l) {
        // types are kept in ordinal order, so the search stops at the first id not below l
        Iterator iterator = this.types.iterator();
        while (iterator.hasNext()) {
            long l2 = ((CaptureType)iterator.next()).ordinal();
            if (l2 < l) continue;
            boolean bl = l2 == l;
            return bl;
        }
        return false;
    }

    @Override
    public final int getItemCount() {
        return this.types.size();
    }

    @Override
    public final long getItemId(int n) {
        return ((CaptureType)this.types.get(n)).ordinal();
    }

    @Override
    public final Fragment createFragment(int n) {
        switch ((CaptureType)this.types.get(n)) {
            case LOC: return new LocFragment();
            case VIDEO: return new VideoFragment();
            case DEPTH: return new DepthFragment();
            case IMU: return new IMUFragment();
            case POSE: return new PoseFragment();
            // OTHER lands in this default branch, along with any type not listed above.
            default: return new OtherFragment();
        }
    }

    public CaptureTypeAdapter(FragmentActivity activity) {
        super(activity);
    }
}
