/*
 * Builds a horizontal row of two borderless buttons in code and offers setters for each button's
 * text, start icon, click listener and enabled state. Each constructor calls init, which creates
 * both buttons, adds them with equal weight and then colours their text through setStyle. setStyle
 * overrides the parent's colouring hook and builds one colour list that both buttons share, so a
 * disabled button dims its text without further calls.
 */
package com.teldelor.demo.ui.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.ColorUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;

import com.teldelor.demo.tools.ColorManager;

/**
 * A row of two buttons of equal width, left (L) and right (R), each with a text and an optional
 * icon before it. The buttons are made here in code; their text takes the secondary font colour.
 */
public class EPDoubleButtonLayout extends ColorizedLinearLayout {

    /**
     * Gap between a button's icon and its text, in dp; createButton converts it to pixels.
     */
    private static final int ICON_PADDING_DIPS = 8;

    private Button lButton;
    private Button rButton;

    public EPDoubleButtonLayout(Context context) {
        super(context);
        init(context);
    }

    public EPDoubleButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EPDoubleButtonLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        lButton = createButton(context);
        rButton = createButton(context);
        // Width 0 with weight 1 on both buttons splits the row's width evenly between them,
        // whatever their text.
        addView(lButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(rButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        // In the layout editor the buttons keep the style's default text colour.
        if (!isInEditMode()) {
            setStyle();
        }
    }

    private Button createButton(Context context) {
        Button button = new Button(context, null, android.R.attr.borderlessButtonStyle);
        button.setGravity(Gravity.CENTER);
        button.setAllCaps(false);
        button.setBackgroundColor(Color.TRANSPARENT);
        // At a density of 2, the 8 dp become 16 px; the cast drops any fraction.
        button.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                ICON_PADDING_DIPS, getResources().getDisplayMetrics()));
        return button;
    }

    /**
     * A disabled button shows its text at half opacity.
     */
    @Override
    protected void setStyle() {
        int color = ColorManager.getSecondaryFontColor();
        // The first matching state set wins: the disabled set comes first, and the empty set
        // catches every other state. For an opaque colour, alpha 255 becomes 127.
        ColorStateList textColors = new ColorStateList(
                new int[][] { new int[] { -android.R.attr.state_enabled }, new int[0] },
                new int[] { ColorUtils.setAlphaComponent(color, Color.alpha(color) / 2), color });
        lButton.setTextColor(textColors);
        rButton.setTextColor(textColors);
    }

    public String getLButtonText() {
        return lButton.getText().toString();
    }

    public void setLButtonText(String text) {
        lButton.setText(text);
    }

    public String getRButtonText() {
        return rButton.getText().toString();
    }

    public void setRButtonText(String text) {
        rButton.setText(text);
    }

    /**
     * Shows the icon before the left button's text; null removes it.
     */
    public void addIconLButton(Drawable icon) {
        // Intrinsic bounds size the icon by its own width and height, so it needs no setBounds
        // call first.
        lButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
    }

    public void addIconRButton(Drawable icon) {
        rButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
    }

    public void setOnClickListenerLButton(OnClickListener listener) {
        lButton.setOnClickListener(listener);
    }

    public void setOnClickListenerRButton(OnClickListener listener) {
        rButton.setOnClickListener(listener);
    }

    /**
     * Disabling also switches the text to the dimmed colour from the list built in setStyle.
     */
    public void setEnableLButton(boolean enable) {
        lButton.setEnabled(enable);
    }

    public void setEnableRButton(boolean enable) {
        rButton.setEnabled(enable);
    }
}
