/*
 * Status values: no default network, a network not yet confirmed usable, or a validated, unblocked
 * connection.
 */
package com.bravatro.delivery.network

enum class InternetConnectionStatus {
    OFFLINE,
    UNVALIDATED,
    ONLINE
}
