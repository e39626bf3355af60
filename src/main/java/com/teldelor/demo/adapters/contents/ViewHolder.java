/*
 * Base holder for exhibitor rows: it tags the row view with itself and keeps its context, and
 * subclasses set itemType for the reuse check in getView.
 */
package com.teldelor.demo.adapters.contents;

import android.content.Context;
import android.view.View;

import com.teldelor.demo.models.contents.ExhibitorContentModel;

abstract class ViewHolder {
    ExhibitorContentModel.ContentType itemType;
    final Context context;

    ViewHolder (View view) {
        view.setTag(this);
        context = view.getContext();
    }

    abstract void updateData (ExhibitorContentModel data);
}
