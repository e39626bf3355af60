/*
 * Page script calls the annotated methods on a thread other than the main one; subclasses override
 * the protected hooks to react. The view is held weakly, so a call arriving after the view is
 * collected never reaches a hook.
 */
package com.teldelor.demo.tools

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.lang.ref.WeakReference

/**
 * JavaScript bridge for a [WebView].
 *
 * Calls arriving from the page are logged and forwarded on the main thread
 * to the overridable did* callbacks, as long as the view is still alive.
 */
open class WebAppInterface(view: WebView) {

    /**
     * get() returns null once the view has been collected, and each forwarding method checks that
     * before posting.
     */
    private val mReference: WeakReference<WebView> = WeakReference(view)
    /**
     * Bound to the main looper so that hooks, which may touch the WebView, run on the UI thread
     * rather than the bridge thread.
     */
    private val mHandler: Handler = Handler(Looper.getMainLooper())

    companion object {
        const val TAG = "WebAppInterface"
    }

    @JavascriptInterface
    fun logInfo(info: String) {
        Log.d(TAG, info)
    }

    @JavascriptInterface
    fun breakStroke() {
        Log.d(TAG, "breakStroke")
    }

    @JavascriptInterface
    fun onFinishLoadInfo(param: String) {
        Log.d(TAG, "onFinishLoadInfo - param: $param")
        // The view is resolved at call time, so the posted hook keeps a strong reference until it
        // runs.
        mReference.get()?.let { ref -> mHandler.post { didFinishLoadInfo(ref, param) } }
    }

    @JavascriptInterface
    fun tapByStand(param: String) {
        Log.d(TAG, "tapByStand - param: $param")
        mReference.get()?.let { ref -> mHandler.post { didTapOnStand(ref, param) } }
    }

    @JavascriptInterface
    fun tapByHall(param: String) {
        Log.d(TAG, "tapByHall - param: $param")
        mReference.get()?.let { ref -> mHandler.post { didTapOnHall(ref, param) } }
    }

    @JavascriptInterface
    fun onPageLoaded() {
        mReference.get()?.let { ref ->
            Log.d(TAG, "onPageLoaded $ref")
            mHandler.post { didPageLoaded(ref) }
        }
    }

    protected open fun didFinishLoadInfo(view: WebView, param: String) {}

    protected open fun didTapOnHall(view: WebView, param: String){}

    protected open fun didTapOnStand(view: WebView, param: String){}

    protected open fun didPageLoaded(view: WebView) {}
}
