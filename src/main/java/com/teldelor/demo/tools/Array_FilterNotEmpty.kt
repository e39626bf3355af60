package com.teldelor.demo.tools

/**
 * The elements that are neither null nor empty, in order.
 */
fun Array<out String?>.filterNotEmpty(): List<String> = filterNotNull().filter { it.isNotEmpty() }
