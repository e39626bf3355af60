/*
 * Shows one speaker's profile from the Speaker that newInstance stores in the arguments. It fills
 * a header view, embeds a SpeakerProfilePagerFragment, and adds a buttons fragment only for other
 * users' accounts. Child fragments are looked up by tag before they are added, so a restored
 * fragment does not stack duplicates. A SimpleGestureFilter on headerWrapper reports swipes that
 * slide the header up out of view or back down by animating its top margin. Rotating to portrait
 * brings a hidden header back down.
 */
package com.teldelor.demo.session

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.teldelor.demo.R
import com.teldelor.demo.fragments.ButtonsBlockFragment
import com.teldelor.demo.models.Speaker
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.ui.SimpleGestureFilter
import kotlinx.android.synthetic.main.fragment_speaker_profile.*

class SpeakerProfileFragment : Fragment(), SimpleGestureFilter.SimpleGestureListener {
    // Set only in onCreate from the argument Bundle, and every later callback reads it. Without
    // the argument, any read throws UninitializedPropertyAccessException.
    private lateinit var speaker: Speaker
    // Created in onViewCreated with this fragment as the listener, and cleared in onDetach.
    var detector: SimpleGestureFilter? = null

    override fun onAttach(context: Context?) {
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.getParcelable<Speaker?>(ARG_SPEAKER)?.let { speaker = it }
        assert(this::speaker.isInitialized)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_speaker_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        with(speakerProfileButtonsBlock) {
            // The buttons show only when all three checks pass. For example, accountId 0L hides
            // them, and a logged-in user viewing their own account also hides them.
            if (speaker.accountId != 0L && AppDelegate.instance.isUserLoggedIn
                    && (speaker.accountId != AppDelegate.instance.user?.account)) {
                visibility = View.VISIBLE
                // After recreation the child fragment manager restores the tagged child, so adding
                // it again would create a second one.
                var bottomFragment = childFragmentManager.findFragmentByTag(TAG_BUTTONS)
                if (bottomFragment == null) {
                    childFragmentManager.beginTransaction()
                            .add(com.teldelor.successk.app1.R.id.speakerProfileButtonsBlock,
                                    ButtonsBlockFragment.newInstance(speaker), TAG_BUTTONS)
                            .commit()
                }
            } else {
                visibility = View.GONE
            }
        }
        speakerProfileHeader.setTitle(speaker.title)
        speakerProfileHeader.setPosition(speaker.position, speaker.companyname)
        speakerProfileHeader.setLocation(null)
        // The header's image is set after the header has been laid out. The ?. skips it if the
        // view reference is null by then.
        speakerProfileHeader.post {
            speakerProfileHeader?.imageView?.setImageSource(speaker)
        }
        var fragment = childFragmentManager.findFragmentByTag(TAG_FRAGMENT)
        if (fragment == null) {
            // replace removes anything already in speakerInfoWrap before adding the pager.
            childFragmentManager.beginTransaction()
                    .replace(R.id.speakerInfoWrap,
                            SpeakerProfilePagerFragment.newInstance(speaker),
                            TAG_FRAGMENT)
                    .commit()
        }
        detector = SimpleGestureFilter(activity, this, headerWrapper)
    }

    override fun onDetach() {
        detector = null
        super.onDetach()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        if (newConfig?.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // A negative top means a swipe slid the header up. In portrait it is animated back to
            // margin 0.
            if ((headerWrapper?.top ?: 0) < 0) moveToDown()
        }
    }

    // direction codes as reported by SimpleGestureFilter
    override fun onSwipe(direction: Int) {
        // Any other direction code is ignored.
        when (direction) {
            1 -> moveToTop()
            2 -> moveToDown()
        }
    }

    private fun moveToTop() {
        val params = headerWrapper.layoutParams as? RelativeLayout.LayoutParams
        // For a header height of 200, topMargin animates from 0 to -200 over 350 ms, which moves
        // the header fully above its original position.
        val animation = ValueAnimator.ofInt(0, -(headerWrapper?.height ?: 0))
        animation.addUpdateListener {
            params?.topMargin = (it.animatedValue as Int)
            // Changing the LayoutParams field alone does not trigger a relayout, so each frame
            // requests one.
            headerWrapper.requestLayout()
        }
        animation.duration = 350
        animation.start()
    }

    private fun moveToDown() {
        val params = headerWrapper.layoutParams as RelativeLayout.LayoutParams
        // Always starts from the fully hidden offset, whatever the current margin is.
        val animation = ValueAnimator.ofInt(-headerWrapper.height, 0)
        animation.addUpdateListener {
            params.topMargin = (it.animatedValue as Int)
            headerWrapper.requestLayout()
        }
        animation.duration = 350
        animation.start()
    }

    companion object {
        private const val TAG_FRAGMENT = "child fragment"
        private const val TAG_BUTTONS = "buttons fragment"
        private const val ARG_SPEAKER = "speaker in argument"

        /**
         * Putting the Speaker in the arguments lets the framework hand it back to onCreate when it
         * recreates the fragment.
         */
        fun newInstance(speaker: Speaker): SpeakerProfileFragment {
            return SpeakerProfileFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_SPEAKER, speaker)
                }
            }
        }
    }
}
