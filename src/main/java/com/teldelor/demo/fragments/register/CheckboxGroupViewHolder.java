/*
 * Renders a checkbox-group form field as one full-width CheckBox per option inside the group
 * wrapper. Each box starts from its option's selected flag and writes every later check change
 * back to that same option, so the field's options always hold the user's choices.
 */
package com.teldelor.demo.fragments.register;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.teldelor.demo.R;
import com.teldelor.demo.models.register.forms.FormFieldCheckboxGroup;
import com.teldelor.demo.models.register.forms.Option;

import org.joda.time.DateTime;

class CheckboxGroupViewHolder extends ViewHolder<FormFieldCheckboxGroup> {

    private final ViewGroup groupWrapView;

    CheckboxGroupViewHolder(View itemView) {
        super(itemView);
        groupWrapView = itemView.findViewById(R.id.group_wrap);
    }

    @Override
    public void bind(FormFieldCheckboxGroup item) {
        super.bind(item);
        for (final Option option : object.getOptions()) {
            CheckBox checkbox = new CheckBox(groupWrapView.getContext());
            // Each checkbox gets its own generated view id.
            checkbox.setId(View.generateViewId());
            // An option with no text gets an empty label.
            checkbox.setText(option.getTextValue() == null ? "" : option.getTextValue());
            // The state is set before the listener is attached, so this initial value is not
            // written back.
            checkbox.setChecked(option.getSelected());
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Each listener captures its own option, so toggling one box changes only that
                    // option.
                    option.setSelected(isChecked);
                }
            });
            checkbox.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            groupWrapView.addView(checkbox);
        }
    }
}
