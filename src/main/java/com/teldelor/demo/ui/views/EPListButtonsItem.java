/*
 * A button that inherits everything from EPButton. Its constructors pass straight through, and its
 * color preparation only runs the parent's version.
 */
package com.teldelor.demo.ui.views;

import android.content.Context;
import android.util.AttributeSet;

public class EPListButtonsItem extends EPButton {
    public EPListButtonsItem(Context context) {
        super(context);
    }

    public EPListButtonsItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EPListButtonsItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void prepareColors() {
        super.prepareColors();

        if (isInEditMode()) return;
    }
}
