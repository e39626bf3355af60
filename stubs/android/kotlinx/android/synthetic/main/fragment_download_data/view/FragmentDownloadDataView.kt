// Hand-written stand-in for the kotlin-android-extensions synthetic accessors (View receivers) of res/layout/fragment_download_data.xml
package kotlinx.android.synthetic.main.fragment_download_data.view

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.teldelor.demo.R

/**
 * A missing view throws here; the plugin's accessor gives null.
 */
val View.logoDownload: ImageView get() = findViewById(R.id.logoDownload)
val View.stateTextDownload: TextView get() = findViewById(R.id.stateTextDownload)
val View.progressCircleDownload: ProgressBar get() = findViewById(R.id.progressCircleDownload)
val View.progressBarDownload: ProgressBar get() = findViewById(R.id.progressBarDownload)
