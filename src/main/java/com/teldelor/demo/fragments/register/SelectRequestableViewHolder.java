/*
 * Spinner holder for select fields whose options are supplied after binding: bind asks the
 * OnItemRequestListener for items, which answers by calling pushItems either at once or when a
 * request completes. pushItems stores the options on the field, rebuilds the adapter and installs
 * a listener that keeps each option's selected flag in step with the spinner and reports the pick
 * to the OnItemSelectedListener. linkedHolder, from LinkedViewHolder, lets that listener feed a
 * dependent holder.
 */
package com.teldelor.demo.fragments.register;

import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.widget.AdapterView;

import com.teldelor.demo.R;
import com.teldelor.demo.adapters.SpinAdapter;
import com.teldelor.demo.models.register.forms.FormFieldSelect;
import com.teldelor.demo.models.register.forms.Option;

import java.util.List;

import org.joda.time.DateTime;

public class SelectRequestableViewHolder extends LinkedViewHolder {
    public static final int ViewLayoutId = R.layout.register_field_select;
    public static final int MultipleViewLayoutId = R.layout.register_field_select_multiple;

    private final AppCompatSpinner spinner;
    private OnItemSelectedListener listener;
    private OnItemRequestListener requestItemListener;



    SelectRequestableViewHolder(View v, OnItemSelectedListener listener, OnItemRequestListener itemsRequestListener) {
        super(v);
        spinner =  v.findViewById(R.id.select);
        // Replaces the layout's id with the current millisecond of the day, from 0 to 86,399,999.
        spinner.setId(DateTime.now().getMillisOfDay());
        this.listener = listener;
        this.requestItemListener = itemsRequestListener;

    }

    @Override
    public void bind(FormFieldSelect t) {
        super.bind(t);

        // The listener may call pushItems before bind returns.
        if (requestItemListener !=null) {
                requestItemListener.itemsRequest(this);
            }



    }

    @Override
    public void pushItems(List<Option> options) {
        ((FormFieldSelect) object).setOption(options);
        SpinAdapter adapter = new SpinAdapter(spinner.getContext(), android.R.layout.simple_spinner_item, ((FormFieldSelect) object).getOptions());
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // The first call after setAdapter comes from the spinner's own layout, not the user,
            // and is skipped; count stays 1 after that.
            int count = 0;
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if(count>0) {

                        // Toggles the picked option, clears all others, then reports the pick. For
                        // options [placeholder, A, B] with none selected, picking A marks A
                        // selected and the others unselected, and passes A to the listener.
                        boolean selected = ((FormFieldSelect) object).getOptions().get(i).getSelected();
                        for (int j = 0; j < ((FormFieldSelect) object).getOptions().size(); j++) {
                            Option element = ((FormFieldSelect) object).getOptions().get(j);

                            if (j == i) {
                                element.setSelected(!selected);
                                if (listener!= null) {
                                    listener.onItemSelected(SelectRequestableViewHolder.this, element);
                                }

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
        // options pushed again after the views were rebuilt show the choice made, applied at once so that
        // no later layout tells the listener of it
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i).getSelected()) spinner.setSelection(i, false);
    }

    public void setSelectedIndex(int index) {
        // A changed position reaches the item listener on the next layout like a user pick, so the
        // selected flags and the OnItemSelectedListener follow it.
        spinner.setSelection(index);
    }

    interface OnItemSelectedListener
    {
        void onItemSelected(SelectRequestableViewHolder viewHolder, Option item);
    }

    interface OnItemRequestListener
    {
        void itemsRequest(SelectRequestableViewHolder viewHolder);
    }
}
