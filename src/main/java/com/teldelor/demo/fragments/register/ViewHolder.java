/*
 * Base holder for one form field row. It keeps the bound field in object and shows that field's
 * label when the row layout has a label view. Because bind stores the field before anything else,
 * subclasses call super.bind first and then read this.object.
 */
package com.teldelor.demo.fragments.register;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.teldelor.demo.R;
import com.teldelor.demo.models.register.forms.FormField;

import org.joda.time.DateTime;

class ViewHolder<T extends FormField> {
    T object;
    final TextView label;

    ViewHolder(View rootView) {
        label = rootView.findViewById(R.id.label);
        if (label != null) {
            label.setId(DateTime.now().getMillisOfDay());
        }
    }

    @SuppressWarnings("unchecked")
    public void bind(T object) {
        this.object = object;
        setLabel(this.object.getLabel());
    }

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.N)
    protected void setLabel(String text) {
        if (label != null) {
            // An empty or null label hides the view with GONE, so the row takes no space for it.
            if (TextUtils.isEmpty(text)) {
                label.setVisibility(View.GONE);
            } else {
                label.setVisibility(View.VISIBLE);
                // The label text is parsed as HTML. From API 24 the flags overload is used with 0,
                // the legacy mode; older versions use the one-argument form.
                Spanned t = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(text, 0) : Html.fromHtml(text);
                label.setText(t);
            }
        }
    }
}
