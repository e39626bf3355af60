/*
 * Shows a single checkbox form field, taking its label and checked state from the bound field and
 * writing each user toggle back to the field's selected flag.
 */
package com.teldelor.demo.fragments.register;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.teldelor.demo.R;
import com.teldelor.demo.models.register.forms.FormFieldCheckbox;

import org.joda.time.DateTime;

class CheckboxViewHolder extends ViewHolder<FormFieldCheckbox> {

    private final CheckBox checkbox;
    CheckboxViewHolder(View itemView) {
        super(itemView);
        checkbox = itemView.findViewById(R.id.checkbox);
        // The id is the millisecond of the current day, for example 3600500 at 01:00:00.500.
        checkbox.setId(DateTime.now().getMillisOfDay());
        // Attached once, but it writes to whichever field is bound at the time, because it reads
        // object when fired.
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                object.setSelected(isChecked);
            }
        });
    }

    @Override
    public void bind(FormFieldCheckbox item) {
        super.bind(item);
        checkbox.setText(item.getLabel() == null ? "" : item.getLabel());
        // super.bind has already set object, so the listener fired here writes the new field's own
        // value back to it.
        checkbox.setChecked(object.getSelected());
    }
}
