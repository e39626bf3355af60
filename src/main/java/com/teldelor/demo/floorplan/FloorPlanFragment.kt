/*
 * Shows a floor plan in a WebView. A background thread reads the halls and floor info from the
 * database and stores them on the fragment. It then posts prepareWebView to the main thread, and
 * onViewCreated calls the same method. Whichever call comes second finds both the view and the
 * data and loads the page. The page calls back through the "Android" JavaScript bridge: when it
 * has loaded, the fragment pushes the hall data into it, and a tap on a hall opens
 * HallPlanActivity.
 */
package com.teldelor.demo.floorplan

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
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
import com.teldelor.demo.models.floorplan.Hall
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.TeldelorApplication
import com.teldelor.demo.tools.WebAppInterface
import java.lang.ref.WeakReference

class FloorPlanFragment : Fragment() {

    /**
     * Both fields stay null until FloorInfoRequestThread sets them; prepareWebView does nothing
     * while either is null.
     */
    private var halls: ArrayList<Hall>? = null
    private var floorInfo: String? = null
    /**
     * Read again on every access, so the page uses whatever the helper holds at load time; a null
     * value becomes an empty string.
     */
    private val html: String
        get() = TeldelorApplication.getFloorPlanInfoHelper().html ?: ""
    private val baseUrl: String
        get() = TeldelorApplication.getFloorPlanInfoHelper().baseUrl ?: ""

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        setHasOptionsMenu(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A retained fragment does not get onCreate again when its activity is recreated, so the
        // database thread runs once and the loaded fields are kept.
        retainInstance = true

        FloorInfoRequestThread(this).start()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_floor_plan, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The spinner stays visible until the page reports didFinishLoadInfo.
        val progressBar = this.view!!.findViewById<ProgressBar>(R.id.floorPlanProgress)
        progressBar.visibility = View.VISIBLE

        prepareWebView()
    }

    /**
     * Called from onViewCreated and from the thread's posted runnable; the guard turns the earlier
     * of the two calls into a no-op.
     */
    internal fun prepareWebView() {
        // The view may not exist (yet or anymore) when the data arrives
        if (view?.findViewById<WebView>(R.id.floorPlanWebView) != null && floorInfo != null && halls != null) {
            val data = makeDataCoords(halls!!)
            Log.d(TAG, "data: $data")
            setupWebView(view!!.findViewById(R.id.floorPlanWebView), floorInfo!!, data)
            view!!.findViewById<WebView>(R.id.floorPlanWebView).loadDataWithBaseURL("file://" + this.baseUrl,
                    this.html, "text/html", "UTF-8", null)
        }
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    private fun setupWebView(webView: WebView,
                             floor_info: String, data: String) {
        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        settings.domStorageEnabled = true
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.setAppCacheEnabled(false)
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.allowFileAccessFromFileURLs = true
            settings.allowUniversalAccessFromFileURLs = true
        }
        // The JavaScript inside the page reaches this object as the global name "Android".
        webView.addJavascriptInterface(object : WebAppInterface(webView) {

            override fun didFinishLoadInfo(webView: WebView, floor_info: String) {
                // The view can be gone by the time the page calls back, so the spinner is looked
                // up with safe calls.
                val progressBar = this@FloorPlanFragment.view?.findViewById<ProgressBar>(R.id.floorPlanProgress)
                progressBar?.let {
                    it.visibility = View.GONE
                }
            }

            override fun didTapOnHall(webView: WebView, hall_id: String) {
                Log.d("WebAppInterface", "Tapped hall with id $hall_id")
                // Drops the first five characters and parses the rest, so "hall_12" gives 12. If
                // the rest is not a number, nothing happens.
                val id = hall_id.substring(5).toLongOrNull()
                                ?: return

                startHallPlanActivity(id)
            }

            override fun didPageLoaded(webView: WebView) {

                Log.d("WebAppInterface", "did page loaded " + webView.toString())
                // Runs in order: the data is pushed first so that setHall(0) can select the hall_0
                // entry, then the view is fitted to the window.
                webView.loadUrl("javascript:FloorPlan.setData($data)")
                webView.loadUrl("javascript:FloorPlan.setHall(0)")
                webView.loadUrl("javascript:FloorPlan.windowFit()")
            }


        }, "Android")
    }

    fun startHallPlanActivity(hallId: Long) {
        val activity = activity
        if (activity != null) {
            val intent = Intent(getContext(), HallPlanActivity::class.java)
            // HallPlanActivity reads the hall id under this extra key.
            intent.putExtra("com.teldelor.demo.floorplan.HallPlanActivity.hall_id", hallId)
            intent.putExtra("is_hierarchy", true)
            activity.startActivity(intent)
        }
    }

    private fun makeDataCoords(halls: ArrayList<Hall>): String {
        val dataCoordsString = StringBuilder()
        // Builds one JavaScript object literal. With floorInfo "f.png" and two halls it yields
        // {hall_0:{id:0,image:'f.png'},A,B}, where A and B are each hall's toJSData output.
        dataCoordsString.append("{").append("hall_0:{id:0,image:'").append(floorInfo).append("'},").append(TextUtils.join(",", halls.map { hall -> hall.toJSData() }))
                .append("}")
        Log.d(TAG, dataCoordsString.toString())

        return dataCoordsString.toString()
    }

    class FloorInfoRequestThread(fragment: FloorPlanFragment) : Thread() {
        /**
         * Bound to the main looper so that prepareWebView, which touches views, runs on the UI
         * thread.
         */
        val handler = Handler(Looper.getMainLooper())
        /**
         * Held weakly so the thread does not keep a destroyed fragment alive; if the fragment has
         * been collected, the loaded data is dropped.
         */
        private val weakFragment = WeakReference<FloorPlanFragment>(fragment)

        override fun run() {
            // If dbHelper is null, both values stay null and the web view is never prepared.
            val halls = AppDelegate.getInstance().dbHelper?.allHalls
            val info = AppDelegate.getInstance().dbHelper?.floorInfo

            val fragment = weakFragment.get()
            if (fragment != null) {
                fragment.halls = halls
                fragment.floorInfo = info
                handler.post(Runnable { fragment.prepareWebView() })
            }
        }
    }

    companion object {

        private val TAG = "FloorPlanFragment"
    }


}
