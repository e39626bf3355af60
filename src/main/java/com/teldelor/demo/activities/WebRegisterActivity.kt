/*
 * Shows a registration page in a WebView, loading the URL from the launching intent's
 * TAG_REGISTER_URL extra. When the app's server credentials produce a Base64 string, that load
 * also carries a Basic Authorization header. A WebViewClient tracks each load through the
 * inProgress flag and the spinner, and sends every navigation through prepareUri. prepareUri keeps
 * known registration paths on the event's host inside the WebView and passes other links to an
 * external ACTION_VIEW activity while no page is loading. Requesting the thanks path sets
 * finishRegistration, so JavaScript is turned off once that page finishes.
 */
package com.teldelor.demo.activities

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import com.teldelor.demo.R
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.ColorManager
import kotlinx.android.synthetic.main.activity_web_register.*

class WebRegisterActivity : BaseCheckAuthActivity() {
    // Set by prepareUri when the thanks path is requested; once true, every later onPageFinished
    // turns JavaScript off.
    private var finishRegistration = false
    // True from onPageStarted until onPageFinished; prepareUri reads it so that navigations fired
    // during a load stay in the WebView instead of opening externally.
    private var inProgress = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_register)
        val myToolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(myToolbar)

        val spinner = findViewById<ProgressBar>(R.id.progress)
        // Tinting is skipped if the layout has no progress bar or the bar has no indeterminate
        // drawable.
        spinner?.indeterminateDrawable?.setColorFilter(ColorManager.primaryTintColor, PorterDuff.Mode.SRC_ATOP)

        // Enable Javascript
        val webSettings = registerVebView.settings
        webSettings.javaScriptEnabled = true
        webSettings.setAppCacheEnabled(true)
        webSettings.domStorageEnabled = true
        webSettings.useWideViewPort = false
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT

        registerVebView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                val spinner = findViewById<ProgressBar>(R.id.progress)
                spinner?.visibility = View.GONE
                inProgress = false

                // Only once the thanks page has been requested; the finished page and any later
                // ones run without JavaScript.
                if (finishRegistration) {
                    val webView = findViewById<WebView>(R.id.registerVebView)
                    webView?.settings?.javaScriptEnabled = false
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                val spinner = findViewById<ProgressBar>(R.id.progress)
                spinner?.visibility = View.VISIBLE
                inProgress = true
            }

            // Both overloads return prepareUri's answer, where true stops the WebView from loading
            // the URL itself; this one parses the String form first.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                val uri = Uri.parse(url)
                return prepareUri(uri)
            }

            @TargetApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return prepareUri(request?.url)
            }
        }

        val intent = intent
        val serverCredentials = AppDelegate.instance.commonSettings.serverCredentials
        val base64Credentials = serverCredentials?.getBase64Credentials()
        // With no credentials, or no encoded string, the start URL loads without extra headers.
        base64Credentials?.let {
            val headers = HashMap<String, String>()
            headers["Authorization"] = "Basic $it"
            registerVebView.loadUrl(intent.getStringExtra(TAG_REGISTER_URL), headers)
        } ?: registerVebView.loadUrl(intent.getStringExtra(TAG_REGISTER_URL))

        registerVebView?.requestFocus()

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow acts like the back key, and the item is still passed to super.
        if (item.itemId == android.R.id.home) onBackPressed()
        return super.onOptionsItemSelected(item)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    // Keeps the event's own registration pages in the WebView; other links open externally unless a page is loading.
    private fun prepareUri(uri: Uri?): Boolean {
        val host = uri?.host
        val path: String? = uri?.path
        // Both event and its webUrl are asserted non-null, so a missing one throws here; an empty
        // or null host never matches.
        if (!TextUtils.isEmpty(host) && host == Uri.parse(AppDelegate.instance.event!!.webUrl!!).host) {
            val registrationPathArray = arrayOf("/index/doRegistration", "/index/registrationThanks", "/index/registration")
            // Example: a link on the event host with path /index/registration returns false and
            // loads in place.
            if (registrationPathArray.contains(path)) {
                if (path == "/index/registrationThanks")
                    finishRegistration = true
                return false
            }
        }

        // Other links, including other paths on the event host, open externally and are consumed
        // with true; during a load they return false so the WebView follows them, for example a
        // redirect.
        if (!inProgress) {
            openExtraUri(uri)
            return true
        }
        return false
    }

    private fun openExtraUri(uri: Uri?) {
        // The activity starts only if some app resolves the VIEW intent; otherwise the link is
        // dropped without an error.
        val intent = Intent(Intent.ACTION_VIEW, uri)
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        }
    }

    companion object {
        /**
         * The launcher must put the start URL under this key, because onCreate passes
         * getStringExtra's result straight to loadUrl.
         */
        const val TAG_REGISTER_URL = "register url"
    }
}
