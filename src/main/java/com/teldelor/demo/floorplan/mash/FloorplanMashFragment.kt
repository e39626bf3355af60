package com.teldelor.demo.floorplan.mash

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ProgressBar
import com.teldelor.demo.R
import com.teldelor.demo.floorplan.FloorPlanInfoHelper
import com.teldelor.demo.floorplan.HallPlanActivity
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.WebAppInterface

/**
 * The floor plan drawn from the event's own floor data (config.floorDataUrl) instead of the halls
 * in the database: the local floor plan page gets that data as it is.
 */
class FloorplanMashFragment : Fragment(), FloorPlanInfoHelper.OnUpdateFloorDataListener {

    private var floorData: String? = null
    private var loadedData: String? = null
    private val html: String
        get() = FloorPlanInfoHelper.getInstance().html ?: ""
    private val baseUrl: String
        get() = FloorPlanInfoHelper.getInstance().baseUrl ?: ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true

        // The same condition MainActivity uses: without a floor data URL there is nothing to ask.
        if (!TextUtils.isEmpty(AppDelegate.instance.config?.floorDataUrl)) {
            // The cached data arrives at once, the downloaded data later; both on the main thread.
            FloorPlanInfoHelper.getInstance().requestMashFloorData(this)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_floorplan_mash, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<ProgressBar>(R.id.floorPlanProgress).visibility = View.VISIBLE
        setupWebView(view.findViewById(R.id.floorPlanWebView))
        // A new view has an empty web view, so the data it had is loaded again.
        loadedData = null
        prepareWebView()
    }

    override fun updatedFloorData(floorData: String?) {
        this.floorData = floorData
        prepareWebView()
    }

    private fun prepareWebView() {
        // The view may not exist (yet or anymore) when the data arrives; the same data is not
        // loaded twice.
        val webView = view?.findViewById<WebView>(R.id.floorPlanWebView) ?: return
        val data = floorData ?: return
        if (data == loadedData) return

        loadedData = data
        webView.loadDataWithBaseURL("file://$baseUrl", html, "text/html", "UTF-8", null)
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    private fun setupWebView(webView: WebView) {
        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        settings.domStorageEnabled = true
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.allowFileAccessFromFileURLs = true
            settings.allowUniversalAccessFromFileURLs = true
        }
        webView.addJavascriptInterface(object : WebAppInterface(webView) {

            override fun didFinishLoadInfo(view: WebView, param: String) {
                this@FloorplanMashFragment.view?.findViewById<ProgressBar>(R.id.floorPlanProgress)?.visibility = View.GONE
            }

            override fun didTapOnHall(view: WebView, param: String) {
                Log.d(TAG, "Tapped hall with id $param")
                // Hall ids come as "hall_<id>".
                val id = param.substring(5).toLongOrNull() ?: return
                startHallPlanActivity(id)
            }

            override fun didPageLoaded(view: WebView) {
                Log.d(TAG, "did page loaded $view")
                view.loadUrl("javascript:FloorPlan.setData($loadedData)")
                view.loadUrl("javascript:FloorPlan.setHall(0)")
                view.loadUrl("javascript:FloorPlan.windowFit()")
            }
        }, "Android")
    }

    private fun startHallPlanActivity(hallId: Long) {
        val activity = activity ?: return
        val intent = Intent(activity, HallPlanActivity::class.java)
        intent.putExtra(HallPlanActivity.HALL_ID, hallId)
        intent.putExtra("is_hierarchy", true)
        activity.startActivity(intent)
    }

    companion object {
        private const val TAG = "FloorplanMashFragment"
    }
}
