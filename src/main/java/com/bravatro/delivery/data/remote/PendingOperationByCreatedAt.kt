/*
 * Compares pending operations by createdAt, so sorting with it puts smaller values first and
 * returns zero for ties.
 */
package com.bravatro.delivery.data.remote

import com.bravatro.delivery.data.PendingOperation

private object PendingOperationByCreatedAt : Comparator<PendingOperation> {
    override fun compare(a: PendingOperation, b: PendingOperation): Int =
        compareValues(a.createdAt, b.createdAt)
}
