// Hand-written stand-in for the kotlin-android-extensions synthetic accessors of res/layout/fragment_event_selection.xml
package kotlinx.android.synthetic.main.fragment_event_selection

import android.support.v4.app.Fragment
import android.support.v7.widget.SearchView
import android.widget.ListView
import com.teldelor.demo.R

/**
 * A fragment without a view throws here; the plugin's cached accessors give null.
 */
val Fragment.eventsSearchView: SearchView get() = view!!.findViewById(R.id.eventsSearchView)
val Fragment.eventsListView: ListView get() = view!!.findViewById(R.id.eventsListView)
