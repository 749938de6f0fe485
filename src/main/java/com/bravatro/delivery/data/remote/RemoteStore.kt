/*
 * Holds the installation id, an optional current driver id and the accounts, keyed by string.
 */
package com.bravatro.delivery.data.remote

data class RemoteStore(
    val installationId: String,
    val currentDriverId: String? = null,
    val accounts: Map<String, RemoteAccount> = emptyMap(),
)
