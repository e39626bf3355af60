package com.teldelor.demo.models

/**
 * Sort direction of a list key. value is multiplied into a comparator's result: 1 keeps the
 * natural order, -1 reverses it and 0 makes every pair equal, so the key does not sort.
 */
enum class SortOrder(val value: Int) {
    None(0),
    Ascend(1),
    Descend(-1)
}
