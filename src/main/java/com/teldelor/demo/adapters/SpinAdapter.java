/*
 * Shows Option items in a spinner, using each option's text value in both the closed view and the
 * dropdown rows, with an empty string when the text is empty. The base ArrayAdapter inflates or
 * reuses each TextView row, and this class then overwrites its text and id. Dropdown rows also get
 * a light gray background when the option is marked selected and white otherwise.
 */
package com.teldelor.demo.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.teldelor.demo.models.register.forms.Option;

import java.util.List;

import org.joda.time.DateTime;

public class SpinAdapter extends ArrayAdapter<Option>{

    public SpinAdapter(@NonNull final Context context, @LayoutRes final int resource, @NonNull final List<Option> objects) {
        super(context, resource, objects);
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable final View convertView, @NonNull final ViewGroup parent) {
        final Option item = getItem(position);

        // The base class inflates or reuses the row and fills it from the item's toString; the
        // text is replaced on the next lines.
        final TextView result = (TextView) super.getView(position, convertView, parent);

        // Sets the view id to the current millisecond of the day, a value from 0 to 86,399,999.
        result.setId(DateTime.now().getMillisOfDay());
        result.setText(TextUtils.isEmpty(item.getTextValue()) ? "" : item.getTextValue());

        return result;
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        final Option item = getItem(position);

        final TextView result = (TextView) super.getDropDownView(position, convertView, parent);

        result.setId(DateTime.now().getMillisOfDay());
        result.setText(TextUtils.isEmpty(item.getTextValue()) ? "" : item.getTextValue());
        // The background is set on every call, so a reused row never keeps a previous option's
        // highlight.
        result.setBackgroundColor(item.getSelected() ? Color.LTGRAY :Color.WHITE);

        return result;
    }
}
