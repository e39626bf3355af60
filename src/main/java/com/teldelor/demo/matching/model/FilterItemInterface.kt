package com.teldelor.demo.matching.model

import android.os.Parcelable

/**
 * Joins the group-title contract with Parcelable, so filter items can be parcelled.
 */
interface FilterItemInterface : GroupTitleInterface, Parcelable
