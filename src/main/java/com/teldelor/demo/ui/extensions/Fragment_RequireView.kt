package com.teldelor.demo.ui.extensions

import android.support.v4.app.Fragment
import android.view.View

/**
 * The support library 28 Fragment has requireContext() and requireActivity() but no requireView():
 * the fragment's view, or an IllegalStateException while it has none.
 */
fun Fragment.requireView(): View =
        view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView() or this was called before onCreateView().")
