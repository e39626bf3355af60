/*
 * Shows a loading screen while a background Synchronization runs, and tells the host when it
 * reports Finish. A SynchroProgressListener gets progress and state callbacks that may come off
 * the main thread. Each callback posts its UI work to a main-looper Handler, and a lock guards the
 * progress counter. updateSynchroState maps currentState onto the status text, the linear bar and
 * the spinner, and turns the text into a retry button on NoInternet or TryToRepeat. The host
 * implements DownloadDataFragmentListener; a Finish that arrives with no view attached is
 * delivered later from onResume.
 */
package com.teldelor.demo.launch

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.teldelor.demo.R
import com.teldelor.demo.synchronization.Synchronization
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.ColorManager
import com.teldelor.demo.tools.GlideApp
import com.teldelor.demo.tools.NotificationCenter
import com.teldelor.demo.tools.SynchroProgressListener

import kotlinx.android.synthetic.main.fragment_download_data.view.*
import com.teldelor.demo.ui.extensions.requireView

class DownloadDataFragment : Fragment() {
    private var currentState = SynchroProgressListener.SynchroState.Unknown
    private var sinchroInProgress = false
    /**
     * Passed to each Synchronization that startSynchronize creates; it is set to null once Finish
     * has been handled.
     */
    private var listener: SynchroProgressListener? = object : SynchroProgressListener() {
        override fun synchroProgressMax(total: Int) {
            // The counter is reset under the lock so that setProgress, which only moves forward,
            // accepts the new run's values; the bar itself is changed on the main thread.
            synchronized(lock) {
                progress = 0
            }
            handler.post {
                view?.progressBarDownload?.progress = 0
                // Stored as well as applied so that onViewCreated can restore the bar when the
                // view is recreated.
                maxProgress = total
                view?.progressBarDownload?.max = total
            }
        }

        override fun synchroProgress(progress: Int) {
            setProgress(progress)
        }

        override fun synchroChangeState(newState: SynchroProgressListener.SynchroState) {
            Log.d(TAG, "set new state: $newState")
            handler.post {
                // currentState is written on the main thread; with no view the update is skipped,
                // and onViewCreated applies the stored state later.
                currentState = newState
                if (view != null) updateSynchroState()
            }
        }

        override fun synchroUnauthorizedAccess() {
            Log.d(TAG, "unauthorized")
            handler.post {
                // The user is logged out before the host is told.
                AppDelegate.getInstance().userLogOut()
                fragmentListener?.unAuthorize()
            }
        }
    }
    /**
     * progress and maxProgress outlive the view, since the instance is retained, and onViewCreated
     * copies them back into the bar.
     */
    private var progress = 0
    private var maxProgress = 0

    private val lock = Any()
    private var fragmentListener: DownloadDataFragmentListener? = null
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Keeps registering and unregistering mCreatedReceiver paired, because the receiver can also
     * unregister itself.
     */
    private var registeredReceiver = false

    private fun updateSynchroState() {
        // Clears any retry listener from an earlier state, so the text is clickable only on
        // NoInternet and TryToRepeat.
        requireView().stateTextDownload?.setOnClickListener(null)
        when (currentState) {
            SynchroProgressListener.SynchroState.PrepareDB -> {
                Log.d(TAG, "state PrepareDB")
                requireView().stateTextDownload?.setText(R.string.preparing_app)
                requireView().progressBarDownload?.visibility = View.INVISIBLE
                requireView().progressCircleDownload?.visibility = View.VISIBLE
            }
            SynchroProgressListener.SynchroState.Download -> {
                Log.d(TAG, "state Download")
                requireView().stateTextDownload?.setText(R.string.downloading)
                requireView().progressBarDownload?.visibility = View.INVISIBLE
                requireView().progressCircleDownload?.visibility = View.VISIBLE
            }
            SynchroProgressListener.SynchroState.PrepareData -> {
                Log.d(TAG, "state PrepareData")
                requireView().stateTextDownload?.setText(R.string.preparing_data)
                requireView().progressBarDownload?.visibility = View.VISIBLE
                requireView().progressCircleDownload?.visibility = View.INVISIBLE
            }
            SynchroProgressListener.SynchroState.NoInternet -> {
                Log.d(TAG, "state NoInternet")
                // Clearing the flag lets the retry tap start a new run.
                sinchroInProgress = false
                requireView().stateTextDownload?.setText(R.string.no_internet_connection)
                // On a tap the state goes to Unknown, a run is attempted and the screen is
                // redrawn. If the run cannot start, startSynchronize sets NoInternet, so the
                // redraw shows this retry text again.
                requireView().stateTextDownload?.setOnClickListener {
                    currentState = SynchroProgressListener.SynchroState.Unknown
                    startSynchronize()
                    updateSynchroState()
                }
                requireView().progressBarDownload?.visibility = View.INVISIBLE
                requireView().progressCircleDownload?.visibility = View.INVISIBLE
            }
            SynchroProgressListener.SynchroState.Unknown -> {
                Log.d(TAG, "state Unknown")
                requireView().stateTextDownload?.setText(R.string.preparing_app)
                requireView().progressBarDownload?.visibility = View.INVISIBLE
                requireView().progressCircleDownload?.visibility = View.INVISIBLE
            }
            SynchroProgressListener.SynchroState.TryToRepeat -> {
                Log.d(TAG, "state TryToRepeat")
                sinchroInProgress = false
                requireView().stateTextDownload?.setText(R.string.some_went_wrong_click)
                requireView().stateTextDownload?.setOnClickListener {
                    currentState = SynchroProgressListener.SynchroState.Unknown
                    startSynchronize()
                    updateSynchroState()
                }
                requireView().progressBarDownload?.visibility = View.INVISIBLE
                requireView().progressCircleDownload?.visibility = View.INVISIBLE
            }
            SynchroProgressListener.SynchroState.Finish -> {
                Log.d(TAG, "state Finish")
                // Both references are cleared after notifying, so the Finish check in onResume
                // cannot deliver finishLoadData a second time.
                fragmentListener?.finishLoadData()
                listener = null
                fragmentListener = null
            }
        }
    }

    interface DownloadDataFragmentListener {
        fun finishLoadData()
        fun unAuthorize()
    }

    override fun onAttach(context: Context?) {
        Log.d(TAG, "onAttach")
        super.onAttach(context)
        // A host that does not implement the interface leaves this null, and all host callbacks
        // are skipped.
        fragmentListener = context as? DownloadDataFragmentListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate")
        // With a retained instance, onCreate runs once across configuration changes, so
        // synchronization is not restarted for each new Activity.
        retainInstance = true
        // When the argument is set, event info is refreshed first and the run starts in its
        // callback. The view may already exist by then, so the state is pushed to it.
        if (arguments?.getBoolean(NEED_UPDATE_EXHIBITION_KEY, false) == true) {
            AppDelegate.getInstance().updateEventInfo {
                Log.d(TAG, "after update event")
                startSynchronize()
                if (view != null) updateSynchroState()
            }
        } else {
            startSynchronize()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_download_data, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.background = ColorDrawable(ColorManager.secondaryTintColor)
        // Initial text and spinner are only defaults; updateSynchroState at the end of this method
        // overwrites them from currentState.
        requireView().stateTextDownload.setText(R.string.preparing_app)
        requireView().stateTextDownload.setTextColor(ColorManager.secondaryFontColor)

        requireView().progressCircleDownload.indeterminateDrawable?.setColorFilter(ColorManager.secondaryFontColor, PorterDuff.Mode.SRC_IN);
        requireView().progressCircleDownload.visibility = View.VISIBLE
        requireView().progressBarDownload.visibility = View.INVISIBLE
        requireView().progressBarDownload.progress = progress
        requireView().progressBarDownload.max = maxProgress
        // Expects a LayerDrawable with the track at index 0 and the fill at index 1; any other
        // drawable type makes this cast throw.
        val bar = requireView().progressBarDownload.progressDrawable as LayerDrawable

        val backgroundRight = bar.getDrawable(0)
        val progressLeft = bar.getDrawable(1)
        backgroundRight.setColorFilter(ColorManager.secondaryFontColor,PorterDuff.Mode.SRC_IN);
        progressLeft.setColorFilter(ColorManager.primaryTintColor,PorterDuff.Mode.SRC_IN);

        updateSynchroState()

        GlideApp.with(view.context)
            .load(AppDelegate.getInstance().config?.logoUrl)
            .into(view.logoDownload)
    }

    /**
     * Its only effect is to unregister itself on the first "db_created" notification, clearing
     * registeredReceiver.
     */
    private val mCreatedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG, "mCreatedReceiver: receive notification from: $context, intent: $intent")
            if (registeredReceiver) {
                NotificationCenter.unregisterReceiver(this)
                registeredReceiver = false
            }
        }
    }

    override fun onResume() {
        Log.d(TAG, "onResume")
        super.onResume()
        // Registration is paired with onPause, so the receiver is active only while the fragment
        // is resumed.
        if (!registeredReceiver) {
            NotificationCenter.registerReceiver(mCreatedReceiver, "db_created")
            registeredReceiver = true
        }
        // Delivers a Finish that happened while there was no view, for example during a
        // configuration change.
        if (fragmentListener != null && currentState == SynchroProgressListener.SynchroState.Finish) {
            fragmentListener?.finishLoadData()
            listener = null
            fragmentListener = null
        }
    }

    override fun onPause() {
        Log.d(TAG, "onPause")
        if (registeredReceiver) {
            NotificationCenter.unregisterReceiver(mCreatedReceiver)
            registeredReceiver = false
        }
        super.onPause()
    }

    override fun onDetach() {
        Log.d(TAG, "onDetach")
        super.onDetach()
        fragmentListener = null
    }

    private fun startSynchronize() {
        Log.d(TAG, "startSynchronize")
        // Allows only one run at a time and none after Finish. The flag is cleared only when
        // updateSynchroState renders NoInternet or TryToRepeat. The event!! throws if no event is
        // set.
        if (!sinchroInProgress && currentState != SynchroProgressListener.SynchroState.Finish) {
            sinchroInProgress = true
            val synchronization = Synchronization(AppDelegate.getInstance().context, listener, AppDelegate.getInstance().event!!, AppDelegate.getInstance().user, true)
            val started = synchronization.startBackgroundSynchronization()
            // sinchroInProgress stays true here until updateSynchroState renders NoInternet,
            // either from the retry handler or from onViewCreated.
            if (!started) {
                currentState = SynchroProgressListener.SynchroState.NoInternet
            }
        }
    }

    /**
     * Progress only moves forward: with progress at 5, a value of 3 is ignored and a value of 7 is
     * stored and posted. The check and write share the lock, so concurrent callers cannot move it
     * back.
     */
    fun setProgress(value: Int) {
        synchronized(lock) {
            if (progress < value) {
                progress = value
                handler.post {
                    view?.progressBarDownload?.progress = value
                }
            }
        }
    }

    companion object {
        private const val TAG = "DownloadDataFragment"
        /**
         * Argument key, read in onCreate, that makes the fragment refresh event info before
         * synchronizing.
         */
        const val NEED_UPDATE_EXHIBITION_KEY = "com.teldelor.DownloadDataFragment.need_update_exhibition"
    }
}
