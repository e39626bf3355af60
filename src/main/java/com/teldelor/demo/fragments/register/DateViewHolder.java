/*
 * Shows a date form field as text with a button, and opens a date picker supplied by a subclass
 * when either one is tapped. The field's value is displayed as stored, and an empty value shows a
 * placeholder. The subclass receives both the field and the text view, so its picker can update
 * them.
 */
package com.teldelor.demo.fragments.register;

import android.app.DatePickerDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.teldelor.demo.R;
import com.teldelor.demo.models.register.forms.FormFieldDate;

import org.joda.time.DateTime;

abstract class DateViewHolder extends ViewHolder<FormFieldDate> {

    private static final String TAG = "DateViewHolder";
    private final EditText editText;
    private final View button;

    DateViewHolder(View itemView) {
        super(itemView);
        editText = itemView.findViewById(R.id.text);
        // The id is the millisecond of the current day, for example 3600500 at 01:00:00.500.
        editText.setId(DateTime.now().getMillisOfDay());
        button = itemView.findViewById(R.id.button);
        Log.d(TAG, "init editText: " + editText);
    }

    @Override
    public void bind(final FormFieldDate item) {
        super.bind(item);
        // Null or empty values show the placeholder instead of blank text.
        editText.setText(TextUtils.isEmpty(item.getValue()) ? "--/--/----" : item.getValue());
        // One listener serves both the text and the button, so both open the same picker for the
        // bound field.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDatePicker(item, editText).show();
            }
        };
        editText.setOnClickListener(listener);
        // Keeps the bound field on the text view as its tag, where other code holding the view can
        // read it.
        editText.setTag(item);
        button.setOnClickListener(listener);
    }

    /**
     * Builds a fresh picker on each tap for the given field and text view.
     */
    protected abstract DatePickerDialog getDatePicker(FormFieldDate field, EditText editText);
}
