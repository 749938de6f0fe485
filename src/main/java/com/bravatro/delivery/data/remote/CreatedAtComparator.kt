package com.bravatro.delivery.data.remote

import kotlin.comparisons.compareValues

// Orders incident operations by creation time, oldest first.
class CreatedAtComparator : Comparator<RemoteIncidentOperation> {
    override fun compare(a: RemoteIncidentOperation, b: RemoteIncidentOperation): Int {
        // Equal timestamps compare as 0, so a stable sort keeps their input order.
        return compareValues(a.createdAt, b.createdAt)
    }
}
