/*
 * Holds collected sums and collected-minus-expected differences, split between real and test
 * movements.
 */
package com.bravatro.delivery.data

data class CashTotals(
    val realCollected: Long,
    val realDifference: Long,
    val testCollected: Long,
    val testDifference: Long,
    val testCount: Int
)
