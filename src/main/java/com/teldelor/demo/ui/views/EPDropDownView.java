/*
 * Collapsible section in which a button shows or hides the drop_view container, and the button's
 * right-hand arrow flips between down and up to match. isShowDropView records the open state.
 * addIconButton adds an optional left icon, which is kept whenever the arrow is swapped. setStyle
 * tints both arrows and the button text with the secondary tint color, at creation and on each
 * color update.
 */
package com.teldelor.demo.ui.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.teldelor.demo.R;
import com.teldelor.demo.tools.ColorManager;

public class EPDropDownView extends ColorizedLinearLayout {

    private Button button;
    private LinearLayout dropView;
    private LayoutInflater inflater;
    private Context context;
    private Drawable arrowDown;
    private Drawable arrowUp;
    private Drawable icon;
    /**
     * Starts false, so the first click shows the drop view.
     */
    private boolean isShowDropView = false;
    private final static Integer TEXT_PADDING = 8;

    public EPDropDownView(final Context context) {
        super(context);
        init(context);
    }

    public EPDropDownView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EPDropDownView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        arrowUp = getResources().getDrawable(R.drawable.arrow_up);
        arrowDown = getResources().getDrawable(R.drawable.arrow_down);
        // There is no left icon until addIconButton is called.
        icon = null;

        inflater.inflate(R.layout.ep_drop_down_view, this, true);
        button = findViewById(R.id.button_save);
        dropView = findViewById(R.id.drop_view);
        this.setOrientation(LinearLayout.VERTICAL);
        button.setCompoundDrawablesWithIntrinsicBounds(icon, null, arrowDown, null);

        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isShowDropView) {
                    dropView.setVisibility(View.GONE);
                    button.setCompoundDrawablesWithIntrinsicBounds(icon, null, arrowDown, null);
                } else {
                    dropView.setVisibility(View.VISIBLE);
                    button.setCompoundDrawablesWithIntrinsicBounds(icon, null, arrowUp, null);
                }
                // XOR with true flips the flag after the views are updated.
                isShowDropView = isShowDropView ^ true;
            }
        });
        // Called last because it needs the arrows and the button already set.
        setStyle();
    }

    public void setButtonTitle(String title) {
        button.setText(title);
    }

    public void addIconButton(Drawable icon) {
        this.icon = icon;
        button.setCompoundDrawablesWithIntrinsicBounds(this.icon, null, arrowDown, null);
    }

    @Override
    protected void setStyle() {
        // Tinting the arrow drawables changes the very ones the button shows, so no new
        // setCompoundDrawables call is needed.
        arrowDown.setColorFilter(ColorManager.getSecondaryTintColor(), PorterDuff.Mode.MULTIPLY);

        arrowUp.setColorFilter(ColorManager.getSecondaryTintColor(), PorterDuff.Mode.MULTIPLY);

        button.setTextColor(ColorManager.getSecondaryTintColor());
    }

}
