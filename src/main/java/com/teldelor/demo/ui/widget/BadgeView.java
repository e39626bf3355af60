package com.teldelor.demo.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small count or label in white on a red pill. Made for a target view, it sits over the
 * target's end, hidden until show(): the target is moved into a FrameLayout that takes its place
 * and layout parameters in its parent (so the target must have a parent), and the badge is added to that frame. Inflated from XML
 * it is an ordinary view that its layout places.
 */
public class BadgeView extends TextView {

    private static final int BADGE_COLOR = Color.parseColor("#CCFF0000");
    private static final int PADDING_H_DIPS = 5;
    private static final int PADDING_V_DIPS = 1;
    private static final int MARGIN_DIPS = 4;

    public BadgeView(Context context, View target) {
        super(context);
        init();
        applyTo(target);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BadgeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private int dips(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private void init() {
        GradientDrawable background = new GradientDrawable();
        background.setColor(BADGE_COLOR);
        background.setCornerRadius(dips(8));
        setBackground(background);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setGravity(Gravity.CENTER);
        setPadding(dips(PADDING_H_DIPS), dips(PADDING_V_DIPS), dips(PADDING_H_DIPS), dips(PADDING_V_DIPS));
    }

    private void applyTo(View target) {
        setVisibility(View.GONE);
        ViewGroup parent = (ViewGroup) target.getParent();
        FrameLayout container = new FrameLayout(getContext());
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams targetParams = target.getLayoutParams();
        parent.removeView(target);
        parent.addView(container, index, targetParams);
        container.addView(target, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.CENTER_VERTICAL);
        params.setMarginEnd(dips(MARGIN_DIPS));
        container.addView(this, params);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
