// Hand-written stand-in for the kotlin-android-extensions synthetic accessors of res/layout/activity_web_register.xml
package kotlinx.android.synthetic.main.activity_web_register

import android.app.Activity
import android.webkit.WebView
import com.teldelor.demo.R

val Activity.registerVebView: WebView get() = findViewById(R.id.registerVebView)
