/*
 * Manages downloads of offline map regions through the MapLibre OfflineManager and publishes their
 * progress as one OfflineMapUiState flow. Every public method runs its body on the main looper
 * through onMain. The entries map mirrors the regions found by the last listing. At most one
 * region downloads at a time, tracked by activeId, and operationBusy keeps listing, creation and
 * deletion from overlapping. Callbacks capture generation counters and exit when those counters
 * have changed. Network changes re-check the active download, and each region carries JSON
 * metadata that is validated again when regions are listed.
 */
package com.bravatro.delivery.offline

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import com.bravatro.delivery.core.RoutePoint
import com.bravatro.delivery.maps.PointMapResources
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineRegionError
import org.maplibre.android.offline.OfflineRegionStatus
import org.maplibre.android.offline.OfflineTilePyramidRegionDefinition

class OfflineMapManager(context: Context) {
    /**
     * Keeping the application context rather than the passed context avoids holding a
     * shorter-lived context such as an Activity.
     */
    private val application = context.applicationContext
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Can be null, so every use below goes through safe calls.
     */
    private val connectivity = application.getSystemService(ConnectivityManager::class.java)
    private val preferences = application.getSharedPreferences(SettingsFileName, Context.MODE_PRIVATE)
    private var manager: OfflineManager? = null
    /**
     * allowMetered is read from preferences once, at construction, and defaults to false, so
     * downloads over metered networks stay blocked until setAllowMetered(true) is saved.
     */
    private val mutableState = MutableStateFlow(
        OfflineMapUiState(allowMetered = preferences.getBoolean(MeteredKey, false)),
    )
    val state = mutableState.asStateFlow()
    /**
     * Keyed by region id; publish re-sorts the values by savedAt, so insertion order does not
     * reach the UI.
     */
    private val entries = linkedMapOf<Long, Entry>()
    /**
     * Id of the one region downloading now, or null; resume and create refuse to start while it is
     * set.
     */
    private var activeId: Long? = null
    // Generation counters let stale asynchronous callbacks detect that they no longer apply.
    private var downloadGeneration = 0L
    /**
     * True while a listing, creation or deletion is in flight; refresh, delete, resume and create
     * all check it first.
     */
    private var operationBusy = false
    /**
     * Raised by each refresh, so list and status callbacks from an older listing see a mismatch
     * and return.
     */
    private var refreshGeneration = 0L
    /**
     * Captured by create; if pauseAllForAccountChange raises it before onCreate arrives, the new
     * region is stored but not resumed.
     */
    private var accountGeneration = 0L
    /**
     * Latest user-facing message, copied into state by publish; resume, create and delete clear it
     * before they start.
     */
    private var lastError: String? = null
    private var networkRegistered = false

    /**
     * Connectivity callbacks can arrive off the main thread, so each one posts checkActiveNetwork
     * to the main handler, where the fields above are changed.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            handler.post { checkActiveNetwork() }
        }

        override fun onLost(network: Network) {
            handler.post { checkActiveNetwork() }
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities,
        ) {
            handler.post { checkActiveNetwork() }
        }
    }

    /**
     * Returns at once once manager is set. If a step fails before getInstance returns, manager
     * stays null and the next refresh calls initialize again.
     */
    fun initialize(): Unit = onMain {
        if (manager != null) return@onMain
        try {
            PointMapResources.initialize(application)
            manager = OfflineManager.getInstance(application)
            // The flag keeps a repeat run of initialize from registering the same callback twice.
            if (!networkRegistered) {
                connectivity?.registerDefaultNetworkCallback(networkCallback)
                networkRegistered = true
            }
            refresh()
        } catch (_: Exception) {
            fail("No se pudieron iniciar los mapas sin conexión. Vuelve a intentarlo.")
        } catch (_: LinkageError) {
            fail("Este teléfono no pudo iniciar los mapas sin conexión.")
        }
    }

    /**
     * With no manager it calls initialize, which calls refresh again once the manager exists. A
     * call made while operationBusy is set is dropped, not queued.
     */
    fun refresh() = onMain {
        val offline = manager
        if (offline == null) {
            initialize()
            return@onMain
        }
        if (operationBusy) return@onMain
        val generation = ++refreshGeneration
        operationBusy = true
        publish()
        offline.listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(offlineRegions: Array<out OfflineRegion>?) {
                // A result from an older listing is ignored, so it cannot overwrite a newer one.
                if (generation != refreshGeneration) return
                val regions = offlineRegions.orEmpty()
                val found = linkedMapOf<Long, Entry>()
                regions.forEach { region ->
                    val metadata = readMetadata(region.metadata) ?: return@forEach
                    // A known id keeps its existing Entry object, with its ui and its identity.
                    // The === checks in status callbacks and observers depend on this.
                    val current = entries[region.id]
                    // New entries start as PAUSED with a resume hint; the getStatus calls below
                    // fill in their real progress.
                    found[region.id] = current ?: Entry(
                        region = region,
                        metadata = metadata,
                        ui = OfflineMapRegionUi(
                            id = region.id,
                            name = metadata.name,
                            status = OfflineMapRegionStatus.PAUSED,
                            progress = null,
                            downloadedBytes = 0,
                            bounds = metadata.bounds,
                            savedAt = metadata.savedAt,
                            message = "Descarga guardada. Pulsa Reanudar para continuar.",
                        ),
                    )
                }
                // Ids that vanished from storage have their PointMapResources download session
                // ended before the map is replaced.
                val stale = entries.keys.filterNot(found::containsKey)
                stale.forEach(PointMapResources::endDownload)
                entries.clear()
                entries.putAll(found)
                // Clears activeId if the downloading region is no longer listed.
                activeId = activeId?.takeIf(entries::containsKey)
                operationBusy = false
                // initialized becomes true only after a successful listing, and create refuses to
                // run until it is set.
                mutableState.value = mutableState.value.copy(initialized = true)
                publish()
                // Each status callback also requires that the map still holds this exact Entry, so
                // reports for a region that was replaced or removed are dropped.
                found.values.forEach { entry ->
                    entry.region.getStatus(object : OfflineRegion.OfflineRegionStatusCallback {
                        override fun onStatus(status: OfflineRegionStatus?) {
                            if (generation == refreshGeneration && entries[entry.region.id] === entry) {
                                status?.let { updateStatus(entry, it) }
                            }
                        }

                        override fun onError(error: String?) {
                            if (generation == refreshGeneration && entries[entry.region.id] === entry) {
                                entry.ui = entry.ui.copy(
                                    message = "No se pudo comprobar el mapa guardado. Vuelve a actualizar.",
                                )
                                publish()
                            }
                        }
                    })
                }
            }

            override fun onError(error: String?) {
                if (generation != refreshGeneration) return
                // initialized keeps its previous value, so the first listing failure leaves create
                // blocked.
                operationBusy = false
                fail("No se pudieron consultar los mapas guardados. Vuelve a intentarlo.")
            }
        })
    }

    /**
     * Policy rejections arrive as IllegalArgumentException and their message is shown. A radiusKm
     * of 5 yields the name "Zona de reparto · 5 km", which passes the prefix check in
     * readMetadata.
     */
    fun downloadArea(latitude: Double, longitude: Double, radiusKm: Int) = onMain {
        val bounds = try {
            OfflineMapPolicy.area(latitude, longitude, radiusKm)
        } catch (error: IllegalArgumentException) {
            fail(error.message ?: "Elige una zona más pequeña.")
            return@onMain
        }
        create("Zona de reparto · $radiusKm km", bounds)
    }

    fun downloadRoute(points: List<RoutePoint>) = onMain {
        val bounds = try {
            OfflineMapPolicy.route(points)
        } catch (error: IllegalArgumentException) {
            fail(error.message ?: "La ruta no permite guardar esta zona.")
            return@onMain
        }
        // This fixed name is the other name that readMetadata accepts.
        create("Mapa del trayecto", bounds)
    }

    fun pause(id: Long) = onMain { pauseInternal(id, "Descarga en pausa. Puedes reanudarla.") }

    /**
     * The id must come from a listing or a create. A completed region is left as it is, and only
     * one download or busy operation may run at a time.
     */
    fun resume(id: Long) = onMain {
        val entry = entries[id] ?: run {
            fail("Actualiza la lista de mapas guardados.")
            return@onMain
        }
        if (entry.ui.status == OfflineMapRegionStatus.COMPLETE) return@onMain
        if (operationBusy || activeId != null) {
            fail("Espera o pausa la otra descarga antes de continuar.")
            return@onMain
        }
        val preflight = preflight()
        if (preflight != null) {
            fail(preflight)
            return@onMain
        }
        // Usage counted by PointMapResources for this region decides whether it may continue. For
        // example, 39,000,001 bytes marks it ERROR with canResume false, while exactly 39,000,000
        // bytes still passes. pauseInternal uses the same thresholds.
        val usage = PointMapResources.usage(id)
        if (usage.requests >= OfflineMapPolicy.MAX_REQUESTS ||
            usage.bytes > 39_000_000L
        ) {
            entry.ui = entry.ui.copy(
                status = OfflineMapRegionStatus.ERROR,
                message = "Este mapa alcanzó su límite. Elimínalo y elige una zona más pequeña.",
                canResume = false,
            )
            fail("Este mapa alcanzó su límite de descarga.")
            return@onMain
        }
        // Every callback of this run captures generation. pauseInternal raises downloadGeneration,
        // so any callback from this run that arrives after a pause does nothing.
        val generation = ++downloadGeneration
        activeId = id
        lastError = null
        entry.ui = entry.ui.copy(
            status = OfflineMapRegionStatus.DOWNLOADING,
            message = null,
        )
        // PointMapResources gets a predicate that reports whether the current network is
        // acceptable, plus a stop callback. The stop is posted to the main thread and ignored if
        // another run has started since.
        PointMapResources.beginDownload(
            id,
            { networkError() == null },
        ) { reason ->
            handler.post {
                if (activeId == id && generation == downloadGeneration) {
                    pauseInternal(id, reason, error = true)
                }
            }
        }
        // The observer is attached before the region is activated, so status reports from the
        // start of the download go through it.
        entry.region.setObserver(object : OfflineRegion.OfflineRegionObserver {
            override fun onStatusChanged(status: OfflineRegionStatus) {
                if (entries[id] === entry && activeId == id && generation == downloadGeneration) {
                    updateStatus(entry, status)
                }
            }

            override fun onError(error: OfflineRegionError) {
                if (entries[id] === entry && activeId == id && generation == downloadGeneration) {
                    pauseInternal(
                        id,
                        "La descarga no pudo continuar. Comprueba Internet y pulsa Reanudar.",
                        error = true,
                    )
                }
            }

            // A tile-count limit from MapLibre pauses the region in the ERROR state.
            override fun mapboxTileCountLimitExceeded(limit: Long) {
                if (activeId == id && generation == downloadGeneration) {
                    pauseInternal(
                        id,
                        "La descarga alcanzó su límite. Elige una zona más pequeña.",
                        error = true,
                    )
                }
            }
        })
        entry.region.setDownloadState(OfflineRegion.STATE_ACTIVE)
        publish()
    }

    /**
     * Ignored while busy or for an unknown id. An active download is paused first, which clears
     * activeId, the observer and the resource session. The entry is removed only in onDelete, so
     * after a delete error it stays in the list.
     */
    fun delete(id: Long) = onMain {
        if (operationBusy) return@onMain
        val entry = entries[id] ?: return@onMain
        if (activeId == id) pauseInternal(id, "Descarga en pausa.")
        entry.region.setObserver(null)
        operationBusy = true
        lastError = null
        publish()
        entry.region.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
            override fun onDelete() {
                entries.remove(id)
                PointMapResources.forgetDownload(id)
                operationBusy = false
                publish()
            }

            override fun onError(error: String?) {
                operationBusy = false
                fail("No se pudo eliminar el mapa. Vuelve a intentarlo.")
            }
        })
    }

    /**
     * commit writes synchronously and reports success, and state changes only if the write
     * succeeded. Turning the option off re-checks the network, which can pause a download running
     * on a metered network; turning it on resumes nothing.
     */
    fun setAllowMetered(allow: Boolean) = onMain {
        val saved = preferences.edit().putBoolean(MeteredKey, allow).commit()
        if (!saved) {
            fail("No se pudo guardar esta preferencia.")
            return@onMain
        }
        mutableState.value = mutableState.value.copy(allowMetered = allow)
        if (!allow) checkActiveNetwork()
        publish()
    }

    /**
     * Raising accountGeneration stops a creation already in flight from starting its download
     * automatically.
     */
    fun pauseAllForAccountChange() = onMain {
        accountGeneration++
        activeId?.let { pauseInternal(it, "Descarga en pausa. Reanúdala desde tu cuenta.") }
    }

    /**
     * The guards run in order: loaded list, no busy or active work, region count, network and
     * space preflight, then exact bounds equality with an existing region.
     */
    private fun create(name: String, bounds: OfflineMapBounds) {
        val offline = manager
        if (offline == null || !state.value.initialized) {
            refresh()
            fail("Espera a que se carguen los mapas y vuelve a intentarlo.")
            return
        }
        if (operationBusy || activeId != null) {
            fail("Espera o pausa la otra descarga antes de guardar otro mapa.")
            return
        }
        if (entries.size >= OfflineMapPolicy.MAX_REGIONS) {
            fail("Puedes guardar hasta 3 mapas. Elimina uno para continuar.")
            return
        }
        preflight()?.let { error ->
            fail(error)
            return
        }
        if (entries.values.any { it.metadata.bounds == bounds }) {
            fail("Esta zona ya está guardada. Reanuda o consulta su descarga.")
            return
        }
        val metadata = Metadata(name = name, bounds = bounds, savedAt = System.currentTimeMillis())
        val account = accountGeneration
        // LatLngBounds.from takes north, east, south, west, which is why the max values come
        // first. The last arguments are a pixel ratio of 1 and no ideograph glyphs.
        val definition = OfflineTilePyramidRegionDefinition(
            PointMapResources.STYLE_URI,
            LatLngBounds.from(bounds.maxLatitude, bounds.maxLongitude, bounds.minLatitude, bounds.minLongitude),
            OfflineMapPolicy.MIN_ZOOM.toDouble(),
            OfflineMapPolicy.MAX_ZOOM.toDouble(),
            1F,
            false,
        )
        operationBusy = true
        lastError = null
        publish()
        offline.createOfflineRegion(
            definition,
            metadata.writeMetadata(),
            object : OfflineManager.CreateOfflineRegionCallback {
                // The new region is stored as PAUSED and then handed to resume, which repeats the
                // busy, network, space and usage checks.
                override fun onCreate(offlineRegion: OfflineRegion) {
                    entries[offlineRegion.id] = Entry(
                        region = offlineRegion,
                        metadata = metadata,
                        ui = OfflineMapRegionUi(
                            id = offlineRegion.id,
                            name = name,
                            status = OfflineMapRegionStatus.PAUSED,
                            progress = null,
                            downloadedBytes = 0,
                            bounds = bounds,
                            savedAt = metadata.savedAt,
                        ),
                    )
                    operationBusy = false
                    publish()
                    if (account == accountGeneration) resume(offlineRegion.id)
                }

                override fun onError(error: String?) {
                    operationBusy = false
                    fail("No se pudo preparar la descarga. Vuelve a intentarlo.")
                }
            },
        )
    }

    /**
     * Status stays as it was unless both offlineMapProgress and MapLibre report completion. A
     * completed region loses canResume and gets the offline-ready message.
     */
    private fun updateStatus(entry: Entry, status: OfflineRegionStatus) {
        val progress = offlineMapProgress(
            status.completedResourceCount,
            status.requiredResourceCount,
            status.isRequiredResourceCountPrecise,
        )
        val complete = progress.complete && status.isComplete
        entry.ui = entry.ui.copy(
            status = if (complete) OfflineMapRegionStatus.COMPLETE else entry.ui.status,
            progress = progress.fraction,
            downloadedBytes = status.completedResourceSize.coerceAtLeast(0),
            message = if (complete) {
                "Mapa disponible sin conexión en esta zona. Calcular nuevas rutas requiere Internet."
            } else {
                entry.ui.message
            },
            canResume = !complete && entry.ui.canResume,
        )
        // Completion of the active region goes through pauseInternal with complete set, so the
        // download stops and the status becomes COMPLETE.
        if (complete && activeId == entry.region.id) {
            pauseInternal(entry.region.id, entry.ui.message ?: "Mapa guardado.", complete = true)
            publish()
            return
        }
        // Otherwise the active download stops with an error when its completed tile count passes
        // MAX_REQUESTS, when stored bytes across all entries reach MAX_OFFLINE_RESOURCE_BYTES, or
        // when free space falls short.
        if (activeId == entry.region.id &&
            (
                status.completedTileCount > OfflineMapPolicy.MAX_REQUESTS ||
                    entries.values.sumOf { it.ui.downloadedBytes } >= OfflineMapPolicy.MAX_OFFLINE_RESOURCE_BYTES ||
                    !hasSpace()
                )
        ) {
            pauseInternal(
                entry.region.id,
                "La descarga se ha pausado para proteger el espacio disponible. Elimina otro mapa o libera espacio.",
                error = true,
            )
        }
        publish()
    }

    /**
     * Usable for any listed region; the download teardown runs only when id is the active one.
     */
    private fun pauseInternal(
        id: Long,
        reason: String,
        error: Boolean = false,
        complete: Boolean = false,
    ) {
        val entry = entries[id] ?: return
        // A COMPLETE region that is not downloading keeps its status unless the call itself marks
        // completion.
        if (!complete && entry.ui.status == OfflineMapRegionStatus.COMPLETE && activeId != id) return
        if (activeId == id) {
            activeId = null
            // Raising the generation makes pending observer events and posted stop callbacks from
            // this run do nothing.
            downloadGeneration++
            entry.region.setDownloadState(OfflineRegion.STATE_INACTIVE)
            PointMapResources.endDownload(id)
            entry.region.setObserver(null)
        }
        // canResume uses the same request and 39,000,000-byte limits that resume checks, so the UI
        // offers resume only when resume would accept it.
        val usage = PointMapResources.usage(id)
        entry.ui = entry.ui.copy(
            status = when {
                complete -> OfflineMapRegionStatus.COMPLETE
                error -> OfflineMapRegionStatus.ERROR
                else -> OfflineMapRegionStatus.PAUSED
            },
            message = reason,
            canResume = !complete &&
                usage.requests < OfflineMapPolicy.MAX_REQUESTS &&
                usage.bytes <= 39_000_000L,
        )
        // Only error pauses record lastError; a plain pause leaves the previous message in place.
        if (error) lastError = reason
        publish()
    }

    /**
     * Returns the first problem found, checking network, then space, then total stored bytes; null
     * means the download may start.
     */
    private fun preflight(): String? {
        networkError()?.let { return it }
        if (!hasSpace()) {
            return "Se necesitan al menos 200 MB libres para descargar mapas. Libera espacio y vuelve a intentarlo."
        }
        // The total adds the downloadedBytes of all entries, taken from their last status reports.
        val total = entries.values.sumOf { it.ui.downloadedBytes }
        return if (total >= OfflineMapPolicy.MAX_OFFLINE_RESOURCE_BYTES) {
            "Elimina un mapa guardado antes de descargar más datos."
        } else {
            null
        }
    }

    /**
     * The active network counts only if it has both INTERNET and VALIDATED. Wi-Fi or Ethernet
     * transport counts as unlimited. A missing ConnectivityManager counts as metered, and
     * OfflineMapPolicy.networkAllowed makes the final decision. Any exception yields a message, so
     * an unreadable network state blocks the download.
     */
    private fun networkError(): String? {
        return try {
            val capabilities = connectivity?.getNetworkCapabilities(connectivity.activeNetwork)
            val usable = capabilities != null &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            val unlimited = capabilities != null && (
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                )
            val activeMetered = connectivity?.isActiveNetworkMetered ?: true
            when {
                !usable -> "Conecta el teléfono a Internet para descargar el mapa."
                !OfflineMapPolicy.networkAllowed(
                    usable,
                    unlimited,
                    activeMetered,
                    state.value.allowMetered,
                ) -> "Conecta una red Wi-Fi o Ethernet sin límite, o activa el permiso para descargar con datos móviles."
                else -> null
            }
        } catch (_: Exception) {
            "No se pudo comprobar Internet. La descarga está en pausa."
        }
    }

    /**
     * Does nothing when no download is active; an unacceptable network gives a plain pause, not an
     * error.
     */
    private fun checkActiveNetwork() {
        val id = activeId ?: return
        networkError()?.let { pauseInternal(id, it) }
    }

    /**
     * Measures free bytes on the filesystem that holds filesDir; if the query throws, that counts
     * as not enough space.
     */
    private fun hasSpace(): Boolean {
        return try {
            StatFs(application.filesDir.absolutePath).availableBytes >= OfflineMapPolicy.MIN_FREE_BYTES
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Does not reset operationBusy, so callbacks clear that flag before calling it.
     */
    private fun fail(message: String) {
        lastError = message
        publish()
    }

    /**
     * Rebuilds the region list with the newest savedAt first and keeps fields set elsewhere, such
     * as initialized and allowMetered.
     */
    private fun publish() {
        val old = mutableState.value
        mutableState.value = old.copy(
            regions = entries.values
                .map { it.ui }
                .sortedByDescending { it.savedAt },
            busy = operationBusy,
            error = lastError,
        )
    }

    /**
     * On the main thread the action runs inline, so nested calls such as initialize to refresh, or
     * onCreate to resume, take effect at once; from other threads the action is posted.
     */
    private fun onMain(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) action() else handler.post(action)
    }

    /**
     * South and west hold the minimum latitude and longitude and north and east the maximum;
     * readMetadata reads them back with the same mapping and requires the same format tag.
     */
    private fun Metadata.writeMetadata(): ByteArray {
        return JSONObject()
            .put("format", "bandi-public-map-v1")
            .put("name", name)
            .put("savedAt", savedAt)
            .put("south", bounds.minLatitude)
            .put("west", bounds.minLongitude)
            .put("north", bounds.maxLatitude)
            .put("east", bounds.maxLongitude)
            .toString()
            .toByteArray(Charsets.UTF_8)
    }

    /**
     * Returns null for more than 2,048 bytes, a different format tag, missing or mistyped fields,
     * or bounds that throw in OfflineMapPolicy.checked, because the catch turns every such
     * exception into null. The name must be one of the two forms that create produces, at most 50
     * characters, and savedAt must be positive.
     */
    private fun readMetadata(bytes: ByteArray): Metadata? {
        return try {
            if (bytes.size > 2_048) return null
            val json = JSONObject(String(bytes, Charsets.UTF_8))
            if (json.optString("format") != "bandi-public-map-v1") return null
            val name = json.getString("name")
            val savedAt = json.getLong("savedAt")
            val bounds = OfflineMapPolicy.checked(
                OfflineMapBounds(
                    minLatitude = json.getDouble("south"),
                    minLongitude = json.getDouble("west"),
                    maxLatitude = json.getDouble("north"),
                    maxLongitude = json.getDouble("east"),
                ),
            )
            val validName = name.startsWith("Zona de reparto · ") || name == "Mapa del trayecto"
            if (!validName || name.length > 50 || savedAt <= 0) {
                null
            } else {
                Metadata(name = name, bounds = bounds, savedAt = savedAt)
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * ui is replaced in place as status changes, and callbacks compare Entry objects by identity
     * to decide whether they still apply.
     */
    private data class Entry(
        val region: OfflineRegion,
        val metadata: Metadata,
        var ui: OfflineMapRegionUi,
    )

    private data class Metadata(
        val name: String,
        val bounds: OfflineMapBounds,
        val savedAt: Long,
    )

    /**
     * Preference file and key that store the metered-network option.
     */
    private companion object {
        const val MeteredKey = "allow-metered"
        const val SettingsFileName = "offline-map-settings-v1"
    }
}
