package com.teldelor.demo.adapters

import android.os.Bundle
import android.os.Parcelable
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup

/**
 * Pager adapter whose pages are fragments. Like a state pager adapter it removes the fragment of
 * a page that leaves the pager and keeps only its saved state, which the page's next fragment
 * starts from. Each fragment is added under getTag(position), so callers can find a page with
 * findFragmentByTag; a fragment already in the manager under that tag (left by an earlier adapter
 * of the same pager) is reused instead of a new one. The page count may grow between updates.
 */
abstract class FixedFragmentStatePagerAdapter(private val fragmentManager: FragmentManager?) : PagerAdapter() {

    private var currentTransaction: FragmentTransaction? = null
    private val savedStates = ArrayList<Fragment.SavedState?>()
    private val fragments = ArrayList<Fragment?>()
    private var currentPrimaryItem: Fragment? = null

    /**
     * The fragment of the page at position; null leaves the page empty.
     */
    abstract fun getItem(position: Int): Fragment?

    /**
     * The tag the page's fragment is added under; null adds it without a tag.
     */
    open fun getTag(position: Int): String? = null

    private fun transaction(): FragmentTransaction {
        return currentTransaction ?: fragmentManager!!.beginTransaction().also { currentTransaction = it }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        if (position < fragments.size) {
            fragments[position]?.let { return it }
        }
        while (fragments.size <= position) {
            fragments.add(null)
        }

        val tag = getTag(position)
        val existing = if (tag != null) fragmentManager!!.findFragmentByTag(tag) else null
        if (existing != null) {
            if (existing.isDetached) {
                transaction().attach(existing)
            }
            existing.setMenuVisibility(false)
            existing.userVisibleHint = false
            fragments[position] = existing
            return existing
        }

        val fragment = getItem(position) ?: return EmptyPage
        if (position < savedStates.size) {
            savedStates[position]?.let { fragment.setInitialSavedState(it) }
        }
        fragment.setMenuVisibility(false)
        fragment.userVisibleHint = false
        fragments[position] = fragment
        transaction().add(container.id, fragment, tag)
        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        val fragment = obj as? Fragment ?: return
        while (savedStates.size <= position) {
            savedStates.add(null)
        }
        savedStates[position] = if (fragment.isAdded) fragmentManager!!.saveFragmentInstanceState(fragment) else null
        if (position < fragments.size) {
            fragments[position] = null
        }
        if (fragment === currentPrimaryItem) {
            currentPrimaryItem = null
        }
        transaction().remove(fragment)
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        val fragment = obj as? Fragment
        if (fragment !== currentPrimaryItem) {
            currentPrimaryItem?.let {
                it.setMenuVisibility(false)
                it.userVisibleHint = false
            }
            fragment?.let {
                it.setMenuVisibility(true)
                it.userVisibleHint = true
            }
            currentPrimaryItem = fragment
        }
    }

    override fun finishUpdate(container: ViewGroup) {
        currentTransaction?.let {
            currentTransaction = null
            it.commitNowAllowingStateLoss()
        }
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return obj is Fragment && obj.view === view
    }

    override fun saveState(): Parcelable? {
        var state: Bundle? = null
        if (savedStates.isNotEmpty()) {
            state = Bundle()
            state.putParcelableArray(KEY_STATES, savedStates.toTypedArray())
        }
        fragments.forEachIndexed { i, fragment ->
            if (fragment != null && fragment.isAdded) {
                if (state == null) {
                    state = Bundle()
                }
                fragmentManager!!.putFragment(state!!, KEY_FRAGMENT + i, fragment)
            }
        }
        return state
    }

    override fun restoreState(state: Parcelable?, loader: ClassLoader?) {
        val bundle = state as? Bundle ?: return
        bundle.classLoader = loader
        savedStates.clear()
        fragments.clear()
        bundle.getParcelableArray(KEY_STATES)?.forEach { savedStates.add(it as? Fragment.SavedState) }
        for (key in bundle.keySet()) {
            if (key.startsWith(KEY_FRAGMENT)) {
                val index = key.substring(KEY_FRAGMENT.length).toInt()
                val fragment = fragmentManager!!.getFragment(bundle, key) ?: continue
                while (fragments.size <= index) {
                    fragments.add(null)
                }
                fragment.setMenuVisibility(false)
                fragments[index] = fragment
            }
        }
    }

    /**
     * Stands for a page whose getItem gave no fragment; it has no view.
     */
    private object EmptyPage

    companion object {
        private const val KEY_STATES = "states"
        private const val KEY_FRAGMENT = "f"
    }
}
