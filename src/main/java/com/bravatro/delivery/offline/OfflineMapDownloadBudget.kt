/*
 * Keeps an in-memory ledger per download, loaded lazily from the store and guarded by one lock.
 * Reserve charges a full request allowance and hands out a Ticket: record and nextReadLimit police
 * one response, and finish or fail reconciles the charge. Deleting a download drops its generation
 * token, so tickets issued earlier finish without touching a later ledger.
 */
package com.bravatro.delivery.offline

import java.io.IOException

/**
 * Enforces offline download limits against the usage kept in [store].
 *
 * Each request reserves the full per-request allowance up front; finishing its ticket
 * reconciles the reservation with the bytes actually read.
 */
internal class OfflineMapDownloadBudget(
    private val store: OfflineDownloadUsageStore
) {
    fun usage(downloadId: Long): OfflineDownloadUsage = synchronized(lock) {
        usageLocked(downloadId)
    }

    fun reserve(
        downloadId: Long,
        onBlocked: (String) -> Unit
    ): Ticket = synchronized(lock) {
        val usage = usageLocked(downloadId)
        val blockingMessage = when {
            usage.requests >= OfflineMapPolicy.MAX_REQUESTS ->
                "La descarga alcanzó su límite de solicitudes. Elige una zona más pequeña."
            // This blocks only once bytes are strictly above the threshold, so one reservation can
            // still push the total past it.
            usage.bytes > 39_000_000L ->
                "La descarga alcanzó su límite de datos. Elige una zona más pequeña."
            else -> null
        }
        // The caller's callback runs before the throw, while the lock is still held.
        if (blockingMessage != null) {
            onBlocked(blockingMessage)
            throw IOException(blockingMessage)
        }

        val reserved = usage.copy(
            requests = usage.requests + 1,
            bytes = usage.bytes + OfflineMapPolicy.MAX_RESPONSE_BYTES
        )
        // The store is written first, so a failed write leaves the cached ledger unchanged.
        if (!store.write(downloadId, reserved)) {
            val message =
                "No se pudo guardar el progreso de la descarga. Libera espacio y vuelve a intentarlo."
            onBlocked(message)
            throw IOException(message)
        }
        ledgers[downloadId] = reserved
        // Tickets share this token until delete removes it; later reservations then get a fresh
        // one.
        val generation = generations.getOrPut(downloadId) { Any() }
        Ticket(downloadId, generation, onBlocked)
    }

    fun delete(downloadId: Long) = synchronized(lock) {
        ledgers.remove(downloadId)
        generations.remove(downloadId)
        store.delete(downloadId)
    }

    private fun usageLocked(downloadId: Long): OfflineDownloadUsage {
        // Stored values are read once and validated; after that the cache is the source of truth.
        return ledgers.getOrPut(downloadId) {
            store.read(downloadId).also {
                require(it.requests >= 0 && it.bytes >= 0L) { "Invalid offline download budget" }
            }
        }
    }

    internal inner class Ticket(
        private val downloadId: Long,
        private val generation: Any,
        private val onBlocked: (String) -> Unit
    ) {
        private var readBytes = 0L
        private var completed = false

        @Synchronized
        @Throws(IOException::class)
        fun record(bytes: Long) {
            // Bytes recorded after completion no longer count.
            if (bytes <= 0L || completed) return
            readBytes += bytes
            if (readBytes > OfflineMapPolicy.MAX_RESPONSE_BYTES) {
                val message =
                    "Un recurso del mapa supera el tamaño permitido. La descarga se ha pausado."
                onBlocked(message)
                throw IOException(message)
            }
        }

        /**
         * This allows one byte past what remains, so an oversized response reaches record and
         * fails there. With an allowance of 100 and 90 bytes read, a request for 50 gets 11.
         */
        @Synchronized
        fun nextReadLimit(requested: Long): Long = minOf(
            requested,
            (OfflineMapPolicy.MAX_RESPONSE_BYTES - readBytes).coerceAtLeast(0L) + 1L
        )

        @Synchronized
        fun fail() {
            if (completed) return
            // A failed request is charged the whole per-request allowance.
            readBytes = OfflineMapPolicy.MAX_RESPONSE_BYTES
            finish()
        }

        /**
         * Subtracts the reserved allowance from the current ledger and adds the clamped bytes
         * read. With 300 reserved and an allowance of 100, reading 40 leaves 240. A failed save
         * keeps the full charge and only reports it.
         */
        @Synchronized
        fun finish() {
            if (completed) return
            completed = true
            synchronized(this@OfflineMapDownloadBudget.lock) {
                if (generations[downloadId] !== generation) return
                val reserved = ledgers[downloadId] ?: return
                val actual = readBytes.coerceIn(
                    0L,
                    OfflineMapPolicy.MAX_RESPONSE_BYTES
                )
                val reconciled = reserved.copy(
                    bytes = (
                        reserved.bytes -
                            OfflineMapPolicy.MAX_RESPONSE_BYTES +
                            actual
                        ).coerceAtLeast(0L)
                )
                if (store.write(downloadId, reconciled)) {
                    ledgers[downloadId] = reconciled
                } else {
                    onBlocked(
                        "No se pudo guardar el progreso de la descarga. La descarga se ha pausado."
                    )
                }
            }
        }
    }

    private val lock = Any()
    private val ledgers = mutableMapOf<Long, OfflineDownloadUsage>()
    private val generations = mutableMapOf<Long, Any>()
}
