/*
 * Binds a FormFieldSelect whose options are already known to a spinner and keeps the options'
 * selected flags in step with the user's choices. A multiple select fills a MultiSelectionSpinner
 * with the option texts and the indices already selected, then writes each check back. A single
 * select uses a SpinAdapter with the same toggling as the requestable holder but reports the pick
 * to no one.
 */
package com.teldelor.demo.fragments.register;

import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.widget.AdapterView;

import com.teldelor.demo.R;
import com.teldelor.demo.adapters.SpinAdapter;
import com.teldelor.demo.models.register.forms.FormFieldSelect;
import com.teldelor.demo.models.register.forms.Option;
import com.teldelor.demo.ui.widget.MultiSelectionSpinner;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

class SelectViewHolder extends ViewHolder<FormFieldSelect> {
   private final AppCompatSpinner spinner;


    SelectViewHolder(View v) {
        super(v);
        spinner =  v.findViewById(R.id.select);
        spinner.setId(DateTime.now().getMillisOfDay());
    }

    @Override
    public void bind(FormFieldSelect t) {
        super.bind(t);
        if (t.getMultiple()) {
            // A multiple field needs the multiple layout, whose select view must be a
            // MultiSelectionSpinner, or this cast throws. For options [a, b, c] with b and c
            // selected, the spinner gets texts [a, b, c] and indices [1, 2].
            MultiSelectionSpinner mspinner =  (MultiSelectionSpinner)spinner;
            List<String> options = new ArrayList<>();
            List<Integer> selected = new ArrayList<>();
            for (int i=0;i<t.getOptions().size();i++) {
                Option o = t.getOptions().get(i);
                options.add(o.getTextValue());
                if (o.getSelected()) {
                    selected.add(i);
                }
            }
            mspinner.setItems(options);
            mspinner.setSelectionIndicies(selected);

            mspinner.setCheckListener(new MultiSelectionSpinner.OnCheckItemListener() {
                @Override
                public void onItemCheck(int position, boolean check) {
                    // position indexes the same list the texts were built from, so it maps
                    // straight to its option.
                    Option opt = object.getOptions().get(position);
                    opt.setSelected(check);
                }
            });

        }else {
            SpinAdapter adapter = new SpinAdapter(spinner.getContext(), android.R.layout.simple_spinner_item, t.getOptions());
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        // Skips the first call, which comes from the spinner's initial layout
                        // after setAdapter rather than from the user.
                        int count = 0;
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                            if(count>0 && !t.getMultiple()) {

                                boolean selected = t.getOptions().get(i).getSelected();
                                for (int j = 0; j < t.getOptions().size(); j++) {
                                    Option element = t.getOptions().get(j);
                                    if (j == i) {

                                        element.setSelected(!selected);

                                    } else {
                                        element.setSelected(false);
                                    }

                                }
                            }
                            count =1;
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
            spinner.setAdapter(adapter);
        }

    }
}
