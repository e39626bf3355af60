/*
 * Shows the app's name in the palette's primary tint and this build's version name and code in the
 * secondary font colour, and reports the About App page to analytics.
 */
package com.teldelor.demo.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.teldelor.demo.BuildConfig
import com.teldelor.demo.R
import com.teldelor.demo.analytic.AnalyticPage
import com.teldelor.demo.analytic.AnalyticService
import com.teldelor.demo.tools.ColorManager

/**
 * The "about app" menu screen: the application's name and the version of this build.
 */
class AboutAppFragment : Fragment() {

    /**
     * Runs at construction, not when the screen is shown, so each new instance sends one page
     * event.
     */
    init {
        AnalyticService.sendAnalytics(AnalyticPage.AboutApp)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_about_app, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.aboutAppName).run {
            setText(R.string.app_name)
            // Colours are read once per view; this fragment does not observe colour changes, so a
            // new palette shows only after the view is recreated.
            setTextColor(ColorManager.primaryTintColor)
        }
        view.findViewById<TextView>(R.id.aboutAppVersion).run {
            // e.g. "Version 0.1.0.5 (1005)"
            text = getString(R.string.about_app_version, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)
            setTextColor(ColorManager.secondaryFontColor)
        }
    }
}
