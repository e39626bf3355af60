/*
 * Shows a stack of swipeable profile cards built from a list of BMObject entries, with four
 * buttons that act on the top card. Items come from the fragment arguments set by newInstance or
 * from updateItems, and updateViews rebuilds every card from that list. The reject and confirm
 * buttons swipe the top card in code, while the meeting and message buttons hand the top card to
 * the host's InteractionListener. onSwipe sends the swipe result on a background thread and, if
 * the request succeeds, tells a parent MatchmakingFragment which profile changed.
 */
package com.teldelor.demo.matching

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.teldelor.demo.R
import com.teldelor.demo.matching.model.BMObject
import com.teldelor.demo.matching.model.MatchingRequestManager
import com.teldelor.demo.tools.ColorManager
import com.teldelor.demo.tools.UtilsView
import com.teldelor.demo.tools.request.ApiError
import com.teldelor.demo.tools.request.ApiRequest
import com.mindorks.placeholderview.SwipeDecor
import com.mindorks.placeholderview.SwipePlaceHolderView
import com.teldelor.demo.ui.extensions.requireView

class TinderSwipeFragment : Fragment(),
    View.OnClickListener,
    MatchingTinderCard.OnSwipeListener {

    /**
     * Set in onAttach only when the context implements InteractionListener. If it does not, this
     * stays null and the meeting and message buttons do nothing.
     */
    private var listener: InteractionListener? = null

    /**
     * Stays null until arguments or updateItems supply a list. While it is null, updateViews adds
     * no cards.
     */
    private var items: ArrayList<BMObject>? = null

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        listener = context as? InteractionListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance across activity recreation, so items may already be set when
        // onCreate runs again. The null check below stops the original argument list from
        // replacing a newer list passed to updateItems.
        retainInstance = true

        if (items == null)
            items = arguments?.getParcelableArrayList(TinderSwipeFragment.ARGUMENT)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tinder_swipe, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Space kept free below the cards; card height is display height minus this. For example,
        // a 1920 px display and 750 px from dpToPx give 1170 px cards.
        val tabHeight = UtilsView.dpToPx(250)
        val displaySize = UtilsView.getDisplaySize(activity!!.windowManager)
        // The builder stacks up to three cards at once. Each card matches the display width and is
        // pinned to the top with 60 px of padding.
        requireView().findViewById<SwipePlaceHolderView>(R.id.tinderSwipeView)
                .builder
                .setDisplayViewCount(3)
                .setSwipeDecor(
                    SwipeDecor()
                    .setViewWidth(displaySize.x)
                    .setViewHeight(displaySize.y - tabHeight)
                    .setViewGravity(Gravity.TOP)
                    .setPaddingTop(60)
                    .setRelativeScale(0.01f)
                    .setSwipeInMsgLayoutId(R.layout.matching_proposed_item_in_msg)
                    .setSwipeOutMsgLayoutId(R.layout.matching_proposed_item_out_msg)
                );

        requireView().findViewById<FloatingActionButton>(R.id.tinderRejectButton).setOnClickListener(this)
        requireView().findViewById<FloatingActionButton>(R.id.tinderMeetingButton).setOnClickListener(this)
        requireView().findViewById<FloatingActionButton>(R.id.tinderMessageButton).setOnClickListener(this)
        requireView().findViewById<FloatingActionButton>(R.id.tinderConfirmButton).setOnClickListener(this)

        requireView().findViewById<FloatingActionButton>(R.id.tinderRejectButton).drawable.setColorFilter(ColorManager.primaryFontColor, PorterDuff.Mode.SRC_ATOP);
        requireView().findViewById<FloatingActionButton>(R.id.tinderMeetingButton).drawable.setColorFilter(ColorManager.primaryFontColor, PorterDuff.Mode.SRC_ATOP);
        requireView().findViewById<FloatingActionButton>(R.id.tinderMessageButton).drawable.setColorFilter(ColorManager.primaryFontColor, PorterDuff.Mode.SRC_ATOP);
        requireView().findViewById<FloatingActionButton>(R.id.tinderConfirmButton).drawable.setColorFilter(ColorManager.primaryFontColor, PorterDuff.Mode.SRC_ATOP);

        // ColorStateList uses the first state set that matches, and the empty array matches every
        // state. It must therefore stay last, so the pressed state gets primaryTintColor and all
        // other states get secondaryTintColor.
        val states = arrayOf(
            intArrayOf(android.R.attr.state_pressed),
            intArrayOf()
        )
        val colors = intArrayOf(ColorManager.primaryTintColor, ColorManager.secondaryTintColor)
        requireView().findViewById<FloatingActionButton>(R.id.tinderRejectButton).setBackgroundTintList(ColorStateList(states, colors))
        requireView().findViewById<FloatingActionButton>(R.id.tinderMeetingButton).setBackgroundTintList(ColorStateList(states, colors))
        requireView().findViewById<FloatingActionButton>(R.id.tinderMessageButton).setBackgroundTintList(ColorStateList(states, colors))
        requireView().findViewById<FloatingActionButton>(R.id.tinderConfirmButton).setBackgroundTintList(ColorStateList(states, colors))
        // Fills the cards now that the view exists, using whatever list onCreate or an earlier
        // updateItems stored.
        updateViews()
    }


    override fun onDetach() {
        listener = null
        super.onDetach()
    }


    /**
     * Works out which button was clicked by comparing the view with each button looked up by id.
     */
    override fun onClick(view: View?) {
        if (view == requireView().findViewById<FloatingActionButton>(R.id.tinderRejectButton)) {
            requireView().findViewById<SwipePlaceHolderView>(R.id.tinderSwipeView)?.doSwipe(false)

        } else if (view == requireView().findViewById<FloatingActionButton>(R.id.tinderMeetingButton)) {
            requireView().findViewById<SwipePlaceHolderView>(R.id.tinderSwipeView)?.let {
                // The first resolver is treated as the top card. If the list is empty or that
                // entry is not a MatchingTinderCard, no listener call is made.
                val resolvers = it.allResolvers
                if (resolvers != null && resolvers.size > 0) {
                    val resolver = resolvers.get(0) as? MatchingTinderCard
                    if (resolver != null) {
                        listener?.onMeetingRequest(this, resolver)
                    }
                }
            }

        } else if (view == requireView().findViewById<FloatingActionButton>(R.id.tinderMessageButton)) {
            requireView().findViewById<SwipePlaceHolderView>(R.id.tinderSwipeView)?.let {
                val resolvers = it.allResolvers
                if (resolvers != null && resolvers.size > 0) {
                    val resolver = resolvers.get(0) as? MatchingTinderCard
                    if (resolver != null) {
                        listener?.onMessageRequest(this, resolver)
                    }
                }
            }
        } else if (view == requireView().findViewById<FloatingActionButton>(R.id.tinderConfirmButton)) {
            requireView().findViewById<SwipePlaceHolderView>(R.id.tinderSwipeView)?.doSwipe(true)
        }
    }

    /**
     * Replaces the whole list and rebuilds the cards; the cards shown before are discarded.
     */
    fun updateItems(list: ArrayList<BMObject>) {
        this.items = list
        updateViews()
    }

    private fun updateViews() {
        val items = this.items
        if (isAdded && items != null) {
            // Clears the old cards before adding new ones, so calling this repeatedly does not
            // duplicate cards. Cards are added in list order.
            requireView().findViewById<SwipePlaceHolderView>(R.id.tinderSwipeView)?.removeAllViews()
            for (it in items) {
                requireView().findViewById<SwipePlaceHolderView>(R.id.tinderSwipeView)?.addView(
                        MatchingTinderCard(
                                it,
                                requireView().findViewById<SwipePlaceHolderView>(R.id.tinderSwipeView),
                                this
                        )
                )
            }
        }
    }

    /**
     * Runs the request on a new thread so the caller is not blocked. A profile without an id is
     * sent as 0.
     */
    override fun onSwipe(profile: BMObject, swipeIn: Boolean) {

        Thread(object :Runnable {
            override fun run() {
                val call = ApiRequest
                        .retrofit
                        .create(MatchingRequestManager.ApiMatching::class.java)
                        .addBmRelevant(swipeIn, profile.id ?: 0)

                MatchingRequestManager.makeRequest(call, object : MatchingRequestManager.OnResultRequestListener<String> {
                    override fun requestFinished(result: String?, error: ApiError?) {
                        // parentFragment is read when the request finishes. If the request failed
                        // or the parent is not a MatchmakingFragment, the result is ignored.
                        val fragment = parentFragment

                        if (error == null && fragment is MatchmakingFragment) {
                            fragment.didChangedDataSet(profile, swipeIn)
                        }
                    }
                })
            }
        }).start()
    }

    /**
     * Implemented by the context this fragment attaches to, which receives the top card for
     * meeting and message actions.
     */
    interface InteractionListener {
        fun onMeetingRequest(fromFragment: TinderSwipeFragment, item: MatchingTinderCard)
        fun onMessageRequest(fromFragment: TinderSwipeFragment, item: MatchingTinderCard)
    }


    companion object {
        private const val ARGUMENT = "argument"

        /**
         * A null list leaves the arguments unset, so no cards appear until updateItems is called.
         */
        fun newInstance(list: ArrayList<BMObject>?): TinderSwipeFragment {
            val fragment = TinderSwipeFragment()
            if (list != null) {
                val bundle = Bundle()
                bundle.putParcelableArrayList(ARGUMENT, list)
                fragment.arguments = bundle
            }
            return fragment
        }
    }
}
