package com.teldelor.demo.fragments.social

import com.teldelor.demo.ui.ItemOffsetDecoration

/**
 * The social wall's grid spacing: the same space on every side of each post.
 */
typealias SpacesItemDecoration = ItemOffsetDecoration
