/*
 * Contract for storing one snapshot as a string; read may return null, which callers must handle.
 */
package com.bravatro.delivery.data.remote

interface RemoteSnapshotStore {
    fun read(): String?
    fun write(value: String)
}
