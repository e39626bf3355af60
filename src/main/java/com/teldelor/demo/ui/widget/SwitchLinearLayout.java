/*
 * LinearLayout that pairs two plain TextView children with a Switch child to form a labeled
 * toggle. onViewAdded picks the first two exact TextViews as the left and right labels and the
 * first Switch, and registers this as their listener. Tapping a label sets the switch. Each check
 * change marks the left label selected when the switch is unchecked and the right label when it is
 * checked.
 */
package com.teldelor.demo.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

public class SwitchLinearLayout
        extends LinearLayout
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private static final String TAG = "SwitchLinearLayout";

    /**
     * Left label, selected while the switch is off.
     */
    private TextView leftText;
    private TextView rightText;
    private Switch switchView;

    public SwitchLinearLayout(Context context) {
        this(context, null);
    }

    public SwitchLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SwitchLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);

        // Only the exact classes match, so TextView subclasses such as Button do not match.
        if (child.getClass() == TextView.class
                || child.getClass() == AppCompatTextView.class) {
            TextView textView = ((TextView) child);
            // Children are taken in the order they are added: the first label becomes leftText,
            // the second becomes rightText, and any later TextView is ignored.
            if (leftText == null) {
                leftText = textView;
                leftText.setOnClickListener(this);
                // If the switch was added first, the label takes its current state now; otherwise
                // the switch branch below syncs it.
                if (switchView != null) {
                    leftText.setSelected(!switchView.isChecked());
                }
            } else if (rightText == null) {
                rightText = textView;
                rightText.setOnClickListener(this);
                if (switchView != null) {
                    rightText.setSelected(switchView.isChecked());
                }
            }
        } else if (child.getClass() == Switch.class) {
            // Only the first Switch is bound; later ones keep their own listeners.
            if (switchView == null) {
                switchView = ((Switch) child);
                switchView.setOnCheckedChangeListener(this);
                if (leftText != null) {
                    leftText.setSelected(!switchView.isChecked());
                }
                if (rightText != null) {
                    rightText.setSelected(switchView.isChecked());
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (switchView != null) {
            if (v == leftText) {
                // setChecked calls onCheckedChanged only when the state actually changes, and that
                // callback then updates both labels.
                switchView.setChecked(false);
            } else if (v == rightText) {
                switchView.setChecked(true);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Selection is updated only once both labels exist; with just one label, check changes
        // leave it as it is.
        if (leftText != null && rightText != null) {
            leftText.setSelected(!isChecked);
            rightText.setSelected(isChecked);
        }
    }

}
