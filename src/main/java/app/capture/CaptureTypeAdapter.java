package app.capture;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.Iterator;

public final class CaptureTypeAdapter
extends FragmentStateAdapter {
    public ArrayList types;

    @Override
    public final boolean o(long l) {
        // types are kept in ordinal order, so the search stops at the first id not below l
        Iterator iterator = this.types.iterator();
        while (iterator.hasNext()) {
            long l2 = ((CaptureType)iterator.next()).ordinal();
            // Ids below l are skipped and the first id not below l decides. The list must
            // therefore stay sorted by ordinal, or a present id can be reported missing.
            if (l2 < l) continue;
            boolean bl = l2 == l;
            return bl;
        }
        return false;
    }

    @Override
    public final int c() {
        return this.types.size();
    }

    @Override
    public final long d(int n) {
        // The item id is the enum ordinal, so each type keeps its id wherever it sits in the list.
        return ((CaptureType)this.types.get(n)).ordinal();
    }

    public CaptureTypeAdapter(FragmentActivity activity) {
        super(activity);
    }
}
