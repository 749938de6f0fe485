/*
 * Supplies the current wall-clock time in milliseconds through a reusable no-argument function
 * object.
 */
package com.bravatro.delivery.data.remote

private object CurrentTimeMillis : () -> Long {
    override fun invoke() = System.currentTimeMillis()
}
