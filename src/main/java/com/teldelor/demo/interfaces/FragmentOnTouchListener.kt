package com.teldelor.demo.interfaces

/**
 * A fragment that registers with its activity to be handed the activity's touch events.
 * Its only caller keeps a list of these and calls no member.
 */
interface FragmentOnTouchListener
