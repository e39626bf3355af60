/*
 * Loads sponsors from the app database on a background thread and shows them in an auto-scrolling
 * image pager, forwarding taps to the host activity. The load starts in onAttach, before the view
 * exists, so the data or the view may be ready first. Both the loader's main-thread post and
 * onViewCreated call updateViews, which binds the adapter once the list and the view both exist.
 * Scrolling then starts in onResume and stops in onPause.
 */
package com.teldelor.demo.fragments

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.teldelor.demo.R
import com.teldelor.demo.adapters.base.CachableImagePagerAdapter
import com.teldelor.demo.models.Sponsor
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.ui.widget.AutoScrollViewPager

class AdvertiseFragment : Fragment() {

    /**
     * Null until the background load finishes, and kept across configuration changes because the
     * instance is retained.
     */
    private var advertiseList: ArrayList<Sponsor>? = null

    private var listener: SponsorSelectListener? = null

    /**
     * Moves the update for the loaded list back onto the UI thread.
     */
    val handler = Handler(Looper.getMainLooper())

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The host activity becomes the tap listener, or null if it doesn't implement the
        // interface.
        listener = context as? SponsorSelectListener
        getList()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_advertise, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view!!.findViewById<AutoScrollViewPager>(R.id.scrollPager).interval = 3500L
        this.view!!.findViewById<AutoScrollViewPager>(R.id.scrollPager).setAutoScrollDurationFactor(10.0)
        this.view!!.findViewById<AutoScrollViewPager>(R.id.scrollPager).setSwipeScrollDurationFactor(10.0)
        // Stays hidden until updateViews finds a non-empty list.
        this.view!!.findViewById<AutoScrollViewPager>(R.id.scrollPager).visibility = View.GONE
        updateViews()
    }

    override fun onResume() {
        super.onResume()
        startAutoScroll()
    }

    override fun onPause() {
        super.onPause()
        stopAutoScroll()
    }

    private fun getList() {
        Thread(Runnable {
            // Runs off the main thread; if dbHelper or its sponsors are null, nothing is stored or
            // posted and the pager stays hidden.
            AppDelegate.getInstance().dbHelper?.sponsors?.also {
                advertiseList = it
                handler.post { updateViews() }
            }
        }).start()
    }

    fun updateViews() {
        // isAdded guards against a posted update that arrives after detach. Binding happens once:
        // an existing adapter short-circuits the elvis, and a null list changes nothing.
        if (isAdded) {
            (view!!.findViewById<AutoScrollViewPager>(R.id.scrollPager)?.adapter ?: advertiseList?.let {
                if (it.isEmpty()) {
                    view!!.findViewById<AutoScrollViewPager>(R.id.scrollPager)
                            ?.visibility = View.GONE
                } else {
                    view!!.findViewById<AutoScrollViewPager>(R.id.scrollPager)
                            ?.visibility = View.VISIBLE
                    // A tap passes the chosen Sponsor on to the listener.
                    val adapter = CachableImagePagerAdapter(it, true) { listener?.onSponsorSelectred(it) }
                    view!!.findViewById<AutoScrollViewPager>(R.id.scrollPager)?.adapter = adapter
                    view!!.findViewById<AutoScrollViewPager>(R.id.scrollPager)?.startAutoScroll()
                }
            })
        }
    }

    fun stopAutoScroll() {
        // Does nothing until an adapter is bound, so a pause before the data loads has no effect.
        if (view!!.findViewById<AutoScrollViewPager>(R.id.scrollPager)
                        ?.adapter != null)
            view!!.findViewById<AutoScrollViewPager>(R.id.scrollPager)?.stopAutoScroll()
    }

    fun startAutoScroll() {
        if (view!!.findViewById<AutoScrollViewPager>(R.id.scrollPager)
                        ?.adapter != null)
            view!!.findViewById<AutoScrollViewPager>(R.id.scrollPager)?.startAutoScroll()
    }


    interface SponsorSelectListener {
        fun onSponsorSelectred(sponsor: Sponsor)
    }

}
