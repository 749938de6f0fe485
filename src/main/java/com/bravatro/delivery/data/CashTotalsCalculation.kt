/*
 * Splits movements into real and test buckets in one pass, summing collected and expected amounts,
 * then reports each bucket's difference.
 */
package com.bravatro.delivery.data

// In demonstration mode every movement is counted as a test movement.
fun cashTotals(movements: List<CashMovement>, demonstration: Boolean = false): CashTotals {
    var realCollected = 0L
    var realExpected = 0L
    var testCollected = 0L
    var testExpected = 0L
    var testCount = 0
    movements.forEach { movement ->
        if (demonstration || movement.isTest) {
            // addExact throws ArithmeticException on Long overflow instead of wrapping around.
            testCollected = Math.addExact(testCollected, movement.amountMinor)
            testExpected = Math.addExact(testExpected, movement.expectedMinor)
            testCount++
        } else {
            realCollected = Math.addExact(realCollected, movement.amountMinor)
            realExpected = Math.addExact(realExpected, movement.expectedMinor)
        }
    }
    return CashTotals(
        realCollected = realCollected,
        realDifference = Math.subtractExact(realCollected, realExpected),
        testCollected = testCollected,
        testDifference = Math.subtractExact(testCollected, testExpected),
        testCount = testCount
    )
}
