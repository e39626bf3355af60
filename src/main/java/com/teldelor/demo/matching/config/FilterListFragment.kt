/*
 * Loads the matching filters for a user, shows them in a swipe-refresh list and lets the host
 * activity edit and collect them. onCreate reads the user from the arguments and calls
 * manager.composeList. The reply arrives in formsReady, which fills mItems, or in
 * showErrorMessage, which forwards the text to the host. The reply may come before or after the
 * view exists, so both formsReady and onViewCreated call updateAdapter, which builds the adapter
 * once both are present. Clicks, the done button and errors reach the host through
 * OnFilterFragmentListener, picked up in onAttach.
 */
package com.teldelor.demo.matching.config

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.ListFragment
import android.support.v4.widget.SwipeRefreshLayout
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import com.teldelor.demo.R
import com.teldelor.demo.adapters.base.CustomArrayAdapter
import com.teldelor.demo.matching.model.MatchingFilterContent
import com.teldelor.demo.matching.model.MatchingRequestManager
import com.teldelor.demo.models.User
import com.teldelor.demo.tools.TeldelorApplication
import com.teldelor.demo.tools.request.ApiError
import com.teldelor.demo.ui.widget.ListFragmentSwipeRefreshLayout

class FilterListFragment : ListFragment(), AdapterView.OnItemClickListener, MatchingRequestManager.MatchingComposeListener, SwipeRefreshLayout.OnRefreshListener {
    private var mListener: OnFilterFragmentListener? = null
    /**
     * It receives this fragment, which implements MatchingComposeListener through formsReady and
     * showErrorMessage.
     */
    private val manager = MatchingRequestManager(this)
    /**
     * This stays null until the first formsReady, and updateAdapter and the done button both allow
     * for that.
     */
    private var mItems: ArrayList<MatchingFilterContent>? = null
    private lateinit var swipeRefreshLayout: ListFragmentSwipeRefreshLayout
    private var mUser: User? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Retaining the instance keeps mItems and the manager across configuration changes, so
        // onCreate, and with it composeList, does not run again on rotation.
        retainInstance = true
        val args = arguments
        if (args != null) {
            mUser = args.getParcelable<User>(ARG_USER)
        }
        manager.composeList(mUser)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The ListFragment's own content view is wrapped: it is added into the swipe layout with
        // MATCH_PARENT (-1) width and height.
        val v = super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_filter_list, container, false)!!
        swipeRefreshLayout = view.findViewById<View>(R.id.swipe_refresh_layout) as ListFragmentSwipeRefreshLayout
        swipeRefreshLayout.addView(v, -1, -1)
        swipeRefreshLayout.setOnRefreshListener(this)
        // If no forms have arrived yet, an empty list is sent rather than null.
        view.findViewById<View>(R.id.done_btn).setOnClickListener { mListener!!.onFinish(mItems ?: ArrayList()) }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val emptyText = TextView(activity)
        emptyText.setText(R.string.widget_empty)
        listView.emptyView = emptyText

        listView.contentDescription = "base_item_list"
        swipeRefreshLayout.listView = listView
        // This covers the case where formsReady ran before the view existed.
        updateAdapter()
        listView.onItemClickListener = this
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context is OnFilterFragmentListener) {
            mListener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The position is used as an index into mItems, the list the adapter was filled from in
        // the same order.
        mListener!!.onItemCLick(mItems!![position])
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRefresh() {
        // Only the spinner is stopped; no reload is requested.
        swipeRefreshLayout.isRefreshing = false
    }

    /**
     * The list is cleared and refilled in place, so a repeated call replaces the entries rather
     * than appending to them.
     */
    override fun formsReady(form: List<MatchingFilterContent>) {
        if (mItems == null) mItems = ArrayList<MatchingFilterContent>()
        mItems?.clear()
        mItems?.addAll(form)
        updateAdapter()
    }

    override fun showErrorMessage(error: ApiError) {
        if (mListener != null) {
            mListener!!.showErrorMessage(error.message ?: "")
        }
    }

    fun updateAdapter() {
        // The adapter is built once. Later calls find listAdapter set and do nothing, and a call
        // made before the view or the items exist waits for the other path to call again.
        if (view != null && listView != null && mItems != null && listAdapter == null) {
            val context = TeldelorApplication.epApp.applicationContext
            val adapter = FilterListAdapter(context, 0)
            adapter.addAll(mItems!!)
            listAdapter = adapter
        }
    }

    /**
     * Entries are matched by key, and only the items field is copied into the existing entry, so
     * its other fields stay. With duplicate keys every match is updated, and a null item is
     * ignored.
     */
    fun updateItem(item: MatchingFilterContent?) {
        if (item != null) {
            for (forms in mItems!!) {
                if (forms.key == item.key) {
                    forms.items = item.items
                }
            }
        }
    }

    class FilterListAdapter(context: Context, resource: Int) : CustomArrayAdapter<MatchingFilterContent>(context, resource) {

        /**
         * A row is inflated only when no recycled view is given, and its Holder is cached in the
         * view's tag, so recycled rows skip the findViewById lookups.
         */
        override fun getView(position: Int, view: View?, parent: ViewGroup?): View {
            val holder: Holder
            var convertView = view
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.filter_matching_item, parent, false)
                holder = Holder(convertView)
                convertView.tag = holder
            } else {
                holder = convertView.tag as Holder
            }
            val item = getItem(position)
            holder.bind(item)
            return convertView!!
        }

        override fun checkValue(text: String?, value: MatchingFilterContent?): Boolean {
            return false
        }

        class Holder(view: View) {

            var title: TextView
            var allTextView: TextView

            init {
                title = view.findViewById<View>(R.id.title) as TextView
                allTextView = view.findViewById<View>(R.id.all) as TextView
            }

            fun bind(item: MatchingFilterContent) {
                if (TextUtils.isEmpty(item.title)) {
                    // When title is null or empty, the string resource titleStringId is shown
                    // instead.
                    title.setText(item.titleStringId)
                } else {
                    title.text = item.title
                }
            }
        }
    }

    interface OnFilterFragmentListener {
        fun onItemCLick(item: MatchingFilterContent)

        fun onFinish(items: ArrayList<MatchingFilterContent>)

        fun showErrorMessage(message: String)
    }

    companion object {
        private val ARG_USER = "user"

        /**
         * The user may be null. It is stored in the arguments so it survives recreation, and
         * onCreate reads it back.
         */
        fun newInstance(user: User?): FilterListFragment {
            val fragment = FilterListFragment()
            val args = Bundle()
            args.putParcelable(ARG_USER, user)
            fragment.arguments = args
            return fragment
        }
    }
}
