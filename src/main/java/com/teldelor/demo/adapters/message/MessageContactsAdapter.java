/*
 * Feeds a list of message contacts that mixes section headers and contact rows. Each item's type
 * field picks its row: 0 builds a header and any other value builds a contact row. getItemViewType
 * returns the same field, so the list only recycles a view into a row of its own kind. Filtering
 * goes through checkValue, which matches the constraint against the names and the company. Each
 * row keeps a holder in its view tag, so its child views are looked up only when it is inflated.
 */
package com.teldelor.demo.adapters.message;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldelor.demo.R;
import com.teldelor.demo.adapters.base.CustomArrayAdapter;
import com.teldelor.demo.models.MessageContact;
import com.teldelor.demo.ui.views.CacheableExternalImage;

public class MessageContactsAdapter extends CustomArrayAdapter<MessageContact> {
    private static final String TAG = "MessageContactsAdapter";

    public MessageContactsAdapter(Context context, int resId) {
        super(context, resId);
    }

    public MessageContactsAdapter(Context context) {
        super(context, 0);
    }

    @Override
    protected boolean checkValue(String constraint, MessageContact item) {
        // Items without a contact always match
        boolean isMatched = true;
        if (item.contact != null) {
            // A name or company field counts only when it is non-empty and contains the
            // constraint, ignoring case; for example, "ann" matches a last name of "Hannes"
            // because "hannes" contains "ann".
            isMatched = (!TextUtils.isEmpty(item.contact.getLastName()) && item.contact.getLastName().toLowerCase().contains(constraint.toLowerCase()));
            isMatched |= (!TextUtils.isEmpty(item.contact.getFirstName()) && item.contact.getFirstName().toLowerCase().contains(constraint.toLowerCase()));
            isMatched |= (!TextUtils.isEmpty(item.contact.getCompanyname()) && item.contact.getCompanyname().toLowerCase().contains(constraint.toLowerCase()));
        }
        return isMatched;
    }

    @Override
    public int getItemViewType(int position) {
        MessageContact item = getItem(position);
        // Because getViewTypeCount returns 2, the list requires this value to be 0 or 1, so type
        // must stay within that range.
        return item.type;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        MessageContact item = getItem(position);
        if (item.type == 0) {
            return createHeaderView(item, v, parent);
        }
        return createContactView(item, v, parent);
    }


    public View createHeaderView(MessageContact item, View v, ViewGroup parent) {
        HeaderHolder holder;
        if (v == null) {
            holder = new HeaderHolder();
            LayoutInflater vi = mInflater;
            v = vi.inflate(R.layout.contact_header, parent, false);
            holder.title = v.findViewById(R.id.title);
            v.setTag(holder);
            v.setEnabled(false);
            v.setOnClickListener(null);
        } else {
            holder = (HeaderHolder) v.getTag();
        }
        holder.title.setText(item.headerTitle);
        return v;
    }

    public View createContactView(MessageContact item, View v, ViewGroup parent) {
        ItemHolder holder;
        if (v == null) {
            holder = new ItemHolder();
            LayoutInflater vi = mInflater;
            v = vi.inflate(R.layout.visitors_list_item, parent, false);
            holder.title = v.findViewById(R.id.visitor_name);
            holder.image = v.findViewById(R.id.image_view);
            holder.icon = v.findViewById(R.id.icon_type);
            // The type icon is shown and the star wrapper is hidden once, at inflation; no bind
            // changes them, so recycled rows keep this state.
            holder.icon.setVisibility(View.VISIBLE);
            holder.companyName = v.findViewById(R.id.visitor_company);
            holder.position = v.findViewById(R.id.position);
            holder.location = v.findViewById(R.id.location);
            View wrap = v.findViewById(R.id.star_wrapper);
            wrap.setVisibility(View.GONE);
            v.setTag(holder);
        } else {
            holder = (ItemHolder) v.getTag();
        }
        holder.title.setText(item.contact.getTitle());
        holder.companyName.setVisibility(View.VISIBLE);
        holder.companyName.setText(item.contact.getCompanyname());
        // Visibility is decided here from the company name, and this must stay before the switch
        // below, which hides the company again for exhibitors.
        holder.companyName.setVisibility(TextUtils.isEmpty(item.contact.getCompanyname()) ? View.GONE : View.VISIBLE);
        holder.position.setVisibility(TextUtils.isEmpty(item.contact.getPosition()) ? View.GONE : View.VISIBLE);
        holder.position.setText(item.contact.getPosition());

        String location = item.contact.getLocation();
        holder.location.setVisibility(TextUtils.isEmpty(location) ? View.GONE : View.VISIBLE);
        holder.location.setText(location);

        long id = item.getId();
        // The defaults are a visitor icon and a rounded no_photo placeholder; person states not
        // listed in the switch keep them.
        int icoId = R.drawable.visitor;
        int imageId = R.drawable.no_photo;
        boolean isRounded = true;
        switch (item.contact.getPersonState()) {
            case Speaker:
                icoId = R.drawable.speaker;
                break;
            // Exhibitors get a square no_photo_100 placeholder and no company line, then share the
            // exhibitor icon with team members, who keep the rounded default.
            case Exhibitor:
                holder.companyName.setVisibility(View.GONE);
                imageId = R.drawable.no_photo_100;
                isRounded = false;
                // falls through to take the exhibitor icon
            case TeamMember:
                icoId = R.drawable.exhibitor;
                break;
        }
        holder.image.setNoPhotoResourceId(imageId);
        holder.icon.setImageDrawable(getContext().getResources().getDrawable(icoId));
        holder.image.setRounded(isRounded);
        // The picture is requested under the "visitor" key with the item's own id, after the
        // placeholder and rounding are set.
        holder.image.setImageSource("visitor", id);
        return v;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Caches the header title view in the row's tag.
     */
    static class HeaderHolder {
        TextView title;
    }

    /**
     * Caches a contact row's child views in its tag, so rebinding skips findViewById.
     */
    static class ItemHolder {
        TextView title;
        TextView companyName;
        TextView position;
        TextView location;
        CacheableExternalImage image;
        ImageView icon;
    }


}
