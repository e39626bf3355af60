// Stand-in for com.mindorks.placeholderview.SwipeDecor (PlaceHolderView, not available here): how
// SwipePlaceHolderView sizes, places and stacks its cards, and the message layouts shown while swiping.
package com.mindorks.placeholderview;

import android.view.Gravity;
import android.view.ViewGroup;

public class SwipeDecor {
    private int viewWidth = ViewGroup.LayoutParams.MATCH_PARENT;
    private int viewHeight = ViewGroup.LayoutParams.MATCH_PARENT;
    private int viewGravity = Gravity.CENTER;
    private int paddingTop;
    private float relativeScale;
    private int swipeInMsgLayoutId;
    private int swipeOutMsgLayoutId;

    public SwipeDecor setViewWidth(int viewWidth) {
        this.viewWidth = viewWidth;
        return this;
    }

    public SwipeDecor setViewHeight(int viewHeight) {
        this.viewHeight = viewHeight;
        return this;
    }

    public SwipeDecor setViewGravity(int viewGravity) {
        this.viewGravity = viewGravity;
        return this;
    }

    /** Space in pixels above the cards. */
    public SwipeDecor setPaddingTop(int paddingTop) {
        this.paddingTop = paddingTop;
        return this;
    }

    /** Each card below the top one is drawn this fraction smaller than the card above it. */
    public SwipeDecor setRelativeScale(float relativeScale) {
        this.relativeScale = relativeScale;
        return this;
    }

    /** Layout shown over the top card while it is dragged or swiped in. */
    public SwipeDecor setSwipeInMsgLayoutId(int swipeInMsgLayoutId) {
        this.swipeInMsgLayoutId = swipeInMsgLayoutId;
        return this;
    }

    /** Layout shown over the top card while it is dragged or swiped out. */
    public SwipeDecor setSwipeOutMsgLayoutId(int swipeOutMsgLayoutId) {
        this.swipeOutMsgLayoutId = swipeOutMsgLayoutId;
        return this;
    }

    int getViewWidth() {
        return viewWidth;
    }

    int getViewHeight() {
        return viewHeight;
    }

    int getViewGravity() {
        return viewGravity;
    }

    int getPaddingTop() {
        return paddingTop;
    }

    float getRelativeScale() {
        return relativeScale;
    }

    int getSwipeInMsgLayoutId() {
        return swipeInMsgLayoutId;
    }

    int getSwipeOutMsgLayoutId() {
        return swipeOutMsgLayoutId;
    }
}
