/*
 * Shows the user's favourite persons from the database, sorted by title, in a list with a search
 * box that filters it. onCreate starts a background load whose result is posted to the main thread
 * and passed to updateItems, and onViewCreated also calls updateItems, so whichever of the two
 * finishes last fills the list. While the fragment is attached, a database-updated broadcast
 * starts another load, and loadGeneration discards results from older loads. Colours start from
 * ColorManager, may be replaced by track settings in onAttach, and are applied to the header and
 * every row. Row clicks go to the host context when it implements the listener interface.
 */
package com.teldelor.demo.fragments.contacts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.ListFragment
import android.support.v7.widget.CardView
import android.support.v7.widget.SearchView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView

import com.teldelor.demo.R
import com.teldelor.demo.adapters.base.CustomArrayAdapter
import com.teldelor.demo.models.Person
import com.teldelor.demo.models.PersonState
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.ColorManager
import com.teldelor.demo.tools.NotificationCenter
import com.teldelor.demo.ui.views.CacheableExternalImage
import com.teldelor.demo.ui.extensions.requireView

class ContactsChatFragment : ListFragment(), SearchView.OnQueryTextListener {
    companion object {
        private val TAG = "ContactsChatFragment"
    }

    /**
     * Found by casting the host context in onAttach, so a host that does not implement it gets no
     * click callbacks.
     */
    interface ContactsChatInterfaceListener {
        fun onContactSelected(contact: Person)
    }

    /**
     * Null until the first load posts its result, and updateItems does nothing while it is null.
     * Each load replaces the whole list.
     */
    var items : ArrayList<Person>? = null
    var listener: ContactsChatInterfaceListener? = null

    /**
     * Both colours start from the primary tint and may be replaced by track settings in onAttach,
     * before any view uses them.
     */
    var textColor: Int = 0
    var bgColor: Int = 0

    init {
        textColor = ColorManager.getPrimaryTintColor()
        bgColor = ColorManager.getPrimaryTintColor()
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The safe cast gives null instead of throwing when the host lacks the interface.
        this.listener = context as? ContactsChatInterfaceListener
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse. Each
        // colour has its own try, so a bad menuText does not stop menuBackground from applying.
        // Empty strings are skipped and keep the default.
        try {
            val trackColors = AppDelegate.getInstance().commonSettings.trackColors
            trackColors?.menuText?.takeIf { it.isNotEmpty() }?.let {
                textColor = Color.parseColor(it)
            }
        }
        catch (ex: IllegalArgumentException){
            Log.e(TAG, "", ex)
        }
        try {
            val trackColors = AppDelegate.getInstance().commonSettings.trackColors
            trackColors?.menuBackground?.takeIf { it.isNotEmpty() }?.let {
                bgColor = Color.parseColor(it)
            }
        }
        catch (ex: IllegalArgumentException){
            Log.e(TAG, "", ex)
        }
        // Registered on attach and unregistered on detach, so a sync reloads the list while the
        // fragment is attached.
        NotificationCenter.registerReceiver(mDBUpdatedReceiver, NotificationCenter.TAG_DB_UPDATED)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The instance survives configuration changes, so onCreate and its load do not run again.
        // Only the view is rebuilt, and onViewCreated refills it from items.
        retainInstance = true

        loadContacts()
    }

    /**
     * Layout inflate
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_contacts_chat, container, false)
    }

    private var viewIsCreated : Boolean = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set before the updateItems call at the end of this method, which returns early while
        // this is false.
        viewIsCreated = true

        view.background = ColorDrawable(bgColor)
        requireView().findViewById<CardView>(R.id.contactsTitleWrap).setCardBackgroundColor(bgColor)

        listView?.setOnItemClickListener(object: AdapterView.OnItemClickListener{
            override fun onItemClick(adapterView: AdapterView<*>, view: View?, i: Int, l: Long) {
                // Read at click time because onDetach clears the listener. A click after detach is
                // ignored.
                val listenerVal = this@ContactsChatFragment.listener
                if (listenerVal != null) {
                    val item = adapterView.adapter.getItem(i)
                    listenerVal.onContactSelected(item as Person)
                }
            }
        })

        val divider = listView?.divider
        // SRC_IN keeps the divider's shape and replaces its colour with textColor.
        divider?.setColorFilter(textColor, PorterDuff.Mode.SRC_IN)

        val searchButton = requireView().findViewById<SearchView>(R.id.contactsSearchView).findViewById<View>(R.id.search_button)
        (searchButton as ImageView).drawable.setColorFilter(textColor, PorterDuff.Mode.SRC_IN)

        requireView().findViewById<TextView>(R.id.contactsTitle).setTextColor(textColor)

        requireView().findViewById<SearchView>(R.id.contactsSearchView).setOnQueryTextListener(this)

        // Fills the list now if a load has already finished. Otherwise the load's post fills it
        // later.
        updateItems()
    }

    override fun onDestroyView() {
        // Keeps a later load result from touching the list of a destroyed view.
        this.viewIsCreated = false
        super.onDestroyView()
    }

    override fun onDetach() {
        NotificationCenter.unregisterReceiver(mDBUpdatedReceiver)
        this.listener = null
        this.viewIsCreated = false
        super.onDetach()
    }

    /**
     * Loads favorite persons off the main thread, sorted by title
     */
    private var loadGeneration: Int = 0

    private fun loadContacts(){
        // The database is read on the new thread. The handler brings the result back to the main
        // thread, where the views and fields are touched.
        val handler = Handler(Looper.getMainLooper())
        // Example: load 1 takes generation 1, then a broadcast starts load 2 with generation 2.
        // When load 1's post arrives, 1 != 2, so it is dropped and only load 2's list is applied.
        val generation = ++loadGeneration
        Thread(Runnable {
            val dbHelper = AppDelegate.getInstance().dbHelper
            val items = dbHelper?.obtainFavoritePersons()
            // sortedBy orders null titles before all others.
            val sortedItems = items?.sortedBy { it.title }
            // Assigned in the post, only for the latest load, so updateItems sees the newest list.
            val loadedItems = ArrayList(sortedItems!!)
            handler.post {
                if (generation != loadGeneration) return@post
                this.items = loadedItems
                this.updateItems()
            }
        }).start()
    }

    private val mDBUpdatedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG, "mDBUpdatedReceiver: receive notification from: " + context + ", intent: " + intent)

            // The favourites are read again, so a person starred since the last load joins the list.
            loadContacts()
        }
    }

    /**
     * Refills the adapter with the loaded contacts once the view exists
     */
    internal fun updateItems(){
        if (!viewIsCreated)
            return
        val items = this.items ?: return
        // The existing ContactsAdapter is reused by clearing it and adding the new list. On the
        // first call a new adapter is created and attached to the list view.
        val adapter = (this.listView?.adapter as? ContactsAdapter)?.apply { clear() } ?: run {
            val context = this.listView.context
            val newAdapter = ContactsAdapter(context)
            this.listView.adapter = newAdapter
            newAdapter
        }
        adapter.addAll(items)
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        // Returning false leaves submit handling to the SearchView.
        return false
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        // Filtering runs on every keystroke through the adapter's Filterable. Returning true marks
        // the change as handled.
        val adapter = listView?.adapter as? Filterable
        adapter?.filter?.filter(newText)
        return true
    }

    /**
     * Adapter to show the contacts
     */
    inner class ContactsAdapter(context: Context) : CustomArrayAdapter<Person>(context, 0) {
        /**
         * The row id is the person's id, not the position.
         */
        override fun getItemId(position: Int): Long {
            return (getItem(position) as Person).id
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view: View
            val holder: Holder
            // Rows are recycled. The Holder stored in the view's tag saves repeating the
            // findViewById lookups.
            if (convertView == null) {
                view = mInflater.inflate(R.layout.chat_contact_item, parent, false)
                holder = Holder(view)
                view.tag = holder
            } else {
                view = convertView
                holder = convertView.tag as Holder
            }

            val contact = getItem(position) as Person

            holder.title.text = contact.title

            // Exhibitors show only title and image. For other persons, company and position are
            // shown only when non-empty. They are set VISIBLE explicitly because a recycled row
            // may have hidden them.
            if (contact.personState == PersonState.Exhibitor){
                holder.contactPosition.visibility = View.GONE
                holder.company.visibility = View.GONE
            }
            else{
                val companyname = contact.companyname
                if (!companyname.isNullOrEmpty()) {
                    holder.company.visibility = View.VISIBLE
                    holder.company.text = contact.companyname
                } else {
                    holder.company.visibility = View.GONE
                }
                val position = contact.position
                if (!position.isNullOrEmpty()) {
                    holder.contactPosition.visibility = View.VISIBLE
                    holder.contactPosition.text = contact.position
                } else {
                    holder.contactPosition.visibility = View.GONE
                }
            }

            setImageSource(holder.image, contact)

            // Colours are applied on every bind, so recycled rows always match the current
            // textColor and bgColor.
            holder.title.setTextColor(textColor)
            holder.contactPosition.setTextColor(textColor)
            holder.company.setTextColor(textColor)
            holder.itemView.background = ColorDrawable(bgColor)

            return view
        }

        /**
         * Case-insensitive substring match on title or company. For example, "ACM" matches the
         * title "Acme Ltd". A null company never matches.
         */
        override fun checkValue(text: String, value: Person): Boolean {
            val lowercaseValue = text.toLowerCase()
            return value.title!!.toLowerCase().contains(lowercaseValue) ||
                    (value.companyname?.toLowerCase()?.contains(lowercaseValue) ?: false)
        }

        fun setImageSource(imageView: CacheableExternalImage, contact: Person) {
            // Exhibitors get the square no_photo_100 placeholder. Visitor, Speaker and TeamMember
            // get the rounded no_photo. Any other state keeps the placeholder and rounding left by
            // the recycled view.
            when (contact.personState) {
                PersonState.Exhibitor -> {
                    imageView.setNoPhotoResourceId(R.drawable.no_photo_100)
                    imageView.setRounded(false)
                }
                PersonState.Visitor, PersonState.Speaker, PersonState.TeamMember -> {
                    imageView.setNoPhotoResourceId(R.drawable.no_photo)
                    imageView.setRounded(true)
                }
                else -> {}
            }
            imageView.setImageSource(contact)
        }

        inner class Holder(val itemView: View) {
            val title: TextView = itemView.findViewById<View>(R.id.contactTitle) as TextView
            val contactPosition: TextView = itemView.findViewById<View>(R.id.contactPosition) as TextView
            val company: TextView = itemView.findViewById<View>(R.id.contactCompany) as TextView
            val image: CacheableExternalImage = itemView.findViewById<View>(R.id.contactLogo) as CacheableExternalImage
        }
    }
}
