/*
 * Renders a radio-group form field as a RadioGroup holding one RadioButton per option. Button ids
 * follow the group id in sequence, so a checked id maps back to an option index by subtraction.
 * bind restores the stored choice through a posted check, and the change listener rewrites every
 * option's selected flag from the checked id.
 */
package com.teldelor.demo.fragments.register;

import android.support.annotation.IdRes;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.teldelor.demo.R;
import com.teldelor.demo.models.register.forms.FormFieldRadioGroup;
import com.teldelor.demo.models.register.forms.Option;

import org.joda.time.DateTime;

class RadioGroupViewHolder extends ViewHolder<FormFieldRadioGroup> {

    private final RadioGroup groupWrapView;

    RadioGroupViewHolder(View itemView) {
        super(itemView);
        groupWrapView = itemView.findViewById(R.id.group_wrap);
        // The id is the millisecond of the current day, for example 3600500 at 01:00:00.500.
        groupWrapView.setId(DateTime.now().getMillisOfDay());
    }

    @Override
    public void bind(final FormFieldRadioGroup item) {
        super.bind(item);
        // -1 means no option is selected, so nothing is checked afterwards.
        int selectedId = -1;
        // radio button ids follow the group id consecutively, one per option
        int currentId = groupWrapView.getId() + 1;
        for (final Option option : ((FormFieldRadioGroup) object).getOptions()) {
            RadioButton radio = new RadioButton(groupWrapView.getContext());
            if (option.getSelected()) {
                // With group id 3600500 and options A, B and C, the buttons get 3600501 to
                // 3600503; if B is selected, selectedId becomes 3600502.
                selectedId = currentId;
            }
            radio.setId(currentId++);
            radio.setText(option.getTextValue() == null ? "" : option.getTextValue());
            radio.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            groupWrapView.addView(radio);
        }
        if (selectedId >= 0) {
            final int finalSelectedId = selectedId;
            // The check is posted to the view's message queue, so it runs after bind has added
            // every button and installed the listener below.
            groupWrapView.post(new Runnable() {
                @Override
                public void run() {
                    groupWrapView.check(finalSelectedId);
                }
            });
        }
        // Replaces any earlier listener, so only the currently bound field receives changes.
        groupWrapView.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                int startId = group.getId() + 1;
                for (int i = 0; i < item.getOptions().size(); i++) {
                    // The index is the checked id minus the first button id; checkedId 3600503
                    // with startId 3600501 selects index 2 and clears the rest. A cleared check of
                    // -1 matches no index, so every option becomes unselected.
                    item.getOptions().get(i).setSelected(i == checkedId - startId);
                }
            }
        });
    }
}
