/*
 * Shows a speaker's description as HTML in a WebView. The speaker arrives in the arguments Bundle
 * built by putInfo and is read back in onCreate. The WebView is hidden when there is no speaker or
 * no description.
 */
package com.teldelor.demo.session

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.teldelor.demo.R
import com.teldelor.demo.models.Event
import com.teldelor.demo.models.Speaker
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.Utils

class SpeakerInfoFragment : Fragment() {

    private var speaker: Speaker? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The fragment is kept across configuration changes, so the speaker read from the
        // arguments is not read again.
        retainInstance = true

        speaker = arguments?.getParcelable(ARG_SPEAKER)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = inflater.inflate(R.layout.fragment_speaker_info, container, false)

        val webView = layout.findViewById(R.id.text_view) as WebView

        if (speaker == null || speaker?.descriptions == null) {
            webView.visibility = View.INVISIBLE
        } else {
            // The page loads with the current event's web URL as its base, so relative links in
            // the HTML resolve against that URL; this needs a non-null event in AppDelegate.
            val html = Utils.pageWebInfo(speaker!!.descriptions)
            val event: Event = AppDelegate.getInstance().event!!
            webView.loadDataWithBaseURL(event.webUrl, html, "text/html", "UTF-8", null)
        }

        return layout
    }

    companion object {

        private const val ARG_SPEAKER = "speaker"

        /**
         * Builds the arguments that onCreate reads back under ARG_SPEAKER; a null speaker leads to
         * the hidden WebView.
         */
        fun putInfo(speaker: Speaker?): Bundle {
            val args = Bundle()
            args.putParcelable(ARG_SPEAKER, speaker)
            return args
        }
    }

}
