package com.bravatro.delivery.core

/**
 * A delivery driver account: demo drivers come from DemoData, real ones from the server's login
 * and deliveries responses.
 */
data class Driver(
    val id: String,
    val name: String,
    val type: DriverType,
)
