package com.bravatro.delivery.data.remote

import android.util.AtomicFile
import java.io.File

/**
 * Keeps the repository's snapshot in one file, replaced atomically on each write, as
 * AtomicNavigationRouteCache does for routes. read returns null while nothing was written.
 */
class AtomicRemoteSnapshot(file: File) : RemoteSnapshotStore {
    private val atomic = AtomicFile(file)

    @Synchronized
    override fun read(): String? {
        // An interrupted write can leave only the .bak copy, which AtomicFile reads in its place.
        if (!atomic.baseFile.exists() && !File(atomic.baseFile.path + ".bak").exists()) return null
        return atomic.readFully().toString(Charsets.UTF_8)
    }

    @Synchronized
    override fun write(value: String) {
        val output = atomic.startWrite()
        try {
            output.write(value.toByteArray(Charsets.UTF_8))
            atomic.finishWrite(output)
        } catch (failure: Throwable) {
            // failWrite keeps the previous snapshot.
            atomic.failWrite(output)
            throw failure
        }
    }
}
