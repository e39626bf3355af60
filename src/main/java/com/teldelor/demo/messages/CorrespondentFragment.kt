/*
 * Shows an abstract, searchable list of the current user's message contacts and reloads it
 * whenever a "users_data_updated" notification arrives. updateList reads contacts from the
 * database on a worker thread, then on the main thread creates the adapter if needed, replaces the
 * items and reapplies the current search text. That search text is shared by the SearchView
 * listeners, the saved instance state and the reload path, so a refresh or recreation keeps the
 * user's filter. The options menu holds a search item and a new-chat item, and both are shown or
 * hidden according to the host activity's hideOptionsMenu answer. The new-chat item opens a dialog
 * that loads contacts asynchronously and starts a chat with the one picked.
 */
package com.teldelor.demo.messages

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.SearchView
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Filterable
import android.widget.ListView
import android.widget.ProgressBar
import com.teldelor.demo.R
import com.teldelor.demo.adapters.base.CustomArrayAdapter
import com.teldelor.demo.adapters.message.ContactsAdapter
import com.teldelor.demo.adapters.message.MessageContactsAdapter
import com.teldelor.demo.fragments.MyItemsFragment
import com.teldelor.demo.interfaces.DrawerControllerEnableMenuInterface
import com.teldelor.demo.interfaces.OnFavoriteChangeListener
import com.teldelor.demo.interfaces.SelectedItemListener
import com.teldelor.demo.interfaces.db.OnFinishQueryCollectionListener
import com.teldelor.demo.models.FavouritableModel
import com.teldelor.demo.models.MessageContact
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.ColorManager
import com.teldelor.demo.tools.NotificationCenter
import kotlin.jvm.JvmOverloads

abstract class CorrespondentFragment : MyItemsFragment<MessageContact>(), OnFavoriteChangeListener, SelectedItemListener {

    private var searchView: SearchView? = null
    private var newChatMenuItem: MenuItem? = null
    private var searchMenuItem: MenuItem? = null
    /**
     * Current filter query, where null means unfiltered. It is written by the SearchView
     * listeners, restored in onCreate, and reapplied by updateList after each reload.
     */
    var searchText: String? = null
    /**
     * Snapshot of searchText taken while the menu is built. It is pushed into the SearchView and
     * decides in onPrepareOptionsMenu whether the search view opens expanded.
     */
    private var queryToSave: String? = null
    private var drawerControllerListener: DrawerControllerEnableMenuInterface? = null

    init {
        // Created in init so the receiver already exists when onAttach registers it. The isAdded
        // check drops notifications that arrive while the fragment has no activity.
        mDBUpdatedReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                Log.d(TAG, "mDBUpdatedReceiver: receive notification from: $context, intent: $intent")
                if (this@CorrespondentFragment.isAdded) {
                    (this@CorrespondentFragment as CorrespondentFragment).updateList()
                }
            }
        }
    }

    /**
     * Reading off the main thread keeps large contact lists from blocking the UI. All adapter work
     * is posted back through the main-looper handler.
     */
    override fun updateList() {
        Log.d(TAG, "updateContacts start")
        val mainThreadHandler = Handler(Looper.getMainLooper())
        // Contacts are read off the main thread, the list is refreshed on it
        Thread(Runnable {
            val dbHelper = AppDelegate.getInstance().dbHelper
            // If there is no dbHelper or the read returns null, nothing is posted and the list
            // keeps its previous items.
            if (dbHelper != null) {
                val messageContacts = dbHelper.readMessagesContacts(AppDelegate.getInstance().userId)
                if (messageContacts != null) {
                    mainThreadHandler.post(Runnable {
                        var adapter = listAdapter as? CustomArrayAdapter<MessageContact>
                        val activity = activity
                        // The adapter is created lazily, and only when an activity is available.
                        // Without one, updateAllItems still runs but no filter is applied.
                        if (activity != null && adapter == null) {
                            val newAdapter = createAdapter(activity)
                            listAdapter = newAdapter
                            adapter = newAdapter
                        }
                        if (adapter != null) {
                            // The filter is reset before the items are replaced and re-run with
                            // searchText afterwards, so the visible subset is recomputed against
                            // the new data. For example, with searchText "an", only the freshly
                            // loaded contacts matching "an" remain shown.
                            adapter!!.filter.filter(null)
                        }
                        this@CorrespondentFragment.updateAllItems(messageContacts)
                        if (adapter != null) {
                            adapter!!.filter.filter(this@CorrespondentFragment.searchText)
                        }
                    })
                }
            }
        }).start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A retained instance keeps fields such as searchText and searchView across configuration
        // changes. The bundle is only consulted when the instance was actually recreated.
        retainInstance = true
        if (savedInstanceState != null) {
            searchText = savedInstanceState.getString(BUNDLE_SEARCH_TEXT)
        }
    }

    fun createAdapter(context: Context): CustomArrayAdapter<MessageContact> {
        // The adapter starts empty, and its rows arrive through updateAllItems in updateList.
        return ContactsAdapter(context, this, ArrayList<MessageContact>())
    }

    override fun onListItemClick(l: ListView?, v: View?, position: Int, id: Long) {
        val adapter = listAdapter as ContactsAdapter
        val lv = listView
        // ListView positions include header rows, so the header count is subtracted. With one
        // header, tapping position 3 reads adapter item 2. The cast assumes the adapter came from
        // createAdapter.
        val messageContact = adapter.getItem(position - lv.headerViewsCount) as MessageContact
        val contact = messageContact.contact
        context?.let {
            ChatActivity.startChat(it, contact)
        }
    }

    override fun onResume() {
        super.onResume()
        val searchView = searchView
        if (searchView != null) {
            // Collapses an expanded search view whenever the fragment resumes.
            if (!searchView.isIconified) {
                searchView.isIconified = true
            }
        }
    }

    override fun onDestroyView() {
        Log.d(TAG, "destroy options menu")
        this.setMenuVisibility(false)
        // Because the instance is retained, clearing searchView makes onCreateOptionsMenu build a
        // fresh SearchView for the new activity instead of reusing one tied to the old view
        // hierarchy.
        this.searchView = null
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        if (this.isAdded && this.searchView != null) {
            val currentQuery = this.searchView!!.query.toString()
            // An empty query is not saved, so a restored searchText stays null rather than
            // becoming an empty filter.
            if (!TextUtils.isEmpty(currentQuery)) {
                outState.putString(BUNDLE_SEARCH_TEXT, currentQuery)
            }
        }
        super.onSaveInstanceState(outState)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        Log.d(TAG, "onCreateOptionsMenu")
        searchMenuItem = menu?.add("Search")
        searchMenuItem?.icon = ContextCompat.getDrawable(context!!, android.R.drawable.ic_menu_search)?.let {
            // mutate gives this icon its own state, so the tint does not spread to other users of
            // the shared system drawable.
            it.mutate().setColorFilter(ColorManager.getPrimaryFontColor(), PorterDuff.Mode.SRC_IN)
            it
        }
        searchMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        // The listeners are attached only when a new SearchView is created, so each instance
        // receives exactly one pair.
        if (searchView == null) {
            searchView = SearchView(activity)
            searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(s: String): Boolean {
                    Log.d(TAG, "onQueryTextSubmit: '$s'")
                    return false
                }

                override fun onQueryTextChange(s: String): Boolean {
                    Log.d(TAG, "search text: '$s'")
                    // Storing every keystroke lets updateList reapply the same filter after a
                    // background reload.
                    searchText = s
                    val adapter = this@CorrespondentFragment.listAdapter
                    if (adapter is Filterable) {
                        adapter.filter.filter(searchText)
                    }
                    return false
                }
            })
            searchView?.setOnCloseListener(object : SearchView.OnCloseListener {
                override fun onClose(): Boolean {
                    // Closing the search clears both the stored text and the adapter filter.
                    this@CorrespondentFragment.searchText = null
                    val adapter = this@CorrespondentFragment.listAdapter
                    if (adapter is Filterable) {
                        adapter.filter.filter(null)
                    }
                    return false
                }
            })
        }
        queryToSave = searchText
        // The query is posted so it is applied after the action view is attached. Passing false
        // sets the text without firing onQueryTextSubmit.
        searchView?.post(Runnable {
            if (searchView != null) {
                searchView?.setQuery(queryToSave, false)
            }
        })
        searchMenuItem?.actionView = searchView
        // The fixed id 3 is what onOptionsItemSelected compares against to recognise this item.
        newChatMenuItem = menu?.add(0, 3, 0, "New chat")
        newChatMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        newChatMenuItem?.icon = ContextCompat.getDrawable(context!!, android.R.drawable.ic_menu_add)?.let {
            it.mutate().setColorFilter(ColorManager.getPrimaryFontColor(), PorterDuff.Mode.SRC_IN)
            it
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        Log.d(TAG, "onPrepareOptionsMenu")
        if (searchView != null) {
            // The search view stays collapsed when the drawer asks to hide options or no query was
            // saved. With queryToSave "bo" and no hiding requested, it opens expanded, showing
            // "bo".
            searchView?.isIconified = (drawerControllerListener != null && drawerControllerListener?.hideOptionsMenu()!!) || TextUtils.isEmpty(queryToSave)
        }
        // Items stay visible unless hideOptionsMenu returns true. A null listener therefore leaves
        // every item visible.
        hideMenuItems(menu, drawerControllerListener?.hideOptionsMenu() != true)
        super.onPrepareOptionsMenu(menu)
    }

    private fun hideMenuItems(menu: Menu?, visible: Boolean) {
        if (menu != null) {
            val numItems = menu.size()
            for (i in 0 until numItems) {
                val mi = menu.getItem(i)
                mi.isVisible = visible
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val itemId = item?.itemId
        when {
            // Items are matched by id against the ones stored in onCreateOptionsMenu.
            newChatMenuItem?.itemId == itemId -> showSelectContactDialog(activity)
            searchMenuItem?.itemId == itemId -> searchMenuItem?.isVisible = true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroyOptionsMenu() {
        Log.d(TAG, "destroy options menu")
        super.onDestroyOptionsMenu()
    }

    override fun onFavoriteChange(model: FavouritableModel) {}

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity = activity
        if (activity != null) {
            // Only a host implementing the interface is kept. Otherwise the listener stays null
            // and the menu never hides.
            if (activity is DrawerControllerEnableMenuInterface) {
                drawerControllerListener = activity
            }
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // This registration is paired with the unregistration in onDetach, so the receiver is only
        // live while the fragment is attached.
        NotificationCenter.registerReceiver(mDBUpdatedReceiver, "users_data_updated")
    }

    override fun onDetach() {
        NotificationCenter.unregisterReceiver(mDBUpdatedReceiver)
        val adapter = listAdapter
        if (adapter is Filterable) {
            // Resets any active filter so the adapter is left unfiltered after detach.
            adapter.filter.filter(null)
        }
        super.onDetach()
    }

    override fun showDeleteMenuItem(show: Boolean){}

    companion object {

        private const val TAG = "CorrespondentFragment"
        private const val BUNDLE_SEARCH_TEXT = "com.teldelor.CorrespondentFragment.searchText"
        /**
         * JvmOverloads also gives Java callers a one-argument form that uses exhibitorId 0. A null
         * activity throws at the builder.
         */
        @JvmOverloads
        fun showSelectContactDialog(activity: Activity?, exhibitorId: Long = 0) {
            val builder = AlertDialog.Builder(activity!!)
            builder.setTitle("Select Contact:")
            val adapter = MessageContactsAdapter(activity!!)
            val dialogView = activity!!.layoutInflater.inflate(R.layout.dialog_contacts, null)
            val progressBar: ProgressBar = dialogView.findViewById(R.id.progress_bar)
            val contactSearch: EditText = dialogView.findViewById(R.id.search_contact)
            val contactList: ListView = dialogView.findViewById(R.id.contacts_list)
            contactSearch.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

                }

                override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                    adapter.filter.filter(charSequence)
                }

                override fun afterTextChanged(editable: Editable) {

                }
            })
            val dbHelper = AppDelegate.getInstance().dbHelper
            if (dbHelper != null) {
                // The list stays hidden behind the progress bar until this callback delivers rows.
                dbHelper.getMessagesList(exhibitorId, AppDelegate.getInstance().userId, object : OnFinishQueryCollectionListener<MessageContact> {
                    override fun onSuccessCollectionQuery(rows: Collection<MessageContact>) {
                        adapter.addAll(rows)
                        contactList.adapter = adapter
                        // The search field is enabled only once rows are in the adapter, so
                        // filtering always runs on loaded data.
                        contactSearch.isEnabled = true
                        // The progress bar fades out and the list fades in, then their
                        // visibilities are swapped to match.
                        progressBar.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out))
                        contactList.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in))
                        progressBar.visibility = View.GONE
                        contactList.visibility = View.VISIBLE
                    }
                })
            }
            builder.setNegativeButton(R.string.cancel) { dialogInterface, i -> dialogInterface.dismiss() }
            builder.setView(dialogView)
            val dialog: AlertDialog = builder.show()
            contactList.onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // The position is used unadjusted, unlike onListItemClick, because this code
                    // adds no header views to contactList.
                    val messageContact = adapter.getItem(position) as MessageContact
                    val contact = messageContact.contact
                    // Picking the exhibitorId contact goes back instead of opening a new chat. In
                    // either case, the dialog is dismissed.
                    if (contact.id != exhibitorId) {
                        ChatActivity.startChat(activity, contact)
                    } else {
                        activity.onBackPressed()
                    }
                    dialog.dismiss()
                }

            }
        }
    }
}
