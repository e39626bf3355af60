// Stand-in for com.mindorks.placeholderview.SwipeViewBuilder (PlaceHolderView, not available here): sets up a
// SwipePlaceHolderView (how many cards it shows at once and how they look).
package com.mindorks.placeholderview;

public class SwipeViewBuilder {
    private final SwipePlaceHolderView swipeView;

    SwipeViewBuilder(SwipePlaceHolderView swipeView) {
        this.swipeView = swipeView;
    }

    public SwipeViewBuilder setDisplayViewCount(int displayViewCount) {
        swipeView.setDisplayViewCount(displayViewCount);
        return this;
    }

    public SwipeViewBuilder setSwipeDecor(SwipeDecor swipeDecor) {
        swipeView.setSwipeDecor(swipeDecor);
        return this;
    }
}
