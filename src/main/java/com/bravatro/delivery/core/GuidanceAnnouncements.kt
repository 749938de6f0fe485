/*
 * Keeps the last `limit` elements in the set's iteration order.
 */
package com.bravatro.delivery.core

internal fun Set<String>.takeLastBounded(limit: Int): List<String> = toList().takeLast(limit)
