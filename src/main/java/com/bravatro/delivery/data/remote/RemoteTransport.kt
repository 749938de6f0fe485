/*
 * Sends one suspending request by method and path, with optional token and body.
 */
package com.bravatro.delivery.data.remote

interface RemoteTransport {
    suspend fun request(method: String, path: String, token: String?, body: String?): RemoteResponse
}
