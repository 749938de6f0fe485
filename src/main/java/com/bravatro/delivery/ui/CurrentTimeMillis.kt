/*
 * Supplies the current wall-clock time in milliseconds as a plain function.
 */
package com.bravatro.delivery.ui

internal object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
