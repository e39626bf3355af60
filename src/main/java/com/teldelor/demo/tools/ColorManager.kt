package com.teldelor.demo.tools

import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.util.Log
import com.teldelor.demo.R

/**
 * The four colours of the event's palette, by index: 0 primary tint, 1 secondary tint, 2 primary
 * font and 3 secondary font. The data sync sends them as color1 to color4; they are stored per
 * event and win over the track_colors of the event's configuration, which win over the defaults.
 * Every change is announced with the "colors_updated" notification.
 */
class ColorManager private constructor() {

    /**
     * Colours received from the sync, by event id and index; null where none was received.
     */
    private val syncedColors = HashMap<Long, Array<Int?>>()

    /**
     * Sets colour index (0..3) of the current event from a colour string such as "#6E2568" or
     * "6E2568", stores it and tells the views. A string that is not a colour is ignored.
     */
    @Synchronized
    fun changeColorByIndex(color: String, index: Int) {
        val value = parse(color)
        if (value == null) {
            Log.w(TAG, "changeColorByIndex: '$color' is not a colour (index $index)")
            return
        }
        val eventId = currentEventId()
        colorsOf(eventId)[index] = value
        AppDelegate.getInstance().sharedPreferences.put(preferenceKey(eventId, index), color)
        NotificationCenter.sendLocalNotification(NotificationCenter.TAG_NOTIFICATION_COLORS_UPDATED)
    }

    @Synchronized
    private fun colorsOf(eventId: Long): Array<Int?> {
        return syncedColors.getOrPut(eventId) {
            Array(COLORS_COUNT) { index ->
                AppDelegate.getInstance().sharedPreferences.getString(preferenceKey(eventId, index), null)?.let { parse(it) }
            }
        }
    }

    private fun color(index: Int): Int {
        colorsOf(currentEventId())[index]?.let { return it }
        val trackColors = AppDelegate.getInstance().commonSettings.trackColors
        val trackColor = when (index) {
            PRIMARY_TINT -> trackColors?.primaryTint
            SECONDARY_TINT -> trackColors?.secondaryTint
            PRIMARY_FONT -> trackColors?.primaryFont
            else -> trackColors?.secondaryFont
        }
        trackColor?.let { parse(it) }?.let { return it }
        return when (index) {
            PRIMARY_TINT -> ContextCompat.getColor(AppDelegate.getInstance().context, R.color.primary_tint_color)
            SECONDARY_TINT -> DEFAULT_SECONDARY_TINT
            else -> Color.WHITE
        }
    }

    private fun currentEventId(): Long = AppDelegate.getInstance().event?.id ?: 0L

    private fun preferenceKey(eventId: Long, index: Int) = "$KEY_COLOR$eventId.$index"

    companion object {
        private const val TAG = "ColorManager"
        private const val KEY_COLOR = "event_color."
        private const val COLORS_COUNT = 4
        private const val PRIMARY_TINT = 0
        private const val SECONDARY_TINT = 1
        private const val PRIMARY_FONT = 2
        private const val SECONDARY_FONT = 3
        private const val DEFAULT_SECONDARY_TINT = 0xFF4A4A4A.toInt()
        /**
         * Share of the brightness kept by changeColorHSB.
         */
        private const val DARKER_BRIGHTNESS = 0.8f

        private var manager: ColorManager? = null

        /**
         * Makes the manager the static colour getters use.
         */
        @JvmStatic
        fun create(): ColorManager = ColorManager().also { manager = it }

        @JvmStatic
        fun get(): ColorManager = manager ?: create()

        /**
         * Parses "#RRGGBB", "#AARRGGBB" or the same without '#'; null when it is not a colour.
         */
        private fun parse(color: String): Int? {
            val text = color.trim()
            return try {
                Color.parseColor(if (text.startsWith("#")) text else "#$text")
            } catch (e: IllegalArgumentException) {
                null
            }
        }

        /**
         * The same colour with its brightness lowered (as for the status bar under a toolbar of
         * that colour).
         */
        @JvmStatic
        fun changeColorHSB(color: Int): Int {
            val hsv = FloatArray(3)
            Color.colorToHSV(color, hsv)
            hsv[2] *= DARKER_BRIGHTNESS
            return Color.HSVToColor(Color.alpha(color), hsv)
        }

        val primaryTintColor: Int
            @JvmName("primaryTintColorValue") get() = get().color(PRIMARY_TINT)

        val secondaryTintColor: Int
            @JvmName("secondaryTintColorValue") get() = get().color(SECONDARY_TINT)

        val primaryFontColor: Int
            @JvmName("primaryFontColorValue") get() = get().color(PRIMARY_FONT)

        val secondaryFontColor: Int
            @JvmName("secondaryFontColorValue") get() = get().color(SECONDARY_FONT)

        @JvmStatic
        fun getPrimaryTintColor(): Int = primaryTintColor

        @JvmStatic
        fun getSecondaryTintColor(): Int = secondaryTintColor

        @JvmStatic
        fun getPrimaryFontColor(): Int = primaryFontColor

        @JvmStatic
        fun getSecondaryFontColor(): Int = secondaryFontColor
    }
}
