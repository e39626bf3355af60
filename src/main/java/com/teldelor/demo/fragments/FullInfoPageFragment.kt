/*
 * Renders the title and content of a CustomDataMenuDescription as an HTML page in a WebView. The
 * description arrives in the arguments bundle built by putInfo and is read once in onCreate.
 * reloadView wraps the title in an h1, appends the content and loads the page, or shows an
 * empty-state text when both are empty. A "db_updated" broadcast, registered from attach to
 * detach, reruns reloadView. Links tapped in the page open in an external viewer instead of the
 * WebView.
 */
package com.teldelor.demo.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.annotation.RequiresApi
import android.support.v4.app.Fragment
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import com.teldelor.demo.R
import com.teldelor.demo.interfaces.NavButtonListener
import com.teldelor.demo.models.menu.CustomDataMenuDescription
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.NotificationCenter

class FullInfoPageFragment : Fragment() {

    /**
     * Holds the host context when it implements NavButtonListener, otherwise null, and is cleared
     * on detach.
     */
    private var mediator: NavButtonListener? = null

    private var info: CustomDataMenuDescription? = null

    private val mDBUpdatedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG, "mDBUpdatedReceiver: receive notification from: " + context + ", intent: " + intent)
            reloadView()
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        NotificationCenter.registerReceiver(mDBUpdatedReceiver, "db_updated")
        this.mediator = context as? NavButtonListener
    }

    private var webUrl = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Retained across configuration changes, so info survives while the receiver is registered
        // again on each attach.
        retainInstance = true
        info = arguments?.getParcelable(ARG_MENU_DESCRIPTION)
        webUrl = AppDelegate.getInstance().event?.apiUrl ?: ""
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_info_page, container, false)
        setHasOptionsMenu(true)
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val webViewSettings = view.findViewById<WebView>(R.id.infoPageInfoView).settings
        webViewSettings.domStorageEnabled = true
        // A wide viewport in overview mode fits the page to the screen width, and zoom works by
        // gesture with the on-screen buttons hidden.
        webViewSettings.loadWithOverviewMode = true
        webViewSettings.setAppCacheEnabled(false)
        // With no cache, each load renders the markup passed in rather than a stored copy.
        webViewSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        webViewSettings.builtInZoomControls = true
        webViewSettings.displayZoomControls = false
        webViewSettings.useWideViewPort = true

        view.findViewById<WebView>(R.id.infoPageInfoView)?.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                // The progress bar belongs to the fragment's layout, not to the WebView
                this@FullInfoPageFragment.view?.findViewById<ProgressBar>(R.id.infoPageProgress)?.visibility = View.GONE
            }

            // Returning true in every case keeps the WebView from navigating. http and https links
            // open through an ACTION_VIEW intent, and any other scheme is dropped.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    activity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
                return true
            }

            // Applies the same rule on API 21 and above, where the request carries the URI.
            @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                if (request != null) {
                    val uri = request.url
                    if (uri != null && (uri.toString().startsWith("http://") || uri.toString().startsWith("https://"))) {
                        activity?.startActivity(Intent(Intent.ACTION_VIEW, uri))
                    }
                }
                return true
            }
        }

        // A retained instance gets a new view after each recreation, so every new view is rendered
        // here.
        reloadView()
    }

    override fun onDetach() {
        super.onDetach()
        NotificationCenter.unregisterReceiver(mDBUpdatedReceiver)
        mediator = null
    }

    fun reloadView() {
        // A broadcast can arrive while no view exists, and the next onViewCreated renders instead.
        if (view == null) return
        // Null and empty strings both count as empty, for the title as well as the content.
        if (TextUtils.isEmpty(info?.content) && TextUtils.isEmpty(info?.title)) {
            val progress = view!!.findViewById<ProgressBar>(R.id.infoPageProgress)
            progress?.visibility = View.GONE
            view!!.findViewById<TextView>(R.id.infoPageEmptyText)?.visibility = View.VISIBLE
            return
        }

        // The progress bar stays visible until onPageFinished hides it.
        view!!.findViewById<ProgressBar>(R.id.infoPageProgress)?.visibility = View.VISIBLE
        view!!.findViewById<TextView>(R.id.infoPageEmptyText)?.visibility = View.GONE

        // Unescapes four entities so the content is rendered as markup, e.g.
        // "&lt;b&gt;x&lt;/b&gt;" becomes "<b>x</b>". &nbsp; becomes a plain space.
        val txt = (info?.content)?.replace("&nbsp;", " ")
                ?.replace("&quot;", "\"")
                ?.replace("&lt;", "<")
                ?.replace("&gt;", ">")
        var txt_title = ""
        if (!TextUtils.isEmpty(info?.title)) {
            // The title gets the same four replacements before it is wrapped; for example, "News"
            // becomes "<h1>News</h1>".
            txt_title = H1_TAG_OPEN + (info!!.title!!.replace("&nbsp;", " ")
                    .replace("&quot;", "\"")
                    .replace("&lt;", "<")
                    .replace("&gt;", ">")) + H1_TAG_CLOSE
        }

        // For example, title "News" with content "<p>Hi</p>" gives START_WEB +
        // "<h1>News</h1><p>Hi</p>" + LEFT_WEB. A page that has only one of the two leaves the
        // other out.
        var html = ""
        html += START_WEB
        if (!TextUtils.isEmpty(txt_title)) {
            html += txt_title
        }
        if (!TextUtils.isEmpty(txt)) {
            html += txt
        }
        html += LEFT_WEB

        // With no base or history URL, the built string is loaded as a standalone page decoded as
        // UTF-8.
        view!!.findViewById<WebView>(R.id.infoPageInfoView)?.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }

    companion object {
        private val TAG = "InfoPageFragment"

        private val ARG_MENU_DESCRIPTION = "argument menu description"

        /**
         * The viewport sets the layout width to the device width and allows zooming up to four
         * times.
         */
        private val START_WEB = "<!doctype html><html><head><meta name='viewport' content='width=device-width, maximum-scale=4.0'/></head><body>"

        private val LEFT_WEB = "</body></html>"

        private val H1_TAG_OPEN = "<h1>"

        private val H1_TAG_CLOSE = "</h1>"

        /**
         * Callers set the returned bundle as the fragment's arguments, and onCreate reads it back
         * under the same key.
         */
        fun putInfo(info: CustomDataMenuDescription): Bundle {
            return Bundle().apply { putParcelable(ARG_MENU_DESCRIPTION, info) }
        }
    }

}
