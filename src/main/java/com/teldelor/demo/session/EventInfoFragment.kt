/*
 * Shows one session's details: the session arrives as a parcelable argument, is read in onCreate,
 * and onCreateView fills a description web view, a moderators list and a sponsors row from it. The
 * static putSession builds the bundle that onCreate reads back under the same key.
 */
package com.teldelor.demo.session

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import com.teldelor.demo.R
import com.teldelor.demo.models.Session
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.ColorManager
import com.teldelor.demo.tools.Utils
import com.teldelor.demo.ui.views.CacheableExternalImage
import com.teldelor.demo.ui.views.EPEventInfoModeratorHeaderLayout

class EventInfoFragment : Fragment() {

    /**
     * Null when no session was passed, so every use in onCreateView goes through a null check or
     * safe call.
     */
    private var event: Session? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance, and with it the parsed session, across configuration changes.
        retainInstance = true
        event = arguments?.getParcelable(ARG_SESSION)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rg = inflater.inflate(R.layout.fragment_event_info, container, false)

        val titleDescription = rg.findViewById<TextView>(R.id.title_description)
        val titleSponsors = rg.findViewById<TextView>(R.id.title_sponsors)
        val titleModerator = rg.findViewById<TextView>(R.id.title_moderator)
        val moderatorsLayout = rg.findViewById<LinearLayout>(R.id.moderators_layout)
        val sponsorsLayout = rg.findViewById<LinearLayout>(R.id.sponsors_layout)

        titleDescription.setTextColor(ColorManager.getPrimaryTintColor())
        titleSponsors.setTextColor(ColorManager.getPrimaryTintColor())
        titleModerator.setTextColor(ColorManager.getPrimaryTintColor())

        val webView = rg.findViewById<WebView>(R.id.description)
        // The description is wrapped into an HTML page and loaded with the app-wide event's webUrl
        // as its base, so relative links in it resolve against that address. This requires
        // AppDelegate to hold a current event. With no description the view is made invisible, so
        // it still keeps its space.
        if (event != null && event!!.description != null) {
            val html = Utils.pageWebInfo(event!!.description!!)
            val url = AppDelegate.getInstance().event!!.webUrl
            webView.loadDataWithBaseURL(url, html, "text/html", "UTF-8", null)
        } else {
            webView.visibility = View.INVISIBLE
        }

        // The wrap is removed only for a non-null empty list; a null session or a null list leaves
        // it visible but empty.
        if (event?.getModerators()?.isEmpty() == true) {
            rg.findViewById<View>(R.id.moderator_wrap).visibility = View.GONE
        }
        event?.getModerators()?.forEach {
            val menuHeader = EPEventInfoModeratorHeaderLayout(activity)
            menuHeader.photoView.setImageSource(it, 70, 70)
            menuHeader.setName(it.title)
            menuHeader.setPosition(it.position)
            menuHeader.setCompany(it.companyname)
            menuHeader.setPadding(0, 4, 0, 4)
            moderatorsLayout.addView(menuHeader)
        }

        if (event?.getSponsorsList()?.isEmpty() == true) {
            rg.findViewById<View>(R.id.sponsors_wrap).visibility = View.GONE
        }
        event?.getSponsorsList()?.forEach {
            val sponsor = CacheableExternalImage(activity!!)
            sponsor.setImageSource(it, 150)
            sponsor.setPadding(4, 0, 4, 0)
            sponsorsLayout.addView(sponsor)
        }

        return rg
    }

    companion object {

        private const val ARG_SESSION = "argument session"

        /**
         * A null session is stored as is, and onCreate then reads null back.
         */
        fun putSession(session: Session?): Bundle {
            val bundle = Bundle()
            bundle.putParcelable(ARG_SESSION, session)
            return bundle
        }
    }
}
