// Hand-written stand-in for the kotlin-android-extensions synthetic accessors of res/layout/fragment_launch_prepare.xml
package kotlinx.android.synthetic.main.fragment_launch_prepare

import android.support.v4.app.Fragment
import android.widget.ProgressBar
import android.widget.TextView
import com.teldelor.demo.R

val Fragment.prepareProgressBar: ProgressBar get() = view!!.findViewById(R.id.prepareProgressBar)
val Fragment.message: TextView get() = view!!.findViewById(R.id.message)
