/*
 * Binds a section header row whose only view is a title.
 */
package com.teldelor.demo.adapters.contents;

import android.view.View;
import android.widget.TextView;

import com.teldelor.demo.R;
import com.teldelor.demo.models.contents.ExhibitorContentModel;

class ViewHolderHeader extends ViewHolder {
    static int LayoutId = R.layout.exhibitor_item_header;
    private final TextView title;

    ViewHolderHeader(View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.title);

    }

    @Override
    public void updateData(ExhibitorContentModel item) {
        // getTitleId goes through setText(int), so its value is resolved as a string resource for
        // the header's content type.
        title.setText(item.cType.getTitleId());
    }
}
