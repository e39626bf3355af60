/*
 * Displays one Session in a dialog with its time, price, title, location, category and speakers,
 * under a header colored by its category. The dialog offers actions to toggle the favourite state,
 * open the event profile or open the hall plan. Every lookup goes through the dbHelper from
 * AppDelegate and runs on the thread that builds the dialog. A favourite toggle reports back
 * through statusChanged, which broadcasts a local notification when the change succeeded.
 */
package com.teldelor.demo.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Parcelable
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.teldelor.demo.R
import com.teldelor.demo.analytic.AnalyticPage
import com.teldelor.demo.analytic.AnalyticService
import com.teldelor.demo.floorplan.HallPlanActivity
import com.teldelor.demo.interfaces.OnChangeFavoriteListener
import com.teldelor.demo.models.FavouritableModel
import com.teldelor.demo.models.Session
import com.teldelor.demo.session.EventProfileActivity
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.ColorManager
import com.teldelor.demo.tools.DateTimeTools
import com.teldelor.demo.tools.NotificationCenter
import com.teldelor.demo.tools.db.DBCommonConstants

class EventDialog : Dialog, OnChangeFavoriteListener {

    /**
     * Only this constructor fills the layout; the other three build a dialog with no content.
     */
    constructor(context: Activity, event: Session) : super(context) {
        setEvent(event)
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, themeResId: Int) : super(context, themeResId)

    constructor(context: Context, cancelable: Boolean, cancelListener: DialogInterface.OnCancelListener)
            : super(context, cancelable, cancelListener) {
    }

    private fun setEvent(event: Session) {
        val appDelegate = AppDelegate.instance
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.event_dialog_layout)
        val durationTime = findViewById<TextView>(R.id.duration_time)
        val headerLayout = findViewById<RelativeLayout>(R.id.header_layout)
        val title = findViewById<TextView>(R.id.title)
        val location = findViewById<TextView>(R.id.location)
        val category = findViewById<TextView>(R.id.category)
        val speakerName = findViewById<TextView>(R.id.speaker_name)
        val more = findViewById<TextView>(R.id.more)
        val locationIcon = findViewById<ImageView>(R.id.location_icon)
        val categoryIcon = findViewById<ImageView>(R.id.category_icon)
        val speakerIcon = findViewById<ImageView>(R.id.speaker_icon)
        val cancelButton = findViewById<ImageView>(R.id.cancel)
        val favoriteButton = findViewById<ImageView>(R.id.add_event_to_favorite_button)

        // The icon shows the current state: unfavorite_event when already a favourite, plus
        // otherwise.
        favoriteButton.setImageDrawable(ContextCompat.getDrawable(context,
                if (event.isFavorite) R.drawable.unfavorite_event else R.drawable.plus))
        favoriteButton.setBackgroundColor(ColorManager.secondaryTintColor)
        favoriteButton.setOnClickListener {
            // A paid event cannot be toggled here; a snackbar appears and the dialog stays open. A
            // free event toggles unless progressUpdate is set, and the dialog closes either way.
            if (event.price > 0) {
                didSelectPaidEvent()
            } else {
                if (!event.progressUpdate) {
                    // Passing this routes the outcome to statusChanged.
                    event.changeFavoriteState(this)
                }
                this.cancel()
            }
        }
        if (event.price > 0) {
            val priceText = findViewById<TextView>(R.id.price)
            // Shows the currency symbol, a space, then price.toString().
            priceText.text = DBCommonConstants.charForCurrency + " " + event.price.toString()
        } else {
            findViewById<View>(R.id.price_wrap).visibility = View.GONE
        }

        durationTime.text = DateTimeTools.durationTime(event)
        val dbHelper = appDelegate.dbHelper
        // Throws if dbHelper is null. The returned string sets the header color below.
        val color = dbHelper!!.getEventCategoryColorByCategoryTitle(event.categoryTitle)

        // A null or empty color falls back to light gray. Any other value goes to
        // Color.parseColor, which throws on an unparseable string.
        headerLayout.setBackgroundColor(if (TextUtils.isEmpty(color)) Color.LTGRAY else Color.parseColor(color))

        title.text = event.title
        title.setTextColor(ColorManager.primaryTintColor)
        location.text = event.location
        locationIcon.setColorFilter(ColorManager.primaryTintColor)
        category.text = event.categoryTitle
        categoryIcon.setColorFilter(ColorManager.primaryTintColor)
        more.setTextColor(ColorManager.secondaryTintColor)
        speakerIcon.setColorFilter(ColorManager.primaryTintColor)

        // apply underline
        val mString = SpannableString(context.getString(R.string.more))
        mString.setSpan(UnderlineSpan(), 0, mString.length, 0)
        more.text = mString

        val speakers = appDelegate.dbHelper!!.obtainSpeakersByEventId(event.id)
        // Speaker titles are joined with ", ", so speakers titled A and B give "A, B", and no
        // speakers give an empty line.
        val speakerNames = arrayOfNulls<String>(speakers.size)
        for (i in speakerNames.indices) {
            speakerNames[i] = speakers[i].title
        }
        speakerName.text = TextUtils.join(", ", speakerNames)

        more.setOnClickListener {
            // Analytics are sent before the profile opens. The event id is the only extra the
            // profile receives.
            AnalyticService.sendAnalytics(AnalyticPage.Event, event.id)
            val intent = Intent(context.applicationContext, EventProfileActivity::class.java)
            intent.putExtra("com.teldelor.EventProfileActivity.event.id", event.id)
            context.startActivity(intent)
            this@EventDialog.cancel()
        }
        cancelButton.setOnClickListener { this@EventDialog.cancel() }
        // The location row is clickable only when hallId is positive.
        if (event.hallId > 0) {
            findViewById<View>(R.id.location_wrap).setOnClickListener { view ->
                this@EventDialog.dismiss()
                val dbHelper = AppDelegate.instance.dbHelper
                val hall = dbHelper!!.obtainHallByEvent(event)
                val intent = Intent(context.applicationContext, HallPlanActivity::class.java)
                // If no hall is found, the plan still opens, just without the hall extra.
                if (hall != null) {
                    intent.putExtra("com.teldelor.demo.floorplan.HallPlanActivity.hall", hall as Parcelable)
                }
                context.startActivity(intent)
            }
        }
    }

    /**
     * A failed change is ignored; a successful one broadcasts "db_updated" locally.
     */
    override fun statusChanged(model: FavouritableModel, success: Boolean) {
        if (success) {
            NotificationCenter.sendLocalNotification("db_updated")
        }
    }

    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop")
    }

    private fun didSelectPaidEvent() {
        // Anchored to the dialog's own content view, so the bar shows inside the dialog.
        val snackbar = Snackbar.make(findViewById(android.R.id.content), R.string.event_price_alert, Snackbar.LENGTH_LONG)
        val view = snackbar.view
        view.setBackgroundColor(Color.RED)
        snackbar.show()
    }

    companion object {
        private const val TAG = "EventDialog"
    }
}
