package com.bravatro.delivery.data

/**
 * Rows built without an explicit id all get id 1.
 */
internal data class DemoRow(
    val id: Int = 1,
    val payload: String
)
