/*
 * Lets the user drill down a category tree, with a breadcrumb bar of buttons in the navigation
 * layout above the list. In onCreate the subclass supplies the root through requestBaseCategory.
 * The list is filled with the root's children only once both that category and the view exist, so
 * whichever of the two arrives last triggers the fill. Tapping a category with children appends a
 * "/" separator and a button for it, then shows its children. Tapping a leaf is passed to
 * didSelectCategory. A "colors_updated" broadcast recolors the breadcrumb buttons while the
 * fragment is attached.
 */
package com.teldelor.demo.fragments.catalogues

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.ListFragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.teldelor.demo.R
import com.teldelor.demo.adapters.CategoryAdapter
import com.teldelor.demo.interfaces.CataloguePagerFragment
import com.teldelor.demo.models.Category
import com.teldelor.demo.tools.ColorManager
import com.teldelor.demo.tools.NotificationCenter

abstract class CategoriesFragment : ListFragment() {

    internal var baseCategory: Category? = null
    private var selectedCategory: Category? = null
    /**
     * Guards against registering the receiver twice if onAttach runs again before onDetach.
     */
    private var registeredReceiver = false

    private val mColorUpdatedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG, "mColorUpdatedReceiver: receive notification from: " + context + ", intent: " + intent)
            updateColorStyle()
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (!registeredReceiver) {
            NotificationCenter.registerReceiver(mColorUpdatedReceiver, "colors_updated")
            registeredReceiver = true
        }
    }

    override fun onDetach() {
        if (registeredReceiver) {
            NotificationCenter.unregisterReceiver(mColorUpdatedReceiver)
            registeredReceiver = false
        }
        super.onDetach()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.retainInstance = true
        (parentFragment as? CataloguePagerFragment)?.let {
            it.categoriesFragment = this
        }
        // The callback may fire before the view exists; updateAdapter then does nothing, and
        // onViewCreated fills the list later.
        requestBaseCategory {
            baseCategory = it
            updateAdapter()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // The default ListFragment view is placed inside categories_list_view, so the list sits in
        // a layout that also holds the breadcrumb bar and empty view.
        val fragment = inflater.inflate(R.layout.fragment_products_categories, container, false)
        (fragment.findViewById<ViewGroup>(R.id.categories_list_view)).addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return fragment
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        listView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                onCategorySelect(position)
            }
        }

        updateAdapter()
        updateColorStyle()
    }

    private fun updateAdapter() {
        val fragment = this
        // The adapter is filled only once the base category has arrived and the fragment has
        // its view with a list.
        if (baseCategory != null && fragment.view != null && listView != null) {
            // An existing CategoryAdapter is kept, and createAdapter is called only when none is
            // set.
            val adapter = listAdapter as? CategoryAdapter
            if (adapter == null) {
                listAdapter = createAdapter()
            }
            updateAllItems(baseCategory?.childs)
        }
    }

    internal fun updateAllItems(items: ArrayList<Category>?) {
        val adapter = listAdapter as? CategoryAdapter
        if (items != null && adapter != null) {
            // Disabling notification for clear and re-enabling it before addAll makes the adapter
            // notify for addAll but not for the clear.
            adapter.setNotifyOnChange(false)
            adapter.clear()
            adapter.setNotifyOnChange(true)
            adapter.addAll(items)
            // For an empty level the empty_view is shown and the first navigation child is hidden.
            // Null items, or an adapter that is not a CategoryAdapter, leave the list unchanged.
            if (items.isEmpty()) {
                listView?.setEmptyView(view!!.findViewById<TextView>(R.id.empty_view))
                view!!.findViewById<LinearLayout>(R.id.navigation)?.getChildAt(0)?.visibility = View.GONE
            }
        }
    }

    private fun onCategorySelect(pos: Int) {
        val adapter = listAdapter as? CategoryAdapter
        // Positions at or beyond the adapter count are ignored.
        if (adapter != null && pos < adapter.count) {
            selectedCategory = adapter.getItem(pos)
            updateOnSelectedCategory()
        }
    }

    private fun updateOnSelectedCategory() {
        val tmpSelectedCategory = selectedCategory
        if (tmpSelectedCategory != null) {
            val childs = tmpSelectedCategory.childs
            // A leaf goes to the subclass and leaves the breadcrumb unchanged; only categories
            // with children extend the bar.
            if (childs.size == 0) {
                didSelectCategory(tmpSelectedCategory)
            } else {
                view!!.findViewById<LinearLayout>(R.id.navigation)?.let {
                    val separator = TextView(context)
                    separator.text = "/"
                    separator.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    it.addView(separator)
                }
                view!!.findViewById<LinearLayout>(R.id.navigation)?.let {
                    it.addView(categoryButton(tmpSelectedCategory))
                }

                updateAllItems(childs)
                // Each new level starts scrolled to its top.
                listView?.smoothScrollToPosition(0)

                view!!.findViewById<HorizontalScrollView>(R.id.navigation_scroll_view)?.let {
                    // The scroll to the right end runs after 250 ms rather than at once, after
                    // layout has had a chance to include the new button, so the newest breadcrumb
                    // is brought into view. The view is looked up again inside the runnable, so
                    // nothing happens if it is gone by then.
                    it.postDelayed(Runnable {
                        view?.findViewById<HorizontalScrollView>(R.id.navigation_scroll_view)?.let {
                            it.fullScroll(View.FOCUS_RIGHT)
                        }
                    }, 250)
                }
            }
        }
    }

    private fun categoryButton(category: Category?): Button {
        val button = Button(activity)
        // A null category, or one without a title, gets the root label from resources.
        if (category?.title == null) {
            button.setText(R.string.root)
        } else {
            button.text = category?.title
        }
        // New buttons start black; updateColorStyle recolors them only on the next onViewCreated
        // or colour broadcast.
        button.setTextColor(Color.BLACK)
        // The tag carries the category so the click handler can find the level to return to.
        button.tag = category
        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                Log.d(TAG, "onClick")
                var i = (view!!.findViewById<LinearLayout>(R.id.navigation)?.childCount) ?: 0
                // The list returns to the clicked category's siblings, meaning its parent's
                // children, or the root's children when it has no parent.
                updateAllItems((v.tag as? Category)?.parent?.childs ?: baseCategory?.childs)

                // Remove breadcrumb entries from the end up to and including the clicked button and its separator
                i--
                while (i >= 0) {
                    val view = this@CategoriesFragment.view!!.findViewById<LinearLayout>(R.id.navigation)?.getChildAt(i)
                    this@CategoriesFragment.view!!.findViewById<LinearLayout>(R.id.navigation)?.removeViewAt(i)
                    if (view == v) {
                        if (i > 0) {
                            this@CategoriesFragment.view!!.findViewById<LinearLayout>(R.id.navigation)?.let {
                                it.removeViewAt(--i)
                            }
                        }
                        break
                    }
                    i--
                }

                view!!.findViewById<HorizontalScrollView>(R.id.navigation_scroll_view)?.let {
                    it.postDelayed(Runnable {
                        view?.findViewById<HorizontalScrollView>(R.id.navigation_scroll_view)?.let {
                            it.fullScroll(View.FOCUS_RIGHT)
                        }
                    }, 250)
                }
            }
        })
        return button
    }

    fun resetCategories() {
        // Starting from childCount and stopping at 1, this removes every navigation child except
        // the one at index 0 while the list goes back to the root's children.
        var count = (view!!.findViewById<LinearLayout>(R.id.navigation)?.childCount) ?: 0
        updateAllItems(baseCategory?.childs)
        while (count >= 1) {
            view!!.findViewById<LinearLayout>(R.id.navigation)?.let {
                it.removeView(it.getChildAt(count))
            }
            count--
        }
    }

    /**
     * Only Button children are recolored; "/" separators keep their colour.
     */
    private fun updateColorStyle() {
        view?.findViewById<LinearLayout>(R.id.navigation)?.let {
            val count = it.childCount
            for (i in 0 until count) {
                val view = it.getChildAt(i)
                if(view is Button) {
                    view.setTextColor(ColorManager.getPrimaryFontColor())
                }
            }
        }
    }

    /**
     * The callback may be invoked later, and it is what sets baseCategory and fills the list.
     */
    protected abstract fun requestBaseCategory(finish: (category: Category) -> Unit)

    protected abstract fun createAdapter(): CategoryAdapter?

    abstract fun didSelectCategory(category: Category)

    companion object {
        private const val TAG = "CategoriesFragment"
    }
}
