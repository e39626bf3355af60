package com.teldelor.demo.models.menu

/**
 * Kind of a drawer menu entry: a section header or a selectable item.
 */
enum class MenuType {
    Header,
    Item
}
