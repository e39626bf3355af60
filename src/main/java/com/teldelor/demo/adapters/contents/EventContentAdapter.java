/*
 * Fills a list with event content rows, choosing a layout by each EventContentModel's cType: info,
 * speaker, moderator, sponsor, or a header for any other type. getView reuses a recycled row only
 * when the holder stored in its tag has the same type. Otherwise it inflates that type's layout
 * and builds the matching holder. In both cases the holder's updateData then binds the item.
 */
package com.teldelor.demo.adapters.contents;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.teldelor.demo.adapters.base.CustomArrayAdapter;
import com.teldelor.demo.interfaces.OnChangeFavoriteListener;
import com.teldelor.demo.models.Sponsor;
import com.teldelor.demo.models.contents.EventContentModel;

import java.util.ArrayList;

public class EventContentAdapter extends CustomArrayAdapter<EventContentModel> {

    /**
     * Only speaker and moderator rows are enabled; every other type is disabled.
     */
    @Override
    public boolean isEnabled (int position) {
        EventContentModel item = getItem(position);
        return item.cType == EventContentModel.ContentType.Speaker
                || item.cType == EventContentModel.ContentType.Moderator;
    }

    /**
     * The view type is the enum ordinal, so rows of one cType share a type.
     */
    @Override
    public int getItemViewType (int position) {
        EventContentModel item = getItem(position);
        return item.cType.ordinal();
    }

    private static final String TAG = "EventContentAdapter";
    private final OnChangeFavoriteListener listener;
    private final EventViewHolderSpeaker.OnSendMessageListener onSendMessageListener;
    private final OnSelectSponsorListener sponsorListener;

    /**
     * With this constructor all three listeners are null.
     */
    public EventContentAdapter (Context context, int layoutId) {
        super(context, layoutId);
        listener = null;
        onSendMessageListener = null;
        sponsorListener = null;
    }

    public EventContentAdapter (Context context,
                                OnChangeFavoriteListener listener,
                                EventViewHolderSpeaker.OnSendMessageListener onSendMessageListener,
                                OnSelectSponsorListener sponsorListener)
    {
        // getView does not use the layout id 0, since it inflates the per-type layouts itself; the
        // list starts empty.
        super(context, 0, new ArrayList<>());
        this.listener = listener;
        this.onSendMessageListener = onSendMessageListener;
        this.sponsorListener = sponsorListener;
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        EventContentModel item = getItem(position);
        EventViewHolder itemViewHolder;

        // Each convertView must carry an EventViewHolder tag. This holds for views made here,
        // because every holder constructor sets it.
        if (convertView == null || ((EventViewHolder)convertView.getTag()).itemType != item.cType) {
            switch (item.cType) {
                case Info:
                    // Each branch assigns the newly inflated row to convertView inside the
                    // constructor call, so the new view is the one returned.
                    itemViewHolder = new EventViewHolderInfo((convertView = mInflater.inflate(EventViewHolderInfo.LayoutId, parent, false)));
                    break;
                case Speaker:
                    itemViewHolder = new EventViewHolderSpeaker((convertView = mInflater.inflate(EventViewHolderSpeaker.LayoutId, parent, false)), onSendMessageListener);
                    break;
                case Moderator:
                    itemViewHolder = new EventViewHolderModerator((convertView = mInflater.inflate(EventViewHolderModerator.LayoutId, parent, false)));
                    break;
                case Sponsor:
                    itemViewHolder = new EventViewHolderSponsor((convertView = mInflater.inflate(EventViewHolderSponsor.LayoutId, parent, false)), sponsorListener);
                    break;
                default:
                    // Every other cType gets a header row whose title comes from the type.
                    itemViewHolder = new EventViewHolderHeader((convertView = mInflater.inflate(ViewHolderHeader.LayoutId, parent, false)));
                    break;
            }
        }
        else {
            itemViewHolder = (EventViewHolder)convertView.getTag();
        }

        itemViewHolder.updateData(item);

        return convertView;
    }

    @Override
    protected boolean checkValue (String filter, EventContentModel value) {
        // Returns false for any filter text and item.
        return false;
    }

    @Override
    public long getItemId (int position) {
        // Ids are positions, so an item's id changes when rows before it are added or removed.
        return position;
    }

    /**
     * Callback for a tap on one sponsor image in a sponsor row.
     */
    public interface OnSelectSponsorListener {
        void selectedSponsor (Sponsor sponsor);
    }
}
