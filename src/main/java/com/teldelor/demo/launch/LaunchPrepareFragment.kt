/*
 * Loads the event list once through AppDelegate.receiveEvents and stores it in AppDelegate. It
 * then refreshes or picks the current event and tells the host through OnPrepareFragmentListener.
 * The state field records progress: the request starts only from Start, and onViewCreated redraws
 * the screen from whatever state the request has reached. Because the instance is retained, a
 * result that arrives while the view or listener is gone is acted on when they return. On failure
 * a tappable message restarts the request.
 */
package com.teldelor.demo.launch

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.crashlytics.android.Crashlytics
import com.teldelor.demo.R
import com.teldelor.demo.models.Event
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.request.SimpleReceiver
import kotlinx.android.synthetic.main.fragment_launch_prepare.*
import org.json.JSONException
import org.json.JSONObject

class LaunchPrepareFragment : Fragment() {
    /**
     * Start becomes InProgress when loading begins, then Success or Error when the request ends.
     * Finished follows once the host has been notified. A retry tap moves Error back to
     * InProgress.
     */
    enum class State {
        Start,
        Success,
        Error,
        InProgress,
        Finished
    }


    private var listener: OnPrepareFragmentListener? = null
    var state: State = State.Start


    companion object {
        private const val KEY_EVENTS_LIST = "title list"
        private const val TAG = "LaunchPrepareFragment"
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true

        // The guard makes a request begin only from Start, so onCreate never starts a second load
        // for the same instance.
        when (this@LaunchPrepareFragment.state) {
            State.Start -> {
                this@LaunchPrepareFragment.state = State.InProgress
                loadEvents()
            }
            else -> {}
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_launch_prepare, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Success means the result came while the listener was missing, so notification is tried
        // again here. Finished shows nothing.
        when (this@LaunchPrepareFragment.state) {
            LaunchPrepareFragment.State.Start, LaunchPrepareFragment.State.InProgress -> {
                prepareProgressBar.visibility = View.VISIBLE
                message.setText(R.string.prepare_application)
            }
            LaunchPrepareFragment.State.Success -> {
                prepareProgressBar.visibility = View.INVISIBLE
                message.setText(R.string.prepare_application_success)
                onEventsListReady()
            }
            LaunchPrepareFragment.State.Error -> {
                showError()
            }
            else -> {}
        }
    }

    private fun showError() {
        // The callback can arrive with no view; state is already Error, so onViewCreated shows the
        // message later.
        if (view == null) return
        prepareProgressBar.visibility = View.INVISIBLE
        message.setText(R.string.some_went_wrong_click)
        // The listener removes itself on the first tap, so repeated taps start only one request.
        message.setOnClickListener {
            message.setOnClickListener(null)
            prepareProgressBar.visibility = View.VISIBLE
            message.setText(R.string.prepare_application)
            this@LaunchPrepareFragment.state = LaunchPrepareFragment.State.InProgress
            loadEvents()
        }
    }

    /**
     * Without a listener, state stays Success so onViewCreated can try again after reattach;
     * Finished is set only after the host was called.
     */
    fun onEventsListReady() {
        listener?.let {
            it.onPrepareFragmentAction()
            state = LaunchPrepareFragment.State.Finished
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is OnPrepareFragmentListener) {
            listener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    private fun loadEvents() {
        // KEY_EVENTS_LIST is passed as the request tag.
        AppDelegate.receiveEvents(KEY_EVENTS_LIST, object : SimpleReceiver() {
            override fun receiveResponse(response: String, tag: String) {
                try {
                    // A response that is not a JSON object, or any JSONException during parsing,
                    // goes to the catch block and ends in Error.
                    val json = JSONObject(response)

                    // When the body has an "error" key, the stored list is left unchanged, yet
                    // state still becomes Success and the host is notified.
                    if (json.has("error")) {

                    } else {
                        val list = Event.parseEvents(response)
                        AppDelegate.instance.eventsList = list
                        if (list.isNotEmpty()) {
                            // The current event is swapped for the object with the same id in the
                            // new list, picking up fresh data; with no match, the old one stays.
                            // With no current event, one is chosen only when exactly one exists,
                            // so a list of 3 leaves it null.
                            if (AppDelegate.instance.event != null) {
                                for (eventObj in list) {
                                    if (eventObj.id == AppDelegate.instance.event?.id) {
                                        Log.d(TAG, "update event $eventObj")
                                        AppDelegate.instance.event = eventObj
                                        break
                                    }
                                }
                            } else {
                                if (list.size == 1) {
                                    AppDelegate.instance.event = list[0]
                                }
                            }
                        }
                    }

                    state = LaunchPrepareFragment.State.Success
                    onEventsListReady()
                } catch (e: JSONException) {
                    Crashlytics.logException(e)
                    Log.e(TAG, "updateEventInfo", e)
                    state = LaunchPrepareFragment.State.Error
                    showError()
                }
            }

            // A server error and a missing connection both end the same way: state Error and the
            // retry message.
            override fun receiveError(errorCode: Int, reasonPhrase: String, tag: String) {
                Log.e(TAG, "updateEventInfo")
                state = LaunchPrepareFragment.State.Error
                showError()
            }

            override fun noInternetConnection(tag: String) {
                Log.e(TAG, "updateEventInfo")
                state = LaunchPrepareFragment.State.Error
                showError()
            }
        })
    }


    /**
     * Implemented by the host to be told that preparation has finished.
     */
    interface OnPrepareFragmentListener {
        fun onPrepareFragmentAction()
    }
}
