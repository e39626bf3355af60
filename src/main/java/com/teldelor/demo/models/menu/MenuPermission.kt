package com.teldelor.demo.models.menu

/**
 *  visitors -> [The list of IDs of badge types that can see the given menu item]
 *  exhibitors -> [The list of IDs of exhibitors that can see the given menu item]
 *  speakers -> [The list of IDs of speakers that can see the given menu item]
 *  moderators -> [The list of IDs of moderator that can see the given menu item]
 */
data class MenuPermission(
    val visitors: ArrayList<Long>?,
    val exhibitors: ArrayList<Long>?,
    val speakers: ArrayList<Long>?,
    val moderators: ArrayList<Long>?,
)
