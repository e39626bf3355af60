// Hand-written stand-in for the kotlin-android-extensions synthetic accessors of res/layout/fragment_speaker_profile.xml
package kotlinx.android.synthetic.main.fragment_speaker_profile

import android.support.v4.app.Fragment
import android.widget.FrameLayout
import com.teldelor.demo.R
import com.teldelor.demo.ui.views.EPHeaderLayout

/**
 * Throws without a fragment view; the plugin's accessors give null.
 */
val Fragment.headerWrapper: FrameLayout get() = view!!.findViewById(R.id.headerWrapper)
val Fragment.speakerProfileHeader: EPHeaderLayout get() = view!!.findViewById(R.id.speakerProfileHeader)
val Fragment.speakerProfileButtonsBlock: FrameLayout get() = view!!.findViewById(R.id.speakerProfileButtonsBlock)
