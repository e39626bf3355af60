/*
 * Keeps two parallel arrays, the item names and a check flag per item, and reflects every change
 * in an adapter that, once any items or checks are set, holds a single entry: the checked names in
 * item order. setItems resets the flags to the new length, setSelectionIndicies and the dialog's
 * onClick change them, and each path ends in updateText. performClick opens a dialog over the same
 * flag array, with this spinner as its click listener. For example, items A, B, C with B and C
 * checked show "B, C".
 */
package com.teldelor.demo.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.AppCompatSpinner;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner whose items are chosen with check boxes in a dialog, any number at a time. It shows the
 * checked items joined by ", ", and tells the listener of each check or uncheck.
 */
public class MultiSelectionSpinner extends AppCompatSpinner implements DialogInterface.OnMultiChoiceClickListener {

    public interface OnCheckItemListener {
        void onItemCheck(int position, boolean check);
    }

    private String[] items = new String[0];
    private boolean[] selection = new boolean[0];
    private OnCheckItemListener checkListener;
    private final ArrayAdapter<String> simpleAdapter;

    public MultiSelectionSpinner(Context context) {
        super(context);
        simpleAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
        // The adapter's only entry is the joined text, so the spinner never lists the items
        // themselves.
        super.setAdapter(simpleAdapter);
    }

    public MultiSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        simpleAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
        super.setAdapter(simpleAdapter);
    }

    public void setCheckListener(OnCheckItemListener checkListener) {
        this.checkListener = checkListener;
    }

    /**
     * Replaces the items; none is checked.
     */
    public void setItems(List<String> items) {
        this.items = items.toArray(new String[0]);
        // A new flag array as long as the items keeps updateText's indices in range.
        selection = new boolean[this.items.length];
        updateText();
    }

    /**
     * Checks exactly the items at these positions.
     */
    public void setSelectionIndicies(List<Integer> selectedIndicies) {
        // Positions outside the items throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < selection.length; i++) {
            selection[i] = false;
        }
        for (Integer index : selectedIndicies) {
            selection[index] = true;
        }
        updateText();
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // Each tap is stored at once; the OK button only closes the dialog, so nothing is undone
        // when it closes.
        selection[which] = isChecked;
        updateText();
        if (checkListener != null) {
            checkListener.onItemCheck(which, isChecked);
        }
    }

    @Override
    public boolean performClick() {
        // super.performClick is never called, so the spinner's own dropdown does not open; the
        // dialog replaces it.
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(items, selection, this)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        return true;
    }

    private void updateText() {
        List<String> checked = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            if (selection[i]) {
                checked.add(items[i]);
            }
        }
        simpleAdapter.clear();
        simpleAdapter.add(TextUtils.join(", ", checked));
    }
}
