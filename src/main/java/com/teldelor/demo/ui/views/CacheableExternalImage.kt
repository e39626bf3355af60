/*
 * An image view that loads pictures through Glide. It loads either from a server image endpoint
 * built from the current event's apiUrl plus model, id, pixel size and circle flag, or from a
 * plain URL. The XML constructors read the placeholder and rounded options, and in the layout
 * editor they show the placeholder instead of loading anything. post() calls made while the view
 * is detached are queued and flushed on the next attach. Endpoint loads are skipped when the
 * context's activity is finishing or destroyed.
 */
package com.teldelor.demo.ui.views

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet
import android.util.Log
import com.bumptech.glide.signature.ObjectKey
import com.teldelor.demo.R
import com.teldelor.demo.interfaces.ImageSourceInterface
import com.teldelor.demo.models.BaseObject
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.GlideApp

open class CacheableExternalImage : AppCompatImageView {
    /**
     * Set on attach and cleared on detach; post() uses it to decide whether to queue.
     */
    private var attached: Boolean = false
    /**
     * Runnables posted while detached, handed on and emptied in insertion order by
     * onAttachedToWindow.
     */
    private var postQueue: ArrayList<Runnable> = ArrayList()
    /**
     * Endpoint base ending in "?", so query parameters can be appended directly. It is empty in
     * edit mode, and it starts at "/app/image/?" when there is no event.
     */
    private val externalUrl: String
    private var rounded: Boolean = false
    private var noPhotoResId: Int = 0

    constructor(context: Context) : super(context) {
        externalUrl = if (isInEditMode) "" else "${AppDelegate.instance.event?.apiUrl ?: ""}/app/image/?"
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.CacheableExternalImage)
        // Falls back to R.drawable.no_photo when the attribute is absent.
        noPhotoResId = a.getResourceId(R.styleable.CacheableExternalImage_no_photo_res_id, R.drawable.no_photo)
        rounded = a.getBoolean(R.styleable.CacheableExternalImage_image_is_rounded, false)
        a.recycle()

        externalUrl = if (isInEditMode) {
            setImageResource(noPhotoResId)
            ""
        } else "${AppDelegate.instance.event?.apiUrl ?: ""}/app/image/?"
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.CacheableExternalImage)
        noPhotoResId = a.getResourceId(R.styleable.CacheableExternalImage_no_photo_res_id, R.drawable.no_photo)
        rounded = a.getBoolean(R.styleable.CacheableExternalImage_image_is_rounded, false)
        a.recycle()

        externalUrl = if (isInEditMode) {
            setImageResource(noPhotoResId)
            ""
        } else "${AppDelegate.instance.event?.apiUrl ?: ""}/app/image/?"
    }

    fun setRounded(rounded : Boolean) { this.rounded = rounded }
    fun setNoPhotoResourceId(resId: Int) { noPhotoResId = resId }

    fun setImageSource(entity: String, id: Long, isCircle: Boolean) {
        setImageSource(entity, id, 0, 0, isCircle)
    }

    /**
     * For a non-null model, the type and signature come from ImageSourceInterface and the id from
     * BaseObject. A null model loads "visitor" with id 0.
     */
    fun <T> setImageSource(model: T?) where T: BaseObject, T: ImageSourceInterface {
        if (model != null) {
            val imgSrc: ImageSourceInterface = model
            setImageSource(imgSrc.getImageSourceType(), model.id, signature = imgSrc.getSignatureString())
        } else setImageSource("visitor", 0L)
    }

    /**
     * Same as above with an explicit dp size; isCircle is always false on this path.
     */
    fun <T> setImageSource(model: T?, widthDp: Int = 0, heightDp: Int = 0) where T: BaseObject, T: ImageSourceInterface {
        if (model != null) {
            val imgSrc: ImageSourceInterface = model
            setImageSource(imgSrc.getImageSourceType(), model.id, widthDp, heightDp, false, imgSrc.getSignatureString())
        } else setImageSource("visitor", 0L)
    }

    @JvmOverloads
    fun setImageSource(entity: String, id: Long, widthDp: Int = 0, heightDp: Int = 0, isCircle: Boolean = false, signature: String? = null) {
        // In edit mode or with an invalid context nothing happens, and the current image stays.
        if(!isInEditMode && isValidContextForGlide(context)) {
            // Cancels any earlier request for this view so it cannot finish later and overwrite
            // the new one.
            GlideApp.with(context).clear(this)
            if (isCircle && (heightDp != widthDp))
                Log.e(TAG, "Requesting circle image with not equal width and height${widthDp}x${heightDp}")

            // Converts dp to px, e.g. 48dp at density 2.0 gives 96px.
            var widthPx = (resources.displayMetrics.density * widthDp).toInt()
            // A circle without a width is requested 200dp wide, and its height stays as given.
            if (isCircle && widthPx == 0) widthPx = (resources.displayMetrics.density * 200).toInt()

            val heightPx = (resources.displayMetrics.density * heightDp).toInt()
            // For example, with no sizes at density 3.0 the URL carries size=600x0.
            if (widthPx == 0 && heightPx == 0) widthPx = (resources.displayMetrics.density * 200).toInt() //set default size of 200 if no dimensions provided

            // Example at density 2.0 with defaults: model=visitor&id=0&size=400x0&circle=0.
            val requestUrl = "$externalUrl" + "model=$entity&id=$id&size=${widthPx}x$heightPx&circle=${if (isCircle) 1 else 0}"

            val request = GlideApp.with(context)
                    .load(requestUrl)
                    .signature(ObjectKey(signature ?: ""))
                    .fitCenter()
                    .dontAnimate()
                    .placeholder(noPhotoResId)

            // rounded comes from XML or setRounded; isCircle only changes the server URL.
            if(rounded) request.circleCrop()

            request.into(this)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        // Flush actions posted while the view was detached
        val iterator = postQueue.iterator()
        while (iterator.hasNext()) {
            super.post(iterator.next())
            iterator.remove()
        }
    }

    override fun onDetachedFromWindow() {
        attached = false
        super.onDetachedFromWindow()
    }

    override fun post(action: Runnable): Boolean {
        // While detached, the action is stored and true is returned even though it is not yet
        // scheduled.
        return if (attached) super.post(action) else {
            postQueue.add(action)
            true
        }
    }

    /**
     * Loads the URL as given, with no signature, circle crop, earlier-request clear or context
     * check.
     */
    fun setImageUrl(url: String){
        if(isInEditMode) return
        GlideApp.with(context).load(url).fitCenter().dontAnimate().placeholder(noPhotoResId).into(this)
    }

    companion object {
        private var TAG = "CacheableExternalImage"

        /**
         * Null fails. On API 17+ (needed for isDestroyed), the wrapper chain is unwrapped to an
         * Activity, and a finishing or destroyed one fails. Contexts with no activity behind them
         * pass.
         */
        fun isValidContextForGlide(context: Context?): Boolean {
            if (context == null) return false

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                val activity = getActivity(context)
                if (activity != null) return !activity.isFinishing && !activity.isDestroyed
            }
            return true
        }

        private fun getActivity(context: Context?): Activity? {
            if (context == null) return null
            if (context is Activity) return context
            // Recurses through baseContext until an Activity or a non-wrapper context is reached.
            if (context is ContextWrapper) return getActivity(context.baseContext)
            return null
        }
    }
}
