/*
 * Renders a grid form field by setting label visibility from the grid's getShowl flag, then
 * flattening every row's fields into one row wrapper. Each field's view comes from the subclass's
 * prepareViewFrom, always called with disabled set to false. A null result leaves that field
 * without a view.
 */
package com.teldelor.demo.fragments.register;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.teldelor.demo.R;
import com.teldelor.demo.models.register.forms.FormField;
import com.teldelor.demo.models.register.forms.Grid;
import com.teldelor.demo.models.register.forms.GridRow;

abstract class HeaderViewHolder extends ViewHolder<Grid> {


    private final LinearLayout rowWrap;

    HeaderViewHolder(View itemView) {
        super(itemView);
        rowWrap = itemView.findViewById(R.id.row_wrap);
    }

    @Override
    public void bind(Grid item) {
        super.bind(item);
        // label is inherited from ViewHolder.
        label.setVisibility(object.getShowl() ? View.VISIBLE : View.GONE);
        for (GridRow row : item.getRows()) {
            for (FormField field : row.getFields()) {
                // Fields from all rows go into the same wrapper in row order, for example two rows
                // of two fields give four views.
                View preparedView = prepareViewFrom(field, this.rowWrap, false);
                if (preparedView != null) {
                    rowWrap.addView(preparedView);
                }
            }
        }
    }

    protected abstract View prepareViewFrom(FormField field, ViewGroup parent, boolean disabled);
}
