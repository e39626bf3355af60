package com.teldelor.demo.adapters.message;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldelor.demo.R;
import com.teldelor.demo.adapters.base.CustomArrayAdapter;
import com.teldelor.demo.interfaces.OnFavoriteChangeListener;
import com.teldelor.demo.models.MessageContact;
import com.teldelor.demo.ui.views.CacheableExternalImage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * List of message contacts showing the last message, its date and the unread count.
 */
public class ContactsAdapter extends CustomArrayAdapter<MessageContact> {
    private static final String TAG = "ContactsAdapter";
    private OnFavoriteChangeListener favoriteListener;

    private final String emptySenderName;

    public ContactsAdapter(Context context, OnFavoriteChangeListener favoriteListener, ArrayList<MessageContact> list) {
        super(context, 0, list);
        this.favoriteListener = favoriteListener;

        Resources res = context.getResources();
        emptySenderName = res.getString(R.string.empty_sender_name);

    }


    @Override
    public long getItemId(int position) {
        // The row id is the contact's model id, so ids stay stable across filtering and
        // reordering.
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        Holder holder;
        // New rows get a Holder stored in the tag. Recycled rows reuse it and skip the view
        // lookups.
        if (v == null) {
            holder = new Holder();

            v = mInflater.inflate(R.layout.correspondent_list_item, parent, false);
            holder.title = v.findViewById(R.id.title);
            holder.text = v.findViewById(R.id.message_text);
            holder.date = v.findViewById(R.id.message_date);

            holder.count = v.findViewById(R.id.count);
            holder.countWrap = v.findViewById(R.id.count_wrap);
            holder.image = v.findViewById(R.id.image);
            holder.icon = v.findViewById(R.id.icon_type);
            v.setTag(holder);
        } else {
            holder = (Holder) v.getTag();
        }
        MessageContact c = getItem(position);
        holder.title.setText(c.contact.getTitle());
        // The unread badge shows only for a positive count. Zero or a negative count hides the
        // whole wrapper.
        holder.countWrap.setVisibility(c.countUnreaded > 0 ? View.VISIBLE : View.GONE);
        holder.count.setText(String.valueOf(c.countUnreaded));
        // Fixed English locale and day/month/year pattern, so the date format does not change with
        // the device language.
        SimpleDateFormat dateFormat =
                new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        holder.date.setText(dateFormat.format(c.lastTime));
        // Own messages are prefixed and quoted
        Spanned text = Html.fromHtml((c.isFromMe ? "<b>You: </b>\"" : "") + c.text + (c.isFromMe ? "\"" : ""));
        holder.text.setText(text);
        setImageSource(holder, c);
        return v;
    }

    @Override
    protected boolean checkValue(String value, MessageContact item) {
        value = value.toLowerCase();
        boolean isMath = !TextUtils.isEmpty(item.contact.getFirstName()) && item.contact.getFirstName().toLowerCase().startsWith(value);
        isMath |= !TextUtils.isEmpty(item.contact.getLastName()) && (item.contact.getLastName().toLowerCase().startsWith(value));
        return isMath;
    }

    protected void setImageSource(Holder holder, MessageContact c) {
        long id = c.getId();
        // The placeholder, rounding and type icon depend on the person state. States with no case
        // here keep whatever the reused holder already had.
        switch (c.contact.getPersonState()) {
            case Exhibitor:
                holder.image.setNoPhotoResourceId(R.drawable.no_photo_100);
                holder.image.setRounded(false);
                holder.icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.exhibitor));
                break;
            case Visitor:
                holder.icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.visitor));
                holder.image.setRounded(true);
                break;
            case Speaker:
                holder.image.setNoPhotoResourceId(R.drawable.no_photo);
                holder.icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.speaker));
                holder.image.setRounded(true);
                break;
            case TeamMember:
                holder.image.setNoPhotoResourceId(R.drawable.no_photo);
                holder.image.setRounded(true);
                holder.icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.exhibitor));
                break;
        }
        // Every person state loads its image through the "visitor" source, keyed by the message
        // contact id.
        holder.image.setImageSource("visitor", id);
    }

    /**
     * Linear scan that returns the first item with this id, or null when no item has it.
     */
    public MessageContact getItemById(long id) {
        for (int i = 0; i < getCount(); i++) {
            MessageContact item = getItem(i);
            if (item.getId() == id) {
                return item;
            }
        }
        return null;
    }


    static class Holder {
        TextView title;
        TextView text;
        TextView date;
        TextView count;
        View countWrap;
        CacheableExternalImage image;
        ImageView icon;
    }


    private class StarClickListener implements View.OnClickListener {
        public int pos;

        @Override
        public void onClick(View v) {
        }
    }
}
