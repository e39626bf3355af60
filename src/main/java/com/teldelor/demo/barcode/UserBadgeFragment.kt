/*
 * Shows the signed-in visitor's badge: a header titled and coloured from a UserBadgeDescription,
 * an optional background image, and a vertical list of rows in the order the description's options
 * give. The description is read from the AppDelegate cache when the fragment attaches. If it is
 * not there yet, an update is requested and the rows are rebuilt on the main thread once it
 * arrives. fillViewsFromDescription clears the container and, for each option name, uses Java
 * reflection on the description and its options, and Kotlin reflection on Person, to decide
 * whether to add a row and how to style it. ZXing draws the QR and barcode bitmaps only after
 * layout, once the image views have a size.
 */
package com.teldelor.demo.barcode

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.teldelor.demo.R
import com.teldelor.demo.analytic.AnalyticPage
import com.teldelor.demo.analytic.AnalyticService
import com.teldelor.demo.models.Person
import com.teldelor.demo.models.User
import com.teldelor.demo.models.badge.BadgeOption
import com.teldelor.demo.models.badge.BadgeOptionField
import com.teldelor.demo.models.badge.BarCodeType
import com.teldelor.demo.models.badge.FontWeight
import com.teldelor.demo.models.badge.UserBadgeDescription
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.ColorManager
import com.teldelor.demo.tools.GlideApp
import com.teldelor.demo.ui.views.CacheableExternalImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException

import java.net.URLEncoder
import java.util.NoSuchElementException

import kotlin.reflect.full.memberProperties

class UserBadgeFragment : Fragment() {

    companion object {
        private const val TAG = "UserBadgeFragment"
    }

    /**
     * Null until onAttach reads the cached description or the update callback delivers one; every
     * row builder reads it.
     */
    var badgeDescription: UserBadgeDescription? = null

    /**
     * Assigned in onViewCreated, so row builders must not run before the view exists.
     */
    private lateinit var visitor: User
    /**
     * Each flag is true until its code image has been drawn once after a fill;
     * fillViewsFromDescription sets both back to true.
     */
    private var alreadyQrImageView = true
    private var alreadyBarImageView = true

    init {
        // Runs on every construction, including when the framework recreates the fragment, so each
        // new instance sends one MyBadge event.
        AnalyticService.sendAnalytics(AnalyticPage.MyBadge)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)

        setHasOptionsMenu(true)

        badgeDescription = AppDelegate.getInstance().badgeDescription
        // Only a missing description triggers an update; a cached one is used as is and is not
        // refreshed here.
        if (badgeDescription == null) {
            // Posting through a main-looper handler keeps the view work on the UI thread, whatever
            // thread invokes the update callback.
            val handler = Handler(Looper.getMainLooper())
            AppDelegate.getInstance().updateBadgeDescription {
                handler.post {
                    Log.d(TAG, "fill view after update")
                    // Rows are rebuilt only when the description really changed. If the view is
                    // not created yet, the safe call skips the rebuild and onViewCreated fills it
                    // later.
                    if (badgeDescription != AppDelegate.getInstance().badgeDescription) {
                        badgeDescription = AppDelegate.getInstance().badgeDescription

                        Log.d(TAG, "new badge description")
                        view?.findViewById<LinearLayout>(R.id.badgeContentWrap)?.let { fillViewsFromDescription(it) }
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The instance survives configuration changes, so badgeDescription and the flags persist
        // while the view is inflated again.
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_user_badge, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Throws if no user is stored; the badge needs a signed-in visitor.
        visitor = AppDelegate.getInstance().user!!

        (this.view!!.findViewById<ProgressBar>(R.id.badgeProgressBar).indeterminateDrawable)
            .setColorFilter(ColorManager.getPrimaryTintColor(), PorterDuff.Mode.SRC_IN)

        (this.view!!.findViewById<ProgressBar>(R.id.badgeProgressBar))
            .visibility = View.VISIBLE

        // Posting delays the fill until the current message is handled, so it runs with the
        // freshly created view in place.
        view.post({
            Log.d(TAG, "fill view")
            fillViewsFromDescription(view.findViewById<LinearLayout>(R.id.badgeContentWrap))

        })
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    internal fun fillViewsFromDescription(contentView: ViewGroup?) {
        Log.d(TAG, "start fill views")

        // Clearing first makes a refill from the update callback replace the rows instead of
        // appending duplicates.
        if ((contentView?.childCount ?: 0) > 0) {
            contentView?.removeAllViews()
        }

        if (badgeDescription != null) {
            val inflater = LayoutInflater.from(context)

            alreadyBarImageView = true
            alreadyQrImageView = true

            view!!.findViewById<TextView>(R.id.badgeName)?.apply {
                text = if (TextUtils.isEmpty(badgeDescription?.name)) "" else badgeDescription?.name
            }
            view!!.findViewById<TextView>(R.id.badgeName)?.apply {
                // An empty colour falls back to opaque blue (0xFF0000FF).
                setBackgroundColor(if (TextUtils.isEmpty(badgeDescription?.color)) 0xFF0000FF.toInt() else Color.parseColor(badgeDescription?.color))
            }
            view!!.findViewById<TextView>(R.id.badgeName)?.apply {
                visibility = View.VISIBLE
            }

            if (!TextUtils.isEmpty(badgeDescription?.image)) {
                var url = badgeDescription?.image
                // Relative paths are prefixed with the event's API URL, e.g. "/img/b.png" becomes
                // apiUrl + "/img/b.png"; any value starting with "http" is used unchanged.
                if (url == null || !url.startsWith("http")) {
                    val event = AppDelegate.getInstance().event
                    url = "${event?.apiUrl}${url}"
                }
                GlideApp.with(context!!).load(url).into(
                    view!!.findViewById<ImageView>(R.id.badgeBackground)
                )
            }

            // The order list controls both which rows appear and their top-to-bottom order.
            badgeDescription?.options?.order?.forEach {
                Log.d(TAG, "start field name: '$it'")
                try {
                    // The option name must also be a public boolean field of UserBadgeDescription;
                    // if it is missing, the outer catch logs it and the row is skipped.
                    val property = UserBadgeDescription::class.java.getField(it)
                    val enable = try {
                        property.getBoolean(badgeDescription)
                    } catch (e: IllegalAccessException) {
                        Log.e(TAG, "fillViewsFromDescription: ", e)
                        // A flag that cannot be read as a boolean counts as enabled, so the row is
                        // still shown.
                        true
                    } catch (e: IllegalArgumentException) {
                        Log.e(TAG, "fillViewsFromDescription: ", e)
                        true
                    }
                    if (enable) {

                        // A missing style field on BadgeOption leaves field null, and the row
                        // keeps its layout defaults.
                        var field: BadgeOptionField? = null
                        try {
                            val fieldRef = BadgeOption::class.java.getField(it)
                            field = fieldRef.get(badgeDescription!!.options) as BadgeOptionField
                        } catch (e: NoSuchFieldException) {
                        }

                        when (it) {

                            "fullname" -> {
                                val view = inflater.inflate(R.layout.badge_item_name, contentView, false)
                                prepareNameView(view, field)
                                contentView?.addView(view)
                            }
                            "photo" -> {
                                val view = inflater.inflate(R.layout.badge_item_photo, contentView, false)
                                preparePhotoView(view)
                                contentView?.addView(view)
                            }
                            "code" -> {
                                // The code row is added only when the person has a non-empty
                                // barcode, even if only QR output is selected.
                                if (!TextUtils.isEmpty(visitor.person?.barCode)) {
                                    val view = inflater.inflate(R.layout.badge_item_bar, contentView, false)
                                    prepareBarView(badgeDescription!!, view)
                                    contentView?.addView(view)
                                }
                            }
                            else -> {
                                visitor.person?.also { person ->
                                    try {
                                        // look up a Person property named like the option field
                                        val prop = Person::class.memberProperties.firstOrNull { x -> x.name == it }
                                        val value = prop?.get(person) as? String
                                        value?.also { text ->
                                            if (!TextUtils.isEmpty(text)) {
                                                val view = inflater.inflate(R.layout.badge_item_text, contentView, false)
                                                prepareTextView(view, text, field)
                                                contentView?.addView(view)
                                            }
                                        }
                                    } catch (e: NoSuchElementException) {
                                        Log.e(TAG, "", e)
                                    }
                                }
                            }
                        }
                    }
                } catch (e: NoSuchFieldException) {
                    Log.e(TAG, "", e)
                } catch (e: IllegalAccessException) {
                    Log.e(TAG, "", e)
                }
                Log.d(TAG, "end field name: '$it'")
            }
        }

        // Hiding is posted so the spinner stays until the rows just added have been handled. The
        // spinner is hidden even when badgeDescription is null.
        view!!.findViewById<ProgressBar>(R.id.badgeProgressBar)
            ?.apply {
                post {
                    this@UserBadgeFragment.view!!.findViewById<ProgressBar>(R.id.badgeProgressBar)?.visibility = View.GONE
                }
            }

        Log.d(TAG, "finish fill views")
    }

    private fun configureTextView(textView: TextView, options: BadgeOptionField?) {

        // With no options the text view keeps its layout's size, colour, padding and typeface.
        if (options == null) {
            return
        }

        // Sizes are in sp; zero or negative values keep the layout size.
        if (options.fontSize > 0) {
            Log.d(TAG, "font size: ${options.fontSize}")
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, options.fontSize.toFloat())
        }
        if (!TextUtils.isEmpty(options.color)) {
            Log.d(TAG, "text color: ${options.color}")
            textView.setTextColor(Color.parseColor(options.color))
        }
        // The text view's parent must be a LinearLayout, or this cast throws. The apply block only
        // changes the view's padding, then reassigns the same params.
        textView.layoutParams = (textView.layoutParams as LinearLayout.LayoutParams)
            .apply { applyMargins(textView, options) }

        Log.d(TAG, "font weight: ${options.fontWeight}")
        when (options.fontWeight) {
            FontWeight.Bold -> {
                textView.setTypeface(null, Typeface.BOLD)
            }
            FontWeight.Italic -> {
                textView.setTypeface(null, Typeface.ITALIC)
            }
            else -> {
                textView.setTypeface(null, Typeface.NORMAL)
            }
        }
    }

    private fun applyMargins(view: View, options: BadgeOptionField?) {
        if (options == null) {
            return
        }

        val pT = view.paddingTop
        val pB = view.paddingBottom
        val pL = view.paddingLeft
        val pR = view.paddingRight
        // Left and right padding are kept; top and bottom are replaced only by positive values,
        // e.g. marginTop 8 with marginBottom 0 gives top padding 8 and the original bottom
        // padding.
        view.setPadding(
                pL,
                if (options.marginTop > 0) options.marginTop else pT,
                pR,
                if (options.marginBottom > 0) options.marginBottom else pB)
    }

    private fun prepareTextView(view: View, text: String, options: BadgeOptionField?) {
        Log.d(TAG, "text: $text")
        view.findViewById<TextView>(R.id.text).apply {
            this.text = text
            configureTextView(this, options)
        }
    }

    private fun preparePhotoView(view: View) {
        view.findViewById<CacheableExternalImage>(com.teldelor.successk.app1.R.id.photo).apply {
            setImageSource("visitor", visitor.account)
        }
    }

    private fun prepareNameView(view: View, options: BadgeOptionField?) {
        (view.findViewById<View>(R.id.first) as TextView).apply {
            options?.also {
                // On one line the combined title goes in the first view and the second view stays
                // as laid out. Otherwise the first and last names are split, and the second line
                // uses the nested `second` style.
                if (it.sameLine) {
                    text = visitor.person?.title
                    configureTextView(this, options)
                } else {
                    text = visitor.person?.firstName
                    configureTextView(this, options)

                    (view.findViewById<View>(R.id.second) as TextView).apply {
                        text = visitor.person?.lastName
                        visibility = View.VISIBLE
                        configureTextView(this, it.second)
                    }
                }
            } ?: run {
                // Without options the title is shown unstyled.
                text = visitor.person?.title
            }
        }
    }

    private fun prepareBarView(badgeDescription: UserBadgeDescription, view: View) {
        // The view with id bar_code is held in `qr` and receives the CODE_128 image; the view with
        // id qr_code is held in `bar` and receives the QR image.
        val qr = view.findViewById<ImageView>(R.id.bar_code)
        val bar = view.findViewById<ImageView>(R.id.qr_code)
        val code = view.findViewById<TextView>(R.id.code)
        // Both selects both outputs; any other value shows neither code image.
        val withQR = badgeDescription.code == BarCodeType.QR || badgeDescription.code == BarCodeType.Both
        val withBar = badgeDescription.code == BarCodeType.Bar || badgeDescription.code == BarCodeType.Both

        bar.visibility = if (withQR) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.wrap_barcode).visibility = if (withBar) View.VISIBLE else View.GONE

        if (withQR) {
            val text = arrayOf(
                visitor.account.toString(),
                visitor.person?.barCode ?: "",
                visitor.person?.gender ?: "",
                visitor.person?.firstName ?: "",
                visitor.person?.lastName ?: "",
                visitor.person?.position ?: "",
                visitor.person?.companyname ?: "",
                visitor.person?.countryname ?: "",
                visitor.person?.city ?: "",
                visitor.person?.email ?: "",
                visitor.person?.phone ?: "",
                visitor.person?.web ?: ""
            )
            // Twelve fields in fixed order, with missing ones as empty strings, e.g. account 42,
            // barcode "AB1", no gender gives "42, AB1, , …".
            val textQR = encodeArray(text)

            Log.d(TAG, textQR)

            // The bitmap size depends on the view's measured size, which is known only after
            // layout. Generating once and then removing the listener avoids redrawing on every
            // layout pass.
            bar.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (alreadyQrImageView) {
                        try {
                            // The QR is square, with its height used for both dimensions.
                            bar.setImageBitmap(generateBitmapCode(textQR, BarcodeFormat.QR_CODE, bar.height, bar.height))
                        } catch (e: WriterException) {
                            Log.e(TAG, "on show bar code", e)
                        }
                        bar.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        alreadyQrImageView = false
                    }
                }
            })
        }

        if (withBar) {
            code.text = visitor.person?.barCode
            // -0x1 is opaque white (0xFFFFFFFF).
            code.setBackgroundColor(-0x1)

            configureTextView(code, badgeDescription.options?.bc)

            qr.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (alreadyBarImageView) {
                        try {
                            // The barcode fills the image view's full width and height.
                            qr.setImageBitmap(generateBitmapCode(visitor.person?.barCode, BarcodeFormat.CODE_128, qr.width, qr.height))
                        } catch (e: WriterException) {
                            Log.e(TAG, "on show bar code", e)
                        }
                        qr.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        alreadyBarImageView = false
                    }
                }
            })

        }
    }

    private fun encodeArray(textArray: Array<String>): String {
        // Each value is URL-encoded, then joined with the default ", " separator, which the
        // scanner splits on. For example, ["a b", "c"] becomes "a+b, c".
        val escapeArray = textArray
            .joinToString { URLEncoder.encode(it, "utf-8") }
        Log.d(TAG, "encoded array: '$escapeArray'")
        return escapeArray
    }

    @Throws(WriterException::class)
    fun generateBitmapCode(data: String?, format: BarcodeFormat, imageWith: Int, imageHeight: Int): Bitmap? {
        val qrCodeWriter = MultiFormatWriter()

        // ZXing scales the matrix to the requested size, so each matrix cell maps to one bitmap
        // pixel below.
        val bitMatrix = qrCodeWriter.encode(data, format, imageWith, imageHeight)

        // A zero or negative size returns null, leaving the image view empty.
        if (imageHeight <= 0 || imageWith <= 0) return null
        val bitmap = Bitmap.createBitmap(imageWith, imageHeight, Bitmap.Config.ARGB_8888)

        if (bitmap == null) {
            return null
        } else {
            for (x in 0 until imageWith) {
                for (y in 0 until imageHeight) {
                    // Set cells become opaque black (-0x1000000), unset cells opaque white (-0x1).
                    bitmap.setPixel(x, y, if (bitMatrix[x, y]) -0x1000000 else -0x1)
                }
            }
        }

        return bitmap
    }
}
