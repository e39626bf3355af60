/*
 * Runs an external login page in a WebView and watches each navigation for a redirect to the
 * current event's web URL at path /index/loginAppDone. When that redirect carries user_id and
 * access_token, checkUrl builds a result string and hands it to the host's
 * OnLoginFragmentListener. If no listener is attached at that moment, the string waits in
 * responseLogin and is delivered the next time the view is created. Session cookies are cleared
 * before every load. Because the instance is retained, the last finished URL and its cookies are
 * kept in fields and restored, so a rebuilt view resumes that page.
 */
package com.teldelor.demo.launch

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.annotation.RequiresApi
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.teldelor.demo.R
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.ColorManager
import kotlinx.android.synthetic.main.fragment_login_external.*

class ExternalLoginFragment : Fragment() {
    // Null if the host does not implement the interface; onDetach clears it.
    private var listener: OnLoginFragmentListener? = null

    override fun onAttach(context: Context?) {
        super.onAttach(context)

        listener = context as? OnLoginFragmentListener
    }

    // Result waiting to be delivered; checkUrl sets it and it returns to null once loginSuccess
    // has received it.
    private var responseLogin: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_login_external, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A login finished while no listener was attached. It is delivered and the WebView is not
        // set up. With still no listener, the value is kept and the method returns without loading
        // a page.
        if (responseLogin != null) {
            if (listener != null) {
                listener?.loginSuccess(responseLogin!!)
                responseLogin = null
            }
            return
        }

        progressBarExtLogin.indeterminateDrawable.setColorFilter(ColorManager.primaryTintColor, PorterDuff.Mode.SRC_ATOP)

        progressBarExtLogin.visibility = View.VISIBLE

        // DOM storage and JavaScript are enabled, and caching is turned off so every load goes to
        // the network.
        val webSettings = webViewExtLogin.settings
        webSettings.domStorageEnabled = true
        webSettings.loadWithOverviewMode = true
        webSettings.setAppCacheEnabled(false)
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        webSettings.javaScriptEnabled = true

        webViewExtLogin.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                progressBarExtLogin?.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                progressBarExtLogin?.visibility = View.GONE

                // The URL and its cookies are recorded so a recreated view can reload this page
                // with the same cookies.
                lastUrl = url
                val manager = CookieManager.getInstance()
                lastCookies = manager.getCookie(lastUrl)
            }

            // Older-API variant: true stops the WebView from loading the URL, and false lets it
            // load normally.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return if (url != null) {
                    val uri = Uri.parse(url)
                    checkUrl(uri)
                } else false
            }

            // API 21+ variant with the same logic as the String overload.
            @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return run {
                    if (request?.url != null) {
                        val uri = request.url
                        checkUrl(uri)
                    } else false
                }
            }
        }

        val cookieManager = CookieManager.getInstance()

        // Before Lollipop, CookieSyncManager must be created before getInstance and synced to
        // persist changes; newer versions use flush instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(context)
            cookieManager.removeSessionCookie()
            CookieSyncManager.getInstance().sync()
        } else {
            cookieManager.removeSessionCookies(null)
            cookieManager.flush()
        }


        cookieManager.setAcceptCookie(true)

        // First load starts at the configured login URL, and config must be non-null. Otherwise
        // the saved cookie header is split back into single cookies. For example, "a=1; b=2"
        // becomes "a=1" and "b=2", each set on lastUrl.
        if (lastUrl == null) {
            lastUrl = AppDelegate.instance.config!!.externalLoginUrl
        } else {
            lastCookies?.split(";")?.forEach { cookieManager.setCookie(lastUrl, it.trim()) }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CookieSyncManager.getInstance().sync()
            } else {
                cookieManager.flush()
            }
        }

        webViewExtLogin.loadUrl(lastUrl)
    }

    // If the event's webUrl is null, the prefix is "", which matches every URL, so the path alone
    // decides. For example, path /index/loginAppDone with ?user_id=5&access_token=abc yields
    // "{'id'='5', 'token'='abc'}" and true, so the WebView does not load that page. When either
    // parameter is missing, false lets the page load.
    fun checkUrl(uri: Uri): Boolean {
        val url = uri.toString()

        // AppDelegate's event must be non-null here or the !! throws.
        if (url.startsWith(AppDelegate.instance.event!!.webUrl ?: "") && uri.path == "/index/loginAppDone") {
            val userId = uri.getQueryParameter("user_id")
            val accessToken = uri.getQueryParameter("access_token")

            if (userId != null && accessToken != null) {
                responseLogin = "{'id'='$userId'," + " " +
                        "'token'='$accessToken'}"

                if (listener != null) {
                    listener?.loginSuccess(responseLogin!!)
                    responseLogin = null
                }

                return true
            }
        }
        return false
    }

    // Null until a page finishes loading; onViewCreated uses it to choose between the start URL
    // and resuming.
    private var lastUrl: String? = null
    private var lastCookies: String? = null

    // Once the listener is cleared, later results from checkUrl stay pending in responseLogin.
    override fun onDetach() {
        listener = null
        super.onDetach()
    }
}
