// Hand-written stand-in for the kotlin-android-extensions synthetic accessors of res/layout/fragment_meeting_request_schedule.xml
package kotlinx.android.synthetic.main.fragment_meeting_request_schedule

import android.support.v4.app.Fragment
import android.widget.Button
import com.teldelor.demo.R

val Fragment.prevPageBtn: Button get() = view!!.findViewById(R.id.prevPageBtn)
val Fragment.doneBtn: Button get() = view!!.findViewById(R.id.doneBtn)
