/*
 * Shows a row of three action buttons for a single model and keeps the connection button's
 * selected state matching the model's favourite flag. Message and meeting taps go straight to the
 * listener. A connection tap asks the model to change its favourite state; on success the fragment
 * updates the button, tells the listener and broadcasts the change. A broadcast receiver,
 * registered in onCreate and unregistered in onDestroy, applies changes broadcast for an equal
 * model. The model must come from the newInstance arguments before onCreate registers the
 * receiver. A success that arrives while no listener is attached is replayed once in the next
 * onViewCreated.
 */
package com.teldelor.demo.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Parcelable
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.teldelor.demo.R
import com.teldelor.demo.interfaces.OnChangeFavoriteListener
import com.teldelor.demo.models.FavouritableModel
import com.teldelor.demo.tools.ColorManager
import com.teldelor.demo.tools.NotificationCenter
import com.teldelor.demo.ui.extensions.requireView

/**
 * A fragment block with three buttons: write a message, add a meeting and connect (add to favorite)
 * The containing activity or parent fragment should implement [OnButtonsBlockInteractionListener] interface
 * to handle interaction events.
 */
class ButtonsBlockFragment<T : FavouritableModel> : Fragment(), View.OnClickListener {

    /**
     * Taken from the attaching context in onAttach, otherwise from the parent fragment in
     * onCreate; onDetach keeps it only when it is the parent fragment.
     */
    private var mListener: OnButtonsBlockInteractionListener? = null

    /**
     * Assigned only from the ARG_MODEL argument in onCreate; if that key is missing, the first
     * read throws UninitializedPropertyAccessException.
     */
    private lateinit var model: T
    /**
     * Set when a favourite change succeeds while mListener is null, so the missed
     * changeFavoriteState callback can be delivered from onViewCreated.
     */
    private var sendListenerChangeFavoriteState = false

    private val favoriteStatusUpdateReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val justChangedModel = NotificationCenter.retrieveFavoritableModel<T>(intent)
            
            // Matching uses the model's equals, so a different instance for the same item still
            // updates this block; the button is skipped when there is no view.
            if (justChangedModel != null
                    && justChangedModel == model) {
                model.isFavorite = justChangedModel.isFavorite
                view?.findViewById<FloatingActionButton>(R.id.connectionButton)?.apply {
                    isSelected = justChangedModel.isFavorite
                }
            }

        }
    }

    /**
     * The clicked view is compared by reference against each button found in the current view; the
     * connection button goes through the model rather than straight to the listener.
     */
    override fun onClick(v: View?) {
        when (v) {
            requireView().findViewById<FloatingActionButton>(R.id.messageButton) ->
                mListener?.sendMessage(this, model)
            requireView().findViewById<FloatingActionButton>(R.id.meetingButton) ->
                mListener?.addMeeting(this, model)
            requireView().findViewById<FloatingActionButton>(R.id.connectionButton) ->
                changeFavoriteState()
        }
    }

    /**
     * The result can arrive after the view is gone, hence the null check; a failure or a different
     * item leaves the UI, listener and broadcast untouched.
     */
    private fun changeFavoriteState() {
        model.changeFavoriteState(object: OnChangeFavoriteListener {
            override fun statusChanged(item: FavouritableModel, success: Boolean) {
                if (model == item
                        && success) {
                        if (view?.findViewById<FloatingActionButton>(R.id.connectionButton)!=null)
                            requireView().findViewById<FloatingActionButton>(R.id.connectionButton).isSelected =
                                    item.isFavorite

                    if (mListener!=null) {
                        mListener?.changeFavoriteState(this@ButtonsBlockFragment, model)
                    } else {
                            sendListenerChangeFavoriteState=true
                    }

                    NotificationCenter.sendFavoriteChange(item)
                }
            }
        })
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)

        // Keeps a listener that is already set, so one held by the retained instance is not
        // replaced.
        if (mListener == null) {
            mListener = if (context is OnButtonsBlockInteractionListener) context else null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            if (it.containsKey(ARG_MODEL)) {
                @Suppress("UNCHECKED_CAST")
                model = it.getParcelable<Parcelable>(ARG_MODEL) as T
            }
        }
        // A retained instance keeps the model, listener and pending flag across configuration
        // changes, and its onCreate is not run again, so the receiver is registered once per
        // instance.
        setRetainInstance(true)
        // Checked only after onAttach, so a context listener takes precedence over the parent
        // fragment.
        if (mListener == null) {
            mListener = if (parentFragment is OnButtonsBlockInteractionListener) parentFragment as OnButtonsBlockInteractionListener else null
        }
        // Requires model to be initialised by the arguments above.
        NotificationCenter.registerFavoriteReceiver(favoriteStatusUpdateReceiver, model)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.buttons_block, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<FloatingActionButton>(R.id.messageButton).setOnClickListener(this)
        requireView().findViewById<FloatingActionButton>(R.id.meetingButton).setOnClickListener(this)
        requireView().findViewById<FloatingActionButton>(R.id.connectionButton).setOnClickListener(this)
        // Reapplied on every new view, so changes received while no view existed are shown.
        requireView().findViewById<FloatingActionButton>(R.id.connectionButton).isSelected =
                model.isFavorite
        // The flag is cleared before the callback, so the deferred notification fires at most
        // once.
        if (sendListenerChangeFavoriteState) {
            sendListenerChangeFavoriteState = false
            mListener?.changeFavoriteState(this@ButtonsBlockFragment, model)
        }

        //setup color theme
        ColorManager.getPrimaryTintColor().let {
            requireView().findViewById<FloatingActionButton>(R.id.meetingButton).background
                    .setColorFilter(it, PorterDuff.Mode.SRC_IN)
            requireView().findViewById<FloatingActionButton>(R.id.messageButton).background
                    .setColorFilter(it, PorterDuff.Mode.SRC_IN)
            requireView().findViewById<FloatingActionButton>(R.id.connectionButton).background
                    .setColorFilter(it, PorterDuff.Mode.SRC_IN)

            // The font colour goes only on the meeting and message icons; the connection button's
            // icon keeps its own tint.
            ColorManager.getPrimaryFontColor().let {
                requireView().findViewById<FloatingActionButton>(R.id.meetingButton)
                        .getDrawable().setColorFilter(it, PorterDuff.Mode.SRC_IN)
                requireView().findViewById<FloatingActionButton>(R.id.messageButton)
                        .getDrawable().setColorFilter(it, PorterDuff.Mode.SRC_IN)
            }

        }
    }

    override fun onDetach() {
        Log.d("life cycle", "fragment: onDetach")
        // An activity listener is dropped here and picked up again from the new context in
        // onAttach, while a parent-fragment listener is kept.
        mListener = if (parentFragment != null && parentFragment==mListener) {
            mListener
        } else {
            null
        }
        super.onDetach()
    }

    override fun onDestroy() {
        NotificationCenter.unregisterReceiver(favoriteStatusUpdateReceiver)
        super.onDestroy()
    }



    /**
     * Each callback receives the calling fragment together with its model.
     */
    interface OnButtonsBlockInteractionListener {
        fun sendMessage(fragment: Fragment, model: FavouritableModel)
        fun addMeeting(fragment: Fragment, model: FavouritableModel)
        fun changeFavoriteState(fragment: Fragment, model: FavouritableModel)
    }

    companion object {
        private const val ARG_MODEL = "model"
        /**
         * The argument must be Parcelable at runtime, otherwise the cast throws
         * ClassCastException.
         */
        fun <T : FavouritableModel> newInstance(param: T) =
                ButtonsBlockFragment<T>().apply {
                    arguments = Bundle().apply {
                        putParcelable(ARG_MODEL, param as Parcelable)
                    }
                }
    }
}
