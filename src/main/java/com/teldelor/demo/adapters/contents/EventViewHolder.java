/*
 * Base row holder: the constructor tags the row view with the holder, and subclasses set itemType
 * so getView can tell recycled rows apart.
 */
package com.teldelor.demo.adapters.contents;

import android.content.Context;
import android.view.View;

import com.teldelor.demo.models.contents.EventContentModel;

abstract class EventViewHolder {
    EventContentModel.ContentType itemType;
    final Context context;

    EventViewHolder (View view) {
        view.setTag(this);
        context = view.getContext();
    }

    abstract void updateData (EventContentModel data);
}
