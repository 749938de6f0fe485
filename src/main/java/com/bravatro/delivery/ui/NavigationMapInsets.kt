/*
 * Map padding in left, top, right, bottom order, exposed as int or double arrays for APIs that
 * need either form.
 */
package com.bravatro.delivery.ui

internal data class NavigationMapInsets(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
) {
    fun asInts(): IntArray = intArrayOf(left, top, right, bottom)

    fun asDoubles(): DoubleArray = doubleArrayOf(
        left.toDouble(),
        top.toDouble(),
        right.toDouble(),
        bottom.toDouble(),
    )
}
