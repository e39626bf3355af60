// Hand-written stand-in for the kotlin-android-extensions synthetic accessors of res/layout/fragment_login_external.xml
package kotlinx.android.synthetic.main.fragment_login_external

import android.support.v4.app.Fragment
import android.webkit.WebView
import android.widget.ProgressBar
import com.teldelor.demo.R

/**
 * Throws when the fragment has no view, where the plugin's accessors give null.
 */
val Fragment.webViewExtLogin: WebView get() = view!!.findViewById(R.id.webViewExtLogin)
val Fragment.progressBarExtLogin: ProgressBar get() = view!!.findViewById(R.id.progressBarExtLogin)
