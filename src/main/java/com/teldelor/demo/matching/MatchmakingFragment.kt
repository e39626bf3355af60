/*
 * Shows a two-page matchmaking screen: page 0 holds swipeable proposals in a TinderSwipeFragment,
 * and page 1 holds the matched list in a MatchingListFragment. onCreate requests the list once. A
 * background thread then keeps only entries whose person exists in the local database, attaches
 * categories to them, stores the result in items and posts updateViews to the main thread.
 * updateViews creates the pager adapter on first use; after that it pushes fresh data into the
 * existing child fragments, which it finds by the adapter's tags. PageChangeListener and the two
 * arrow views keep visiblePage and the arrow visibility in step.
 */
package com.teldelor.demo.matching

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.view.ViewPager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import com.teldelor.demo.R
import com.teldelor.demo.adapters.FixedFragmentStatePagerAdapter
import com.teldelor.demo.interfaces.OnChangeFavoriteListener
import com.teldelor.demo.matching.config.FilterListActivity
import com.teldelor.demo.matching.model.BMObject
import com.teldelor.demo.matching.model.BusinessMatching
import com.teldelor.demo.matching.model.MatchingRequestManager
import com.teldelor.demo.meeting.MeetingRequestActivity
import com.teldelor.demo.messages.ChatActivity
import com.teldelor.demo.models.Category
import com.teldelor.demo.models.FavouritableModel
import com.teldelor.demo.models.Person
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.ColorManager
import com.teldelor.demo.tools.request.ApiError
import com.teldelor.demo.tools.request.ApiRequest
import com.teldelor.demo.ui.views.NoSwipableViewPager
import com.teldelor.demo.ui.extensions.requireView

class MatchmakingFragment : Fragment(), View.OnClickListener,
    MatchingListFragment.OnFragmentInteraction {

    /**
     * Written by the background thread in requestList and read on the main thread; null means
     * nothing has loaded yet or a reload after a filter change is pending.
     */
    var items: BusinessMatching? = null
    private var pageChangeListener: PageChangeListener? = null
    /**
     * Null until the adapter is first built; updateVisibilityBottom then hides both arrows.
     */
    private var visiblePage: Int? = null
    /**
     * Both caches live as long as this fragment instance, so they survive reloads and, because of
     * retainInstance, activity recreation.
     */
    private val personsCache = HashMap<Long, Person>()
    private val categoriesCache = HashMap<Long, Category>()

    override fun onAttach(context: Context?) {
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A retained fragment is not recreated with its activity, so onCreate and this request run
        // once per instance, and items, the caches and visiblePage carry over.
        retainInstance = true

        requestList()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_matchmaking, container, false)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ProgressBar>(R.id.matchmakingProgressBar).indeterminateDrawable.setColorFilter(
            ColorManager.secondaryTintColor,
            PorterDuff.Mode.SRC_ATOP
        )
        // The spinner stays visible and the pager hidden until updateViews has data to show.
        requireView().findViewById<ProgressBar>(R.id.matchmakingProgressBar).visibility =
            View.VISIBLE
        requireView().findViewById<NoSwipableViewPager>(R.id.matchmakingPager).visibility =
            View.INVISIBLE

        updateVisibilityBottom()

        // Kept in a field so onDetach can drop the reference.
        pageChangeListener = PageChangeListener()
        requireView().findViewById<NoSwipableViewPager>(R.id.matchmakingPager)
            .addOnPageChangeListener(pageChangeListener!!)
        requireView().findViewById<TextView>(R.id.matchmakingMyMatchesArrow).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.matchmakingProposedArrow).setOnClickListener(this)

        // On a retained instance whose items are already loaded, this shows the pager at once;
        // otherwise it does nothing until the request completes.
        updateViews()
    }

    private fun updateVisibilityBottom() {
        // Shows only the arrow leading to the other page: page 0 shows the my-matches arrow and
        // page 1 the proposed arrow.
        when (visiblePage) {
            0 -> {
                requireView().findViewById<TextView>(R.id.matchmakingMyMatchesArrow)?.visibility =
                    View.VISIBLE
                requireView().findViewById<TextView>(R.id.matchmakingProposedArrow)?.visibility =
                    View.INVISIBLE
            }
            1 -> {
                requireView().findViewById<TextView>(R.id.matchmakingMyMatchesArrow)?.visibility =
                    View.INVISIBLE
                requireView().findViewById<TextView>(R.id.matchmakingProposedArrow)?.visibility =
                    View.VISIBLE
            }
            else -> {
                requireView().findViewById<TextView>(R.id.matchmakingMyMatchesArrow)?.visibility =
                    View.INVISIBLE
                requireView().findViewById<TextView>(R.id.matchmakingProposedArrow)?.visibility =
                    View.INVISIBLE
            }
        }
    }

    override fun onDetach() {
        pageChangeListener = null
        super.onDetach()
    }

    override fun onClick(v: View?) {
        // Matches by view identity against the current arrow views; the tapped arrow hides itself
        // and pages to the other side.
        v?.let { view ->
            when (view) {
                requireView().findViewById<TextView>(R.id.matchmakingProposedArrow) -> {
                    Log.d("MatchmakingFragment", "matchmakingProposedArrow onClick")
                    view.visibility = View.INVISIBLE
                    requireView().findViewById<NoSwipableViewPager>(R.id.matchmakingPager)
                        ?.setCurrentItem(0, true)
                }
                requireView().findViewById<TextView>(R.id.matchmakingMyMatchesArrow) -> {
                    Log.d("MatchmakingFragment", "matchmakingMyMatchesArrow onClick")
                    view.visibility = View.INVISIBLE
                    requireView().findViewById<NoSwipableViewPager>(R.id.matchmakingPager)
                        ?.setCurrentItem(1, true)
                }
                else -> {}
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a successful return from the filter screen triggers a reload; other results and
        // codes are ignored.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                CONFIG_REQUEST_CODE -> {
                    requireView().findViewById<ProgressBar>(R.id.matchmakingProgressBar)?.visibility =
                        View.VISIBLE
                    // Clearing items first means a view rebuilt before the new data arrives shows
                    // only the spinner.
                    items = null
                    requestList()
                }
            }
        }
    }

    override fun onMatchingItemSelect(matching: BMObject) {

    }

    override fun onMatchingSettings() {
        val intent = Intent(context, FilterListActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The request code sends the filter screen's result back to onActivityResult here.
        startActivityForResult(intent, CONFIG_REQUEST_CODE)
    }

    override fun onMatchingMeetingRequest(person: Person) {
        // With no context (fragment detached) the meeting screen is not opened.
        context?.let {
            MeetingRequestActivity.startMeeting(it, person)
        }
    }

    override fun onMatchingMessage(person: Person) {
        context?.let {
            ChatActivity.startChat(it, person)
        }
    }

    /**
     * Fetches the business-matching list through Retrofit, and the listener receives either a
     * result or an ApiError.
     */
    private fun requestList() {
        val call =
            ApiRequest.retrofit.create(MatchingRequestManager.ApiMatching::class.java)
                .getBMList()

        MatchingRequestManager.makeRequest(call, object :
            MatchingRequestManager.OnResultRequestListener<BusinessMatching> {
            override fun requestFinished(result: BusinessMatching?, error: ApiError?) {
                if (result == null) {
                    // The UI work is posted to the main looper, and isAdded is checked because the
                    // fragment may be detached by the time the callback runs.
                    Handler(Looper.getMainLooper()).post {
                        if (isAdded) {
                            view?.findViewById<ProgressBar>(R.id.matchmakingProgressBar)?.visibility = View.GONE
                            showEmptyText()
                        }
                    }
                }
                result?.let { list ->

                    val handler = Handler(Looper.getMainLooper())

                    // Resolve persons and categories off the main thread, then refresh the UI
                    Thread(Runnable {
                        // Database lookups for each item happen here, off the main thread, before
                        // anything is published.
                        val listRealm = arrayListOf<BMObject>()
                        list.list?.let { prepareBmList(it, listRealm) }
                        val proposals = arrayListOf<BMObject>()
                        list.proposals?.let { prepareBmList(it, proposals) }

                        // items is replaced only after both lists are filtered, keeping the
                        // countries and total from the response.
                        items = BusinessMatching(list.countries, list.total, listRealm, proposals)

                        handler.post {
                            updateViews()
                        }
                    }).start()
                }
            }
        })
    }

    /**
     * Copies into result only the items whose id resolves to a person, looked up first in
     * personsCache and then in the database. Items with a null id or an unknown person are left
     * out, but their categories are still resolved. For example, ids 5 and 9 where only 5 is
     * stored give a result holding just item 5. Each resolved category is appended to the item's
     * description categories; ids that are not found are skipped.
     */
    fun prepareBmList(list: ArrayList<BMObject>, result: ArrayList<BMObject>) {
        list.forEach { item ->
            item.id?.let { id ->
                val personId = id.toLong()
                var person = personsCache[id]
                if (person == null) {
                    AppDelegate.instance.dbHelper?.getPersonById(personId)?.let {
                        person = it
                        personsCache[personId] = it
                    }
                }
                if (person != null) {
                    result.add(item)
                    item.person = person
                }
            }

            item.description?.let { descriptionItem ->
                descriptionItem.categoryIds?.forEach { id ->
                    var category = categoriesCache[id]
                    if (category == null) {
                        AppDelegate.instance.dbHelper?.findCategoryWithId(id)?.let {
                            category = it
                            categoriesCache[id] = it
                        }
                    }
                    category?.let {
                        descriptionItem.categories.add(it)
                    }
                }
            }
        }
    }

    /**
     * Does nothing when detached or before data exists. A null list counts as empty, so proposals
     * null and list of size 3 still builds the pager.
     */
    fun updateViews() {
        if (isAdded) {
            items?.let {
                requireView().findViewById<ProgressBar>(R.id.matchmakingProgressBar)?.visibility = View.GONE
                if ((it.proposals?.size ?: 0) <= 0 && (it.list?.size ?: 0) <= 0) {
                    showEmptyText()
                    return
                }

                // Create all fragments if not exists
                var adapter =
                    requireView().findViewById<NoSwipableViewPager>(R.id.matchmakingPager)?.adapter as? PagerAdapter

                // The first data shown creates both child fragments from items; later data reuses
                // them.
                if (adapter == null) {
                    // Build fragments
                    adapter =
                        PagerAdapter(childFragmentManager)
                    requireView().findViewById<NoSwipableViewPager>(R.id.matchmakingPager)?.adapter = adapter
                    // On the first build the pager starts on page 0. A rebuilt view instead
                    // restores the page last selected.
                    if (visiblePage == null) {
                        visiblePage = 0
                    } else {
                        // Posted so the page change runs after the pager has taken the new
                        // adapter.
                        requireView().findViewById<NoSwipableViewPager>(R.id.matchmakingPager)?.post {
                            requireView().findViewById<NoSwipableViewPager>(R.id.matchmakingPager)
                                ?.setCurrentItem(visiblePage!!)
                        }
                    }
                } else {
                    // Position 0 holds the proposals fragment and position 1 the list fragment,
                    // matching PagerAdapter.getItem.
                    if (it.proposals != null) {
                        (childFragmentManager.findFragmentByTag(adapter.getTag(0)) as? TinderSwipeFragment)?.updateItems(it.proposals!!)
                    }
                    if (it.list != null) {
                        (childFragmentManager.findFragmentByTag(adapter.getTag(1)) as? MatchingListFragment)?.updateItems(
                            it.list!!
                        )
                    }
                }
                requireView().findViewById<NoSwipableViewPager>(R.id.matchmakingPager)?.visibility = View.VISIBLE
                updateVisibilityBottom()
            }
        }
    }

    /**
     * @param profile profile data changed
     * @param toList true if list, false if proposal
     */
    fun didChangedDataSet(profile: BMObject, toList: Boolean) {
        // Only the list direction is handled. contains keeps a profile from being added twice to
        // items.list and to the list page.
        if (toList) {
            items?.list?.let {
                if (!it.contains(profile)) {
                    it.add(profile)
                    (
                        requireView().findViewById<NoSwipableViewPager>(R.id.matchmakingPager)
                            ?.adapter as? PagerAdapter
                        )?.let { adapter ->
                            val fragmentPosition = 1
                            (childFragmentManager.findFragmentByTag(adapter.getTag(fragmentPosition)) as? MatchingListFragment)?.addItem(
                                profile
                            )
                        }
                    }
            }
            profile.person?.let {
                // Marks the person favorite only when not already favorite. The callback refreshes
                // the row in the list page whether or not the change succeeded.
                if (!it.isFavorite)
                    it.changeFavoriteState(object : OnChangeFavoriteListener {
                        override fun statusChanged(
                            model: FavouritableModel,
                            success: Boolean
                        ) {
                            (
                                requireView().findViewById<NoSwipableViewPager>(R.id.matchmakingPager)
                                    ?.adapter as? PagerAdapter
                                )?.let { adapter ->
                                    val fragmentPosition = 1
                                    (childFragmentManager.findFragmentByTag(adapter.getTag(fragmentPosition)) as? MatchingListFragment)?.updateItem(
                                        profile
                                    )
                                }
                            }
                        })
            }
        }
    }

    private fun showEmptyText() {
    }

    inner class PageChangeListener : ViewPager.OnPageChangeListener {
        /**
         * Holds the last scroll state reported by the pager.
         */
        private var mScrollState: Int = 0

        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {
            Log.d(
                "MatchmakingFragment",
                "onPageScrolled: position: $position, positionOffset: $positionOffset, positionOffsetPixels: $positionOffsetPixels"
            )
        }

        override fun onPageSelected(position: Int) {
            Log.d("MatchmakingFragment", "onPageSelected position: $position")
            // The page is recorded as soon as it is selected, but the arrows change only once
            // scrolling has settled into idle.
            visiblePage = position
        }

        override fun onPageScrollStateChanged(state: Int) {
            Log.d("MatchmakingFragment", "onPageScrollStateChanged - state: $state")
            mScrollState = state
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                updateVisibilityBottom()
            }
        }
    }

    /**
     * Serves exactly two pages. Each child fragment is created from items when the pager first
     * asks for it, and later data reaches it through updateItems.
     */
    inner class PagerAdapter(fm: FragmentManager) : FixedFragmentStatePagerAdapter(fm) {

        override fun getItem(position: Int): Fragment? {
            return when (position) {
                0 -> TinderSwipeFragment.newInstance(items?.proposals)
                1 -> MatchingListFragment.newInstance(items?.list)
                else -> null
            }
        }

        override fun getCount() = 2

        /**
         * updateViews and didChangedDataSet find the page fragments in childFragmentManager by
         * this tag, so it must stay the same for each position, for example "child fragment tag -
         * 1" for the list page.
         */
        override fun getTag(position: Int): String {
            return "$FRAGMENT_CHILD_TAG - $position"
                .also { Log.d("MatchmakingFragment", "pager adapter tag: $it") }
        }
    }

    companion object {

        private const val TAG = "MatchmakingFragment"
        /**
         * Matched in onActivityResult to recognise the filter screen's result.
         */
        private const val CONFIG_REQUEST_CODE = 256
        private const val FRAGMENT_CHILD_TAG = "child fragment tag"
    }
}
