// Hand-written stand-in for the kotlin-android-extensions synthetic accessors of res/layout/activity_meeting_request.xml
package kotlinx.android.synthetic.main.activity_meeting_request

import android.app.Activity
import android.support.v7.widget.Toolbar
import android.widget.ProgressBar
import com.teldelor.demo.R

val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.progressBar: ProgressBar get() = findViewById(R.id.progressBar)
