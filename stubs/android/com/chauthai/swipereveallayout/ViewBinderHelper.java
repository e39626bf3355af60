// Stand-in for com.chauthai.swipereveallayout.ViewBinderHelper (SwipeRevealLayout, not available here): keeps
// which rows (by id) are open while their SwipeRevealLayouts are recycled, can keep only one open at a time,
// and saves and restores those states in a Bundle.
package com.chauthai.swipereveallayout;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ViewBinderHelper {
    private static final String BUNDLE_OPEN_IDS = "ViewBinderHelper.openIds";

    private final Set<String> openIds = new LinkedHashSet<>();
    private final Map<String, SwipeRevealLayout> layouts = new HashMap<>();
    private boolean openOnlyOne;

    public void setOpenOnlyOne(boolean openOnlyOne) {
        this.openOnlyOne = openOnlyOne;
    }

    /** Shows the row with this id in the layout, open or closed as it was left. */
    public void bind(SwipeRevealLayout layout, final String id) {
        layouts.values().remove(layout);
        layouts.put(id, layout);

        layout.setStateListener(null);
        if (openIds.contains(id)) {
            layout.open(false);
        } else {
            layout.close(false);
        }
        layout.setStateListener(new SwipeRevealLayout.StateListener() {
            @Override
            public void onOpenChanged(SwipeRevealLayout changed, boolean open) {
                if (open) {
                    if (openOnlyOne) closeOthers(id);
                    openIds.add(id);
                } else {
                    openIds.remove(id);
                }
            }
        });
    }

    private void closeOthers(String id) {
        for (String other : new ArrayList<>(openIds)) {
            if (other.equals(id)) continue;
            openIds.remove(other);
            SwipeRevealLayout layout = layouts.get(other);
            if (layout != null) layout.close(true);
        }
    }

    public void saveStates(Bundle outState) {
        outState.putStringArrayList(BUNDLE_OPEN_IDS, new ArrayList<>(openIds));
    }

    public void restoreStates(Bundle inState) {
        ArrayList<String> ids = inState.getStringArrayList(BUNDLE_OPEN_IDS);
        if (ids != null) {
            openIds.clear();
            openIds.addAll(ids);
        }
    }
}
