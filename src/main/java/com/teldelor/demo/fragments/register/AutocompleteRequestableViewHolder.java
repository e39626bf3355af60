/*
 * Binds a select form field to an autocomplete text view whose options are supplied after binding.
 * bind asks the request listener for items, and the options come back through pushItems. pushItems
 * stores them on the field, installs an adapter and restores any existing choice in the text. A
 * tap in the dropdown or a call to setSelectedIndex leaves exactly one option marked selected.
 * Selection is kept on the field's Option objects, so it survives the views being rebuilt.
 */
package com.teldelor.demo.fragments.register;

import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.view.View;
import android.widget.AdapterView;

import com.teldelor.demo.R;
import com.teldelor.demo.adapters.SpinAdapter;
import com.teldelor.demo.models.register.forms.FormFieldSelect;
import com.teldelor.demo.models.register.forms.Option;

import java.util.List;

import org.joda.time.DateTime;

public class AutocompleteRequestableViewHolder extends LinkedViewHolder {

    public static int ViewLayoutId = R.layout.register_field_autocomplete;

    private final AppCompatAutoCompleteTextView spinner;
    private OnItemSelectedListener listener;
    private OnItemRequestListener requestItemListener;

    AutocompleteRequestableViewHolder(View itemView, OnItemSelectedListener listener, OnItemRequestListener requestItemListener) {
        super(itemView);
        spinner = itemView.findViewById(R.id.field);
        // The id is the millisecond of the current day, for example 01:00:00.500 gives 3600500.
        spinner.setId(DateTime.now().getMillisOfDay());

        this.listener = listener;
        this.requestItemListener = requestItemListener;
    }
    @Override
    public void bind(FormFieldSelect item) {
        super.bind(item);
        if (requestItemListener != null) {
            // Hands this holder to the owner so it can supply the options through pushItems.
            requestItemListener.itemsRequest(this);
        }

    }
    @Override
    public void pushItems(List<Option> items){
        // Relies on object having been set by bind, so options can only be pushed after binding.
        object.setOption(items);
        SpinAdapter adapter = new SpinAdapter(spinner.getContext(), android.R.layout.simple_spinner_item, object.getOptions());
        spinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clears every option first so the tap leaves a single selected option.
                for (Option o : object.getOptions()) {
                    o.setSelected(false);
                }
                // The option is looked up through the adapter at the tapped position, not through
                // the field's option list.
                Option option = (Option) adapter.getItem(position);
                if (option != null) {
                    option.setSelected(true);
                    if (listener != null) {
                        listener.onItemSelected(AutocompleteRequestableViewHolder.this, option);
                    }
                }
            }
        });
        spinner.setAdapter(adapter);
        // options pushed again after the views were rebuilt show the choice made
        for (Option o : object.getOptions())
            if (o.getSelected()) spinner.setText(o.getTextValue(), false);
    }

    public void setSelectedIndex(int index) {
        List<Option> options = object == null ? null : object.getOptions();
        // Does nothing when no field is bound or the index is out of range; with 3 options, index
        // 3 or -1 is ignored.
        if (options == null || index < 0 || index >= options.size()) return;
        for (Option o : options) {
            o.setSelected(false);
        }
        Option option = options.get(index);
        option.setSelected(true);
        // Passing false sets the text without running the autocomplete filter, so the dropdown is
        // not opened.
        spinner.setText(option.getTextValue(), false);
    }

    /**
     * Delegate item select events to parent object.
     */
    interface OnItemSelectedListener {
        void onItemSelected(AutocompleteRequestableViewHolder holder, Option option);
    }

    /**
     * Delegate item request fill events to parent object.
     */
    interface OnItemRequestListener {
        void itemsRequest(AutocompleteRequestableViewHolder holder);
    }
}
