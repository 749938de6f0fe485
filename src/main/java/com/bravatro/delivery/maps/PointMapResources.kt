/*
 * Sets up the map stack once: MapLibre, one OkHttp client that MapLibre uses for all its HTTP
 * traffic, and the offline manager's ambient cache. At most one offline download session exists at
 * a time; beginDownload installs it, and endDownload clears it and cancels its calls. Each request
 * carries its session as an OkHttp tag. The application interceptor checks the session's gate and
 * caps decoded body size, while the network interceptor admits only https to the provider host,
 * reserves a budget ticket and charges the bytes read against it. Usage per download id persists
 * in SharedPreferences.
 */
package com.bravatro.delivery.maps

import android.content.Context
import android.content.SharedPreferences
import com.bravatro.delivery.offline.OfflineDownloadUsage
import com.bravatro.delivery.offline.OfflineDownloadUsageStore
import com.bravatro.delivery.offline.OfflineMapDownloadBudget
import com.bravatro.delivery.offline.OfflineMapPolicy
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Cache
import okhttp3.Call
import okhttp3.Dispatcher
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.buffer
import org.maplibre.android.MapLibre
import org.maplibre.android.RenderingEngine
import org.maplibre.android.WellKnownTileServer
import org.maplibre.android.module.http.HttpRequestUtil
import org.maplibre.android.offline.OfflineManager

internal object PointMapResources {
    const val STYLE_URI = "https://tiles.openfreemap.org/styles/liberty"
    private const val PROVIDER_HOST = "tiles.openfreemap.org"
    /**
     * 20 × 1024 × 1024 = 20,971,520 bytes, used for both the OkHttp disk cache and the MapLibre
     * ambient cache.
     */
    private const val CACHE_BYTES = 20L * 1024L * 1024L

    /**
     * Guards the check-then-set of activeSession in beginDownload and endDownload, which do not
     * hold the object monitor that initialize uses.
     */
    private val sessionLock = Any()

    /**
     * beginDownload reads this under sessionLock rather than the monitor of initialize, so
     * volatile is what makes the completed setup visible there.
     */
    @Volatile
    private var configured = false

    /**
     * Assigned only in initialize, so usage and forgetDownload throw
     * UninitializedPropertyAccessException if called first.
     */
    internal lateinit var budget: OfflineMapDownloadBudget
        private set

    private lateinit var client: OkHttpClient

    /**
     * Read without a lock by both interceptors and the call factory on network threads; volatile
     * lets them see a new or cleared session.
     */
    @Volatile
    private var activeSession: DownloadSession? = null

    @Synchronized
    fun initialize(context: Context) {
        // Later calls are no-ops. If an earlier call threw partway, configured is still false and
        // the whole setup runs again.
        if (configured) return
        val appContext = context.applicationContext
        MapLibre.getInstance(appContext, null, WellKnownTileServer.MapLibre, RenderingEngine.Type.OPENGL)
        val preferences = appContext.getSharedPreferences("offline-map-budgets-v1", Context.MODE_PRIVATE)
        budget = OfflineMapDownloadBudget(PreferencesUsageStore(preferences))

        val dispatcher = Dispatcher().apply {
            // Caps concurrency at four calls. Since the network interceptor admits a single host,
            // the total and per-host limits coincide.
            maxRequests = 4
            maxRequestsPerHost = 4
        }
        client = OkHttpClient.Builder()
            .dispatcher(dispatcher)
            .cache(Cache(File(appContext.cacheDir, "point-map-http"), CACHE_BYTES))
            .followRedirects(false)
            .followSslRedirects(false)
            .addInterceptor(Interceptor { chain ->
                val tagged = chain.request().tag(DownloadSession::class.java)
                // This application interceptor runs once per call, outside the cache. The tag from
                // the call factory wins; untagged calls fall back to the current session.
                val session = tagged ?: activeSession
                // Fails the call when the session has ended or its gate refuses. blocked is
                // reported only while the session is still active, so calls cancelled by
                // endDownload raise no pause message.
                if (session != null && !(session.active.get() && session.canDownload())) {
                    if (session.active.get()) {
                        session.blocked("La descarga está en pausa. Comprueba Internet y el permiso para usar datos móviles.")
                    }
                    throw IOException("Descarga de mapa en pausa")
                }
                var request = chain.request()
                // Tagging lets the network interceptor and the cancel filter in endDownload find
                // the call's owner.
                if (session != null) {
                    request = request.newBuilder()
                        .tag(DownloadSession::class.java, session)
                        .build()
                }
                val response = chain.proceed(request)
                // If no session was present here, the network interceptor may still have tagged
                // the request with a session begun while the call was in flight.
                val responseSession = session ?: response.request.tag(DownloadSession::class.java)
                val body = response.body
                if (responseSession == null || body == null) return@Interceptor response
                // Bytes are counted as the caller reads them, after OkHttp's transparent gzip
                // decoding, so a small compressed response that expands past MAX_RESPONSE_BYTES is
                // still stopped.
                response.newBuilder()
                    .body(DecodedMapBody(body) {
                        chain.call().cancel()
                        responseSession.blocked("Un recurso del mapa supera el tamaño permitido. La descarga se ha pausado.")
                    })
                    .build()
            })
            .addNetworkInterceptor(Interceptor { chain ->
                val request = chain.request()
                // Runs only for requests that reach the network, including cache revalidations;
                // cache hits never get here and consume no budget.
                if (request.url.scheme != "https" || request.url.host != PROVIDER_HOST) {
                    throw IOException("El recurso del mapa usa una fuente no autorizada.")
                }
                val tagged = request.tag(DownloadSession::class.java)
                val session = tagged ?: activeSession
                // The gate is checked again because the session may have ended between the two
                // interceptors.
                if (session != null && !(session.active.get() && session.canDownload())) {
                    if (session.active.get()) {
                        session.blocked("La descarga está en pausa. Comprueba Internet y el permiso para usar datos móviles.")
                    }
                    throw IOException("Descarga de mapa en pausa")
                }
                // Only session traffic takes a ticket; reserve runs before the try, so if it
                // throws there is no ticket to fail.
                val ticket = session?.let { budget.reserve(it.id, it.blocked) }
                try {
                    val response = chain.proceed(
                        request.newBuilder()
                            .tag(DownloadSession::class.java, session)
                            .header("User-Agent", "ExampleDeliveryAndroid (+https://shop.example)")
                            .build()
                    )
                    val body = response.body
                    // A response with no ticket passes through untouched. A ticket on a response
                    // with no body is finished at once.
                    if (ticket == null || body == null) {
                        ticket?.finish()
                        return@Interceptor response
                    }
                    // Rejects early when the declared length is too large. An unknown length (-1)
                    // is left to the bounded reads below.
                    if (body.contentLength() > OfflineMapPolicy.MAX_RESPONSE_BYTES) {
                        chain.call().cancel()
                        response.close()
                        session?.blocked("Un recurso del mapa supera el tamaño permitido. La descarga se ha pausado.")
                        throw IOException("Recurso de mapa demasiado grande")
                    }
                    response.newBuilder()
                        .body(BoundedMapBody(body, ticket) { chain.call().cancel() })
                        .build()
                } catch (error: Exception) {
                    // Any failure after reserving, including the oversize case and errors from
                    // proceed, marks the ticket failed before rethrowing.
                    ticket?.fail()
                    throw error
                }
            })
            .build()

        // MapLibre creates its calls here. Tagging at creation pins each call to the session
        // current at that moment, which endDownload later matches by identity.
        HttpRequestUtil.setOkHttpClient { request ->
            val session = activeSession
            client.newCall(if (session == null) request else request.newBuilder()
                .tag(DownloadSession::class.java, session)
                .build())
        }
        OfflineManager.getInstance(appContext).apply {
            runPackDatabaseAutomatically(true)
            setMaximumAmbientCacheSize(CACHE_BYTES, null)
        }
        // Set last, so configured is true only once budget and client are assigned.
        configured = true
    }

    internal fun beginDownload(id: Long, canDownload: () -> Boolean, onBlocked: (String) -> Unit) {
        synchronized(sessionLock) {
            check(configured)
            // A second beginDownload without a matching endDownload throws IllegalStateException.
            check(activeSession == null) { "An offline map download is already active" }
            activeSession = DownloadSession(id, canDownload, onBlocked)
        }
    }

    internal fun endDownload(id: Long) {
        val finished = synchronized(sessionLock) {
            val current = activeSession
            // A stale or repeated end for another id does nothing and returns early.
            if (current?.id == id) {
                // Clearing active first makes both interceptors reject the session's remaining
                // calls without calling blocked.
                current.active.set(false)
                activeSession = null
                current
            } else {
                null
            }
        } ?: return
        // Cancel calls owned by the finished session and untagged calls to the tile host.
        val dispatcher = client.dispatcher
        (dispatcher.queuedCalls() + dispatcher.runningCalls())
            .filter { call ->
                val request = call.request()
                val owner = request.tag(DownloadSession::class.java)
                owner === finished || (owner == null && request.url.host == PROVIDER_HOST)
            }
            .forEach(Call::cancel)
    }

    /**
     * Returns the counters persisted for this id, or the saturated values when the stored record
     * is unreadable.
     */
    internal fun usage(id: Long): OfflineDownloadUsage = budget.usage(id)

    internal fun forgetDownload(id: Long) {
        budget.delete(id)
    }

    private class DownloadSession(
        val id: Long,
        val canDownload: () -> Boolean,
        val blocked: (String) -> Unit
    ) {
        /**
         * Starts true and is set false only by endDownload. Once it is false, the gate is no
         * longer consulted.
         */
        val active = AtomicBoolean(true)
    }

    /** Enforces the download's byte budget through its ticket while the body is read. */
    internal class BoundedMapBody(
        private val delegate: ResponseBody,
        ticket: OfflineMapDownloadBudget.Ticket,
        cancel: () -> Unit
    ) : ResponseBody() {
        private val guarded: BufferedSource = object : ForwardingSource(delegate.source()) {
            private var reachedEnd = false

            override fun read(sink: Buffer, byteCount: Long): Long {
                return try {
                    // Each read is sized by what the ticket's nextReadLimit returns for the
                    // requested count. Bytes read are recorded, and end of stream finishes the
                    // ticket.
                    val read = super.read(sink, ticket.nextReadLimit(byteCount))
                    if (read < 0L) {
                        reachedEnd = true
                        ticket.finish()
                    } else {
                        ticket.record(read)
                    }
                    read
                } catch (error: Exception) {
                    // Any error, including one thrown by the ticket itself, cancels the call and
                    // fails the ticket before rethrowing.
                    cancel()
                    ticket.fail()
                    throw error
                }
            }

            override fun close() {
                // Closing before end of stream counts as abandoning the body: the call is
                // cancelled and the ticket fails.
                if (!reachedEnd) cancel()
                try {
                    super.close()
                } finally {
                    if (reachedEnd) ticket.finish() else ticket.fail()
                }
            }
        }.buffer()

        override fun contentType(): MediaType? = delegate.contentType()
        override fun contentLength(): Long = delegate.contentLength()
        override fun source(): BufferedSource = guarded
    }

    internal class DecodedMapBody(
        private val delegate: ResponseBody,
        onLimit: () -> Unit
    ) : ResponseBody() {
        private val guarded = object : ForwardingSource(delegate.source()) {
            private var count = 0L

            override fun read(sink: Buffer, byteCount: Long): Long {
                // The allowance is the remaining room plus one, so a read can cross the limit by
                // exactly one byte and be detected. With a limit of 100 and count 100, allowance
                // is 1; reading that byte makes count 101, which triggers onLimit.
                val allowance = (OfflineMapPolicy.MAX_RESPONSE_BYTES - count).coerceAtLeast(0L) + 1L
                val read = super.read(sink, minOf(byteCount, allowance))
                if (read > 0L) count += read
                if (count > OfflineMapPolicy.MAX_RESPONSE_BYTES) {
                    onLimit()
                    // Closes the delegate before throwing, so the connection is released even if
                    // the caller never closes the body.
                    super.close()
                    throw IOException("Recurso de mapa demasiado grande")
                }
                return read
            }
        }.buffer()

        override fun contentType(): MediaType? = delegate.contentType()
        override fun contentLength(): Long = delegate.contentLength()
        override fun source(): BufferedSource = guarded
    }

    private class PreferencesUsageStore(
        private val preferences: SharedPreferences
    ) : OfflineDownloadUsageStore {

        override fun read(downloadId: Long): OfflineDownloadUsage {
            return try {
                val usage = OfflineDownloadUsage(
                    requests = preferences.getInt("$downloadId.requests", 0),
                    bytes = preferences.getLong("$downloadId.bytes", 0L)
                )
                // Negative or wrongly typed values read as a fully spent budget, so a damaged
                // record blocks further downloads rather than allowing more.
                if (usage.requests < 0 || usage.bytes < 0L) {
                    OfflineDownloadUsage(OfflineMapPolicy.MAX_REQUESTS, OfflineMapPolicy.MAX_PACK_BYTES)
                } else {
                    usage
                }
            } catch (error: ClassCastException) {
                OfflineDownloadUsage(OfflineMapPolicy.MAX_REQUESTS, OfflineMapPolicy.MAX_PACK_BYTES)
            }
        }

        /**
         * Returns the commit result, so the caller can tell whether the usage was persisted.
         */
        override fun write(downloadId: Long, usage: OfflineDownloadUsage): Boolean {
            // commit() writes synchronously before returning.
            return preferences.edit()
                .putInt("$downloadId.requests", usage.requests)
                .putLong("$downloadId.bytes", usage.bytes)
                .commit()
        }

        override fun delete(downloadId: Long) {
            // The commit result is ignored here.
            preferences.edit().remove("$downloadId.requests").remove("$downloadId.bytes").commit()
        }
    }
}
