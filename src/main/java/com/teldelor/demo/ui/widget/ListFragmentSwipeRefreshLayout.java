/*
 * SwipeRefreshLayout that decides whether a pull-down may start a refresh by asking an assigned
 * ListView, rather than its direct child, whether it can still scroll up.
 */
package com.teldelor.demo.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {
    /**
     * The owner must set this before touch handling calls canChildScrollUp.
     */
    public ListView listView;

    public ListFragmentSwipeRefreshLayout(Context context) {
        super(context);
    }

    public ListFragmentSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canChildScrollUp() {
        if (listView.getVisibility() == View.VISIBLE) {
            return canListViewScrollUp(listView);
        }
        // A hidden or gone list never blocks the refresh gesture.
        return false;
    }

    private static boolean canListViewScrollUp(ListView listView) {
        // negative direction checks whether the list can still scroll toward its top
        return ViewCompat.canScrollVertically(listView, -1);
    }
}
