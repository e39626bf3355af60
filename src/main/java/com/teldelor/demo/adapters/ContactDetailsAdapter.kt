/*
 * Adapter for a list of label and value entries about a contact, using two row layouts. The Rate
 * entry gets a title with three star images, and every other type gets a title with HTML content.
 * getView inflates by view type, stores a Holder or HolderRate in the view's tag and then fills
 * it. getItemViewType and getViewTypeCount tell the list which recycled views fit which rows.
 * Phone, email and web entries are linkified so their text becomes clickable links.
 */
package com.teldelor.demo.adapters

import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.teldelor.demo.R
import com.teldelor.demo.tools.ColorManager
import com.teldelor.demo.tools.extension.setHtml

class ContactDetailsAdapter(private val contactDetails: ArrayList<ContactDetailsAdapter.Info>) : BaseAdapter() {

    override fun getItem(position: Int): Any {
        return contactDetails[position]
    }

    override fun getItemId(position: Int): Long {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0
    }

    override fun getItemViewType(position: Int): Int {
        // Rate maps to 0 and all other types to 1, inside the 0 to 1 range that a view type count
        // of 2 allows.
        return if (contactDetails[position].type == InfoType.Rate) TYPE_RATE else TYPE_COMMON
    }

    override fun getViewTypeCount(): Int {
        return 2
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var info = contactDetails[position]

        var holderRate: HolderRate? = null
        var holder: Holder? = null

        var _convertView = convertView;
        if (_convertView == null) {
            // The common layout is the default and is replaced by the rate layout for TYPE_RATE.
            var resId = R.layout.contact_details_list_item
            val type = getItemViewType(position)
            when (type) {
                TYPE_RATE -> resId = R.layout.contacts_details_item_rate
            }
            _convertView = LayoutInflater.from(parent.context).inflate(resId, parent, false)
            when (type) {

                TYPE_RATE -> {
                    holderRate = HolderRate(_convertView);
                    // Stars are found by the tags "star1" to "star3" and stored in slots 0 to 2; a
                    // tag missing from the layout leaves its slot null.
                    for (i in 0..2)
                        holderRate.stars[i] = _convertView.findViewWithTag<View>("star" + (i + 1)) as ImageView?
                    _convertView.tag = holderRate
                }
                TYPE_COMMON -> {
                    holder = Holder(_convertView)
                    _convertView.tag = holder
                }

            }

        } else {
            val tag = _convertView.tag
            // A recycled view is taken to be the matching holder type, because the list offers
            // only views of the same view type.
            if (tag is Holder) holder = tag
            else
                holderRate = tag as HolderRate
        }
        if (holder != null)
            holder!!.fill(info)
        else if (holderRate != null) {
            holderRate!!.title.setText(info.type.titleId)
            // A Rate entry must have been built with the Int constructor, or this cast throws.
            val rate = if (info.type == InfoType.Rate) info.value as Int else 0
            for (i in 0..2)
                // Example: rate 2 selects stars at indices 0 and 1 and clears index 2; rate 0
                // clears all three.
                holderRate!!.stars[i]?.isSelected = i + 1 <= rate
        }
        return _convertView!!
    }


    override fun getCount(): Int {
        return contactDetails.size
    }

    enum class InfoType(stringId: Int) {
        Address(R.string.address),
        Position(R.string.position),
        Company(R.string.company),
        Web(R.string.website),
        Phone(R.string.phone),
        Email(R.string.email),
        NewClient(R.string.client),
        Contacted(R.string.contacted),
        Category(R.string.category),
        Description(R.string.description),
        Rate(R.string.client_rate),
        Notes(R.string.client_notes);

        /**
         * String resource shown as the row title, copied from the constructor argument.
         */
        var titleId: Int = 0
            internal set

        init {
            this.titleId = stringId
        }
    }

    class Info {
        internal var type: InfoType
        /**
         * Holds a String or an Int depending on the constructor; rate rows read it as Int, and
         * common rows show its toString.
         */
        internal var value: Any

        constructor(type: InfoType, text: String) {
            this.type = type
            this.value = text
        }

        constructor(type: InfoType, value: Int) {
            this.type = type
            this.value = value
        }
    }

    inner class Holder(view: View) {
        internal var title: TextView
        internal var content: TextView

        init {
            title = view.findViewById<TextView>(R.id.title)
            content = view.findViewById<TextView>(R.id.content)

        }

        fun fill(item: Info) {
            title.setText(item.type.titleId)
            // The value goes through the setHtml extension before Linkify scans the same TextView
            // below.
            content.setHtml(item.value.toString())
            title.setTextColor(ColorManager.primaryFontColor)
            content.setTextColor(ColorManager.secondaryFontColor)
            // Only Phone, Email and Web get link detection, each limited to its own kind of link.
            when (item.type) {
                InfoType.Phone -> {
                    Linkify.addLinks(content, Linkify.PHONE_NUMBERS)
                    content.setLinksClickable(true)
                }
                InfoType.Email -> {
                    Linkify.addLinks(content, Linkify.EMAIL_ADDRESSES)
                    content.setLinksClickable(true)
                }
                InfoType.Web -> {
                    Linkify.addLinks(content, Linkify.WEB_URLS)
                    content.setLinksClickable(true)
                }
                else -> {}
            }
        }
    }


    inner class HolderRate(view: View) {
        internal var title: TextView
        internal var stars: Array<ImageView?>

        init {
            title = view.findViewById<TextView>(R.id.title)
            // Three empty slots that getView fills after inflation by looking up the star tags.
            stars = arrayOfNulls<ImageView>(3)
            title.setTextColor(ColorManager.primaryFontColor)
        }
    }

    companion object {
        /**
         * These values are the view type numbers and must stay between 0 and getViewTypeCount
         * minus one.
         */
        private val TYPE_COMMON = 1
        private val TYPE_RATE = 0
    }
}
