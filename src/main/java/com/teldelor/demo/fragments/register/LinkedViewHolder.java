/*
 * Base for select-field holders that receive their options after binding through pushItems, with a
 * public linkedHolder reference to another such holder.
 */
package com.teldelor.demo.fragments.register;

import android.view.View;

import com.teldelor.demo.models.register.forms.FormFieldSelect;
import com.teldelor.demo.models.register.forms.Option;

import java.util.List;

public abstract class LinkedViewHolder extends ViewHolder<FormFieldSelect>{

    public LinkedViewHolder linkedHolder;
    
    LinkedViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Called once the options for the bound field are available.
     */
    public abstract void pushItems(List<Option> items);

}
