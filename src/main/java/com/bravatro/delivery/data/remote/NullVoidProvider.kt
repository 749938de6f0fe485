/*
 * Provides a no-argument function that always returns null, typed as Void.
 */
package com.bravatro.delivery.data.remote

private object NullVoidProvider : () -> Void? {
    override fun invoke(): Void? = null
}
