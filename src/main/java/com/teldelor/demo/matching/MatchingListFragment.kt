/*
 * Shows BMObject items in a RecyclerView backed by MatchingListAdapter. A progress bar is shown
 * until items are bound, and an empty-text view appears when the list has none. Items arrive
 * through arguments or through updateItems, addItem and updateItem, and updateViews binds them
 * once both the list and the view exist. A search action forwards each query change to the
 * adapter's filter. Adapter state is saved with the instance and restored after the items are
 * re-added.
 */
package com.teldelor.demo.matching

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Filterable
import android.widget.ImageButton
import android.widget.ProgressBar
import com.teldelor.demo.R
import com.teldelor.demo.interfaces.DrawerControllerEnableMenuInterface
import com.teldelor.demo.matching.model.BMObject
import com.teldelor.demo.models.Person
import com.teldelor.demo.tools.ColorManager
import com.teldelor.demo.ui.extensions.setTintColor

class MatchingListFragment : Fragment() {

  /**
   * Null means no data yet, and updateViews then leaves the progress bar showing.
   */
  var items: ArrayList<BMObject>? = null
  private var toolbarListener: DrawerControllerEnableMenuInterface? = null
  private var searchView: SearchView? = null
  private var listener: OnFragmentInteraction? = null
  private var searchMenuItem: MenuItem? = null

  override fun onAttach(context: Context?) {
    super.onAttach(context)
    // as? leaves the listener null when the host does not implement the interface, which hides the
    // search item.
    toolbarListener = context as? DrawerControllerEnableMenuInterface
    // Without this call, onCreateOptionsMenu and onPrepareOptionsMenu would not run for this
    // fragment.
    setHasOptionsMenu(true)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The listener is taken from the parent fragment only; with no matching parent it stays null
    // and the settings button does nothing.
    listener = parentFragment as? OnFragmentInteraction
    // A retained instance skips onCreate on rotation, so arguments are read into items only once.
    retainInstance = true
    items = arguments?.getParcelableArrayList(ARGUMENT)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_matching_list, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // The progress bar is visible by default; updateViews hides it as soon as items exist.
    view.findViewById<ProgressBar>(R.id.matchingProgressBar).visibility = View.VISIBLE
    view.findViewById<RecyclerView>(R.id.matchingList).addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))


    // savedInstanceState is passed through so the adapter can restore its states after the items
    // are re-added.
    updateViews(savedInstanceState)
    view.findViewById<ImageButton>(R.id.matchingSettingsButton).setOnClickListener(object:View.OnClickListener{
      override fun onClick(v: View?) {
        listener?.onMatchingSettings()
      }
    })
  }

  override fun onResume() {
    super.onResume()
    Log.d(TAG, "onResume")
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    (view?.findViewById<RecyclerView>(R.id.matchingList)?.adapter as? MatchingListAdapter)?.saveStates(outState)
  }

  override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
    super.onCreateOptionsMenu(menu, inflater)

    // The item is added in group 0 with id 1 and order 0.
    searchMenuItem = menu?.add(0, 1, 0, "Search")
    searchMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

    searchView = SearchView(context)
    searchView!!.setTintColor(ColorManager.primaryFontColor)
    searchMenuItem?.actionView = searchView
  }

  override fun onPrepareOptionsMenu(menu: Menu?) {
    super.onPrepareOptionsMenu(menu)

    searchView = searchMenuItem?.actionView as SearchView
    // Shown only when a toolbar listener exists and does not hide the menu
    searchMenuItem?.isVisible = toolbarListener?.hideOptionsMenu() == false

    searchView?.setOnQueryTextListener(object: SearchView.OnQueryTextListener {
      override fun onQueryTextSubmit(s: String): Boolean {
        return false
      }

      // Each keystroke refilters the adapter when it is Filterable; returning false leaves the
      // default SearchView handling in place.
      override fun onQueryTextChange(s: String): Boolean {
        // view!! assumes the view still exists while the search field is active.
        val recyclerItems = view!!.findViewById<RecyclerView>(R.id.matchingList).adapter
        val filter = recyclerItems as? Filterable
        filter?.filter?.filter(s)
        return false
      }
    })
  }

  override fun onDestroyOptionsMenu() {
    // Focus is cleared before the menu is torn down, so the search field does not keep focus.
    searchView?.clearFocus()
    super.onDestroyOptionsMenu()
  }

  override fun onDetach() {

    // Both were built with the activity's context, so they are released on detach.
    searchView = null
    searchMenuItem = null
    super.onDetach()
  }

  override fun onDestroy() {
    listener = null
    super.onDestroy()
  }

  /**
   * The given list is stored as is. If the view is not created yet, updateViews returns and
   * onViewCreated binds it later.
   */
  fun updateItems(list: ArrayList<BMObject>) {
    items = list
    updateViews()
  }

  /**
   * Returns early if either items or the view is null. Otherwise it refills the adapter and
   * toggles the views: 0 items hides the list and shows the empty text, while 3 items shows the
   * list and hides the empty text.
   */
  private fun updateViews(state: Bundle? = null) {
    (items ?: return).let { list ->
      (view?.findViewById<RecyclerView>(R.id.matchingList) ?: return).let { recycler ->
        // Reuse and clear the existing adapter, otherwise attach a new one
        ((recycler.adapter as? MatchingListAdapter)?.also { it.clear(false) }
                ?: MatchingListAdapter(listener).also { adapter ->
          view!!.findViewById<RecyclerView>(R.id.matchingList).adapter = adapter
        }).let { adapter ->
          adapter.addAll(list)
          // Restoring after addAll means the saved states apply to items that are already present.
          state?.let {
            adapter.restoreStates(it)
          }
        }
        view!!.findViewById<ProgressBar>(R.id.matchingProgressBar).visibility = View.GONE
        if(list.isEmpty()){
          recycler.visibility = View.GONE
          view!!.findViewById<AppCompatTextView>(R.id.matchingEmptyText).visibility = View.VISIBLE
        } else {
          recycler.visibility = View.VISIBLE
          view!!.findViewById<AppCompatTextView>(R.id.matchingEmptyText).visibility = View.GONE
        }
      }
    }
  }

  fun addItem(profile: BMObject){
    // Nothing happens while items is null. Otherwise the item goes into both the backing list and
    // the adapter, and since the list is now non-empty the recycler is shown.
    items?.let { list ->
      list.add(profile)
      (view?.findViewById<RecyclerView>(R.id.matchingList)?.adapter as? MatchingListAdapter)?.addItem(profile)
      view?.findViewById<RecyclerView>(R.id.matchingList)?.visibility = View.VISIBLE
      view?.findViewById<AppCompatTextView>(R.id.matchingEmptyText)?.visibility = View.GONE
    }
  }

  /**
   * Only the adapter is notified; the items list is left untouched.
   */
  fun updateItem(profile: BMObject){
    (view?.findViewById<RecyclerView>(R.id.matchingList)?.adapter as? MatchingListAdapter)?.itemUpdated(profile)
  }

  interface OnFragmentInteraction {
    fun onMatchingSettings()
    fun onMatchingItemSelect(matching: BMObject)
    fun onMatchingMeetingRequest(person: Person)
    fun onMatchingMessage(person: Person)
  }

  companion object {
    private const val TAG = "MatchingListFragment"
    private const val ARGUMENT = "argument"

    /**
     * A null list leaves arguments unset, so items stays null and the progress bar keeps showing
     * until updateItems is called.
     */
    fun newInstance(list: ArrayList<BMObject>?): MatchingListFragment {
      val fragment = MatchingListFragment()
      list?.let {
        val args = Bundle()
        args.putParcelableArrayList(ARGUMENT, it)
        fragment.arguments = args
      }

      return fragment
    }
  }
}
