/*
 * Shows one Session's profile: a header with a left floor-plan button and a right schedule button,
 * above a child pager fragment built from the same Session. onCreate reads the Session that
 * newInstance put into the arguments, onCreateView adds the child pager, and onViewCreated sets up
 * the buttons by login state and hallId. Button taps go either to the host activity's listener,
 * taken in onAttach, or to the Session's own favourite toggle, whose result returns through
 * statusChanged to broadcast the change and retitle the right button. Swipes on the header slide
 * it above its parent, or back, by animating a negative top margin.
 */
package com.teldelor.demo.session

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.teldelor.demo.interfaces.OnChangeFavoriteListener
import com.teldelor.demo.models.FavouritableModel
import com.teldelor.demo.models.Session
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.NotificationCenter
import com.teldelor.demo.ui.SimpleGestureFilter
import com.teldelor.demo.ui.views.EPEventHeaderLayout

class SessionProfileFragment : Fragment(), OnChangeFavoriteListener, SimpleGestureFilter.SimpleGestureListener {

    /**
     * Set only in onCreate from the arguments, so it must not be read before onCreate has run.
     */
    lateinit var session: Session
    /**
     * Created in onViewCreated over the header view and dropped in onDetach.
     */
    var detector: SimpleGestureFilter? = null

    /**
     * Null when the host activity does not implement the interface; the ?. calls below then do
     * nothing on tap.
     */
    private var listener: SessionProfileFragmentListener? = null

    interface SessionProfileFragmentListener {
        fun didSelectHall(hallId: Long)
        fun showPriceAlert()
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        listener = context as? SessionProfileFragmentListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A retained instance keeps this object, and so session, across activity recreation, and
        // onCreate is not run again for it.
        retainInstance = true
        // If the arguments hold no Session, session stays uninitialised and the check below fails
        // when assertions are enabled.
        arguments?.getParcelable<Session>(ARG_SESSION)?.let { session = it }
        assert(::session.isInitialized)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(com.teldelor.demo.R.layout.fragment_session_profile, container, false).also {
        // The child manager may still hold the pager after the view is recreated; the tag check
        // keeps a second copy from being added.
        if (childFragmentManager.findFragmentByTag(TAG_TASK_FRAGMENT) == null) {
            childFragmentManager.beginTransaction()
                    .add(com.teldelor.demo.R.id.sessionPagerContainer, EventProfilePagerFragment.newInstance(session), TAG_TASK_FRAGMENT)
                    .commit()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The right button carries the schedule icon and the left button carries the floor-plan
        // icon.
        this.view!!.findViewById<EPEventHeaderLayout>(com.teldelor.demo.R.id.sessionHeaderLayout).addRIconButton(ContextCompat.getDrawable(context!!, com.teldelor.demo.R.drawable.icon_schedule))
        this.view!!.findViewById<EPEventHeaderLayout>(com.teldelor.demo.R.id.sessionHeaderLayout).addLIconButton(ContextCompat.getDrawable(context!!, com.teldelor.demo.R.drawable.floor_plan_icon))

        // Logged-out users cannot use the right button, and for them the double button is hidden
        // when the session has no hall (hallId 0). Logged-in users then keep the right button and
        // have the floor-plan button disabled.
        if (!AppDelegate.getInstance().isUserLoggedIn) {
            if (session.hallId == 0L) { this.view!!.findViewById<EPEventHeaderLayout>(com.teldelor.demo.R.id.sessionHeaderLayout)?.hideDoubleButton() }
            this.view!!.findViewById<EPEventHeaderLayout>(com.teldelor.demo.R.id.sessionHeaderLayout)?.disableRButton()
        } else if (session.hallId == 0L) {
            this.view!!.findViewById<EPEventHeaderLayout>(com.teldelor.demo.R.id.sessionHeaderLayout)?.disableLeftButton()
        }

        this.view!!.findViewById<EPEventHeaderLayout>(com.teldelor.demo.R.id.sessionHeaderLayout)?.fillInfoFrom(session, startTimeFormat, endDateFormat)


        this.view!!.findViewById<EPEventHeaderLayout>(com.teldelor.demo.R.id.sessionHeaderLayout)?.setOnClickListenerRButton {
            // Paid sessions (price > 0) never toggle here and only ask the host for a price alert;
            // free ones toggle only while progressUpdate is false.
            if (session.price > 0) {
                listener?.showPriceAlert()
            } else if (!session.progressUpdate) {
                // Passing this fragment as the listener makes the outcome arrive in statusChanged.
                session.changeFavoriteState(this@SessionProfileFragment)
            }
        }

        this.view!!.findViewById<EPEventHeaderLayout>(com.teldelor.demo.R.id.sessionHeaderLayout)?.setOnClickListenerLButton {
            // The hallId is forwarded as it is; for logged-in users with hallId 0 this button was
            // disabled above.
            listener?.didSelectHall(session.hallId)
        }

        // This fragment is the gesture listener, so recognised swipes on the header reach onSwipe.
        detector = SimpleGestureFilter(activity, this, this.view!!.findViewById(com.teldelor.demo.R.id.sessionHeaderLayout))

    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // A negative top means moveToTop has slid the header up; a missing view counts as 0
            // and leaves it in place.
            val currTopMargin = view!!.findViewById<EPEventHeaderLayout>(com.teldelor.demo.R.id.sessionHeaderLayout)?.top ?: 0
            if (currTopMargin < 0) { moveToDown() }
        }
    }

    override fun onDetach() {
        // A retained fragment can outlive its activity, so both references are dropped here, and
        // onAttach sets listener again.
        listener = null
        detector = null
        super.onDetach()
    }

    /**
     * change like button text if session status will changed
     */
    override fun statusChanged(model: FavouritableModel, success: Boolean) {
        // sendFavoriteChange is called for its effect; its return value is only written to the
        // log.
        Log.d(TAG, "status changed " + NotificationCenter.sendFavoriteChange(model))
        // post defers the change to the header's message queue, and the view is looked up again
        // then, so a view destroyed in between is skipped.
        view?.findViewById<EPEventHeaderLayout>(com.teldelor.demo.R.id.sessionHeaderLayout)?.post {
            // The title follows the model's new state: the remove text when it is now a favourite,
            // the add text otherwise.
            view?.findViewById<EPEventHeaderLayout>(com.teldelor.demo.R.id.sessionHeaderLayout)?.setRButtonTitle(resources.getString(if (model.isFavorite) com.teldelor.demo.R.string._del_schedule else com.teldelor.demo.R.string.__schedule))
        }
    }

    /**
     * Direction values other than 1 and 2 are ignored.
     */
    override fun onSwipe(direction: Int) {
        // 1 - swipe up, 2 - swipe down
        when (direction) {
            1 -> moveToTop()
            2 -> moveToDown()
        }
    }

    private fun moveToTop() {
        // If the header is not in a LinearLayout, the params are null and the animation moves
        // nothing.
        val linearParams = view!!.findViewById<EPEventHeaderLayout>(com.teldelor.demo.R.id.sessionHeaderLayout)?.layoutParams as? LinearLayout.LayoutParams
        // The margin runs from 0 to minus the height: a 180 px header ends at -180, just above its
        // parent, after 350 ms.
        val anim = ValueAnimator.ofInt(0, -(view!!.findViewById<EPEventHeaderLayout>(com.teldelor.demo.R.id.sessionHeaderLayout)?.height ?: 0))
        anim.addUpdateListener { valueAnimator ->
            linearParams?.topMargin = valueAnimator.animatedValue as Int
            // Changing the params does not lay the view out again by itself, so each frame asks
            // for it.
            view!!.findViewById<EPEventHeaderLayout>(com.teldelor.demo.R.id.sessionHeaderLayout)?.requestLayout()
        }
        anim.duration = 350L
        anim.start()
    }

    private fun moveToDown() {
        val linearParams = view!!.findViewById<EPEventHeaderLayout>(com.teldelor.demo.R.id.sessionHeaderLayout)?.layoutParams as? LinearLayout.LayoutParams
        // The reverse of moveToTop: from minus the height back to 0, over a shorter 250 ms.
        val anim = ValueAnimator.ofInt(-(view!!.findViewById<EPEventHeaderLayout>(com.teldelor.demo.R.id.sessionHeaderLayout)?.height ?: 0), 0)
        anim.addUpdateListener { valueAnimator ->
            linearParams?.topMargin = valueAnimator.animatedValue as Int
            view!!.findViewById<EPEventHeaderLayout>(com.teldelor.demo.R.id.sessionHeaderLayout)?.requestLayout()
        }
        anim.duration = 250L
        anim.start()
    }


    companion object {

        private const val ARG_SESSION = "session"
        private const val TAG = "SessionProfFr"
        /**
         * The tag under which onCreateView looks up the child pager before adding it.
         */
        private const val TAG_TASK_FRAGMENT = "child fragment"

        /**
         * Date-format patterns: the start one turns 09:30 into "09:30 - ", and the end one adds
         * the full weekday, day and month name to the time.
         */
        private const val startTimeFormat = "HH:mm - "
        private const val endDateFormat = "HH:mm EEEE, dd MMMM"

        /**
         * Stores the Session as a Parcelable under ARG_SESSION, where onCreate reads it back.
         */
        fun newInstance(session: Session) = SessionProfileFragment().apply {
            arguments = Bundle().also {
                it.putParcelable(ARG_SESSION, session)
            }
        }

    }

}
