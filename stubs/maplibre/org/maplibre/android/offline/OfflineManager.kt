// Stand-in for MapLibre Android (stubs/maplibre): keeps offline regions (definition, metadata, progress) in the app's preferences.
package org.maplibre.android.offline

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import org.json.JSONObject
import org.maplibre.android.geometry.LatLngBounds

class OfflineManager private constructor(private val context: Context) {
    internal val handler = Handler(Looper.getMainLooper())
    /**
     * Regions are kept as JSON strings in shared preferences, while the real manager keeps them in
     * its SQLite offline database.
     */
    private val preferences = context.getSharedPreferences("maplibre-offline-regions", Context.MODE_PRIVATE)
    private val regions = linkedMapOf<Long, OfflineRegion>()
    var packDatabaseAutomatically = true
        private set
    var maximumAmbientCacheSize = 0L
        private set

    init {
        preferences.all.keys.filter { it.startsWith("region.") }
            .mapNotNull { read(JSONObject(preferences.getString(it, null) ?: return@mapNotNull null)) }
            .sortedBy { it.id }
            .forEach { regions[it.id] = it }
    }

    interface ListOfflineRegionsCallback {
        fun onList(offlineRegions: Array<out OfflineRegion>?)
        fun onError(error: String?)
    }

    interface CreateOfflineRegionCallback {
        fun onCreate(offlineRegion: OfflineRegion)
        fun onError(error: String?)
    }

    /**
     * The real FileSourceCallback also has onError, but here only success is ever reported.
     */
    interface FileSourceCallback {
        fun onSuccess()
    }

    fun listOfflineRegions(callback: ListOfflineRegionsCallback) {
        handler.post { callback.onList(regions.values.toTypedArray()) }
    }

    fun createOfflineRegion(
        definition: OfflineTilePyramidRegionDefinition,
        metadata: ByteArray,
        callback: CreateOfflineRegionCallback,
    ) {
        val id = preferences.getLong("next-id", 1L)
        val region = OfflineRegion(id, definition, metadata.copyOf(), 0L, this)
        preferences.edit().putLong("next-id", id + 1).apply()
        regions[id] = region
        save(region)
        handler.post { callback.onCreate(region) }
    }

    /**
     * Only records the flag, while the real manager uses it to decide whether its offline database
     * is packed automatically.
     */
    fun runPackDatabaseAutomatically(autopack: Boolean) {
        packDatabaseAutomatically = autopack
    }

    /**
     * Only records the size and reports success, while the real manager limits its ambient tile
     * cache to it.
     */
    fun setMaximumAmbientCacheSize(size: Long, callback: FileSourceCallback?) {
        maximumAmbientCacheSize = size
        callback?.let { handler.post(it::onSuccess) }
    }

    internal fun save(region: OfflineRegion) {
        val definition = region.definition
        val bounds = definition.bounds
        val json = JSONObject()
            .put("id", region.id)
            .put("style", definition.styleURL)
            .put("minZoom", definition.minZoom)
            .put("maxZoom", definition.maxZoom)
            .put("pixelRatio", definition.pixelRatio.toDouble())
            .put("ideographs", definition.includeIdeographs)
            .put("metadata", Base64.encodeToString(region.metadata, Base64.NO_WRAP))
            .put("completed", region.completedTiles)
        bounds?.let {
            json.put("north", it.latitudeNorth).put("east", it.longitudeEast)
                .put("south", it.latitudeSouth).put("west", it.longitudeWest)
        }
        preferences.edit().putString("region.${region.id}", json.toString()).apply()
    }

    internal fun remove(region: OfflineRegion) {
        regions.remove(region.id)
        preferences.edit().remove("region.${region.id}").apply()
    }

    private fun read(json: JSONObject) = OfflineRegion(
        id = json.getLong("id"),
        definition = OfflineTilePyramidRegionDefinition(
            json.optString("style").takeIf { json.has("style") },
            if (json.has("north")) {
                LatLngBounds.from(json.getDouble("north"), json.getDouble("east"), json.getDouble("south"), json.getDouble("west"))
            } else {
                null
            },
            json.getDouble("minZoom"),
            json.getDouble("maxZoom"),
            json.getDouble("pixelRatio").toFloat(),
            json.getBoolean("ideographs"),
        ),
        metadata = Base64.decode(json.getString("metadata"), Base64.NO_WRAP),
        completedTiles = json.getLong("completed"),
        owner = this,
    )

    companion object {
        @Volatile
        private var instance: OfflineManager? = null

        /** One manager per application; a new application (as under tests) gets its own. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): OfflineManager =
            instance?.takeIf { it.context === context.applicationContext }
                ?: OfflineManager(context.applicationContext).also { instance = it }
    }
}
