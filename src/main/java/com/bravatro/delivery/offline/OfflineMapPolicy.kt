/*
 * Turns a user's position or a calculated route into a latitude/longitude box for offline map
 * download, and decides when downloading may run. Both area and route build their box and then
 * pass it through checked. checked rejects invalid or inverted boxes, boxes larger than 20 × 20
 * km, and boxes whose estimated tile count exceeds MAX_REQUESTS. Every rejection throws
 * IllegalArgumentException with a Spanish message meant for the user. offlineMapProgress turns
 * completed and required counts into a completion flag and an optional fraction.
 */
package com.bravatro.delivery.offline

import com.bravatro.delivery.core.RoutePoint
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.sin

object OfflineMapPolicy {
    const val MIN_ZOOM = 10
    const val MAX_ZOOM = 14
    const val MAX_TOTAL_BYTES = 150L * 1024L * 1024L
    const val MAX_PACK_BYTES = 40_000_000L
    const val MAX_REGIONS = 3
    const val MAX_RESPONSE_BYTES = 1_000_000L
    const val MAX_OFFLINE_RESOURCE_BYTES = 100L * 1024L * 1024L
    const val MIN_FREE_BYTES = 200L * 1024L * 1024L
    const val MAX_REQUESTS = 2_500
    private const val EARTH_KM = 6371.0088
    private const val MERCATOR_LATITUDE = 85.05112878

    /**
     * Validated internet is always required. Mobile data, or any metered link, passes only when
     * allowMetered is true.
     */
    fun networkAllowed(validatedInternet: Boolean, wifiOrEthernet: Boolean, metered: Boolean, allowMetered: Boolean): Boolean =
        validatedInternet && (allowMetered || (wifiOrEthernet && !metered))

    fun area(latitude: Double, longitude: Double, radiusKm: Int): OfflineMapBounds {
        require(radiusKm in setOf(2, 5, 10)) { "Elige una zona de 2, 5 o 10 km." }
        require(validPoint(latitude, longitude)) { "Se necesita una ubicación válida para guardar el mapa." }
        // The radius divided by Earth's radius gives an angle in radians. For example, 5 km gives
        // 5 / 6371.0088 ≈ 0.000785 rad ≈ 0.045°.
        val dLat = Math.toDegrees(radiusKm / EARTH_KM)
        // Degrees of longitude shrink with cos(latitude), so dLon is widened. At 60°, cos is 0.5,
        // which doubles dLon to about 0.09° for 5 km.
        val dLon = Math.toDegrees(radiusKm / (EARTH_KM * cos(Math.toRadians(latitude))))
        return checked(OfflineMapBounds(latitude - dLat, longitude - dLon, latitude + dLat, longitude + dLon))
    }

    fun route(points: List<RoutePoint>): OfflineMapBounds {
        require(
            points.size in 2..50_000 &&
                points.all { validPoint(it.latitude, it.longitude) },
        ) { "Calcula primero una ruta válida para guardar su mapa." }
        // Adds a 1 km margin around the route's extreme points.
        val paddingKm = 1.0
        // The longitude padding uses the cosine at the box's middle latitude rather than at each
        // point's latitude.
        val middleLatitude = (points.minOf { it.latitude } + points.maxOf { it.latitude }) / 2
        return checked(
            OfflineMapBounds(
                minLatitude = points.minOf { it.latitude } - Math.toDegrees(paddingKm / EARTH_KM),
                minLongitude = points.minOf { it.longitude } - Math.toDegrees(paddingKm / (EARTH_KM * cos(Math.toRadians(middleLatitude)))),
                maxLatitude = points.maxOf { it.latitude } + Math.toDegrees(paddingKm / EARTH_KM),
                maxLongitude = points.maxOf { it.longitude } + Math.toDegrees(paddingKm / (EARTH_KM * cos(Math.toRadians(middleLatitude)))),
            ),
        )
    }

    fun checked(bounds: OfflineMapBounds): OfflineMapBounds {
        require(
            validPoint(bounds.minLatitude, bounds.minLongitude) &&
                validPoint(bounds.maxLatitude, bounds.maxLongitude) &&
                bounds.minLatitude < bounds.maxLatitude &&
                bounds.minLongitude < bounds.maxLongitude,
        ) { "Esta zona no se puede descargar. Elige un área más pequeña." }
        // The width is measured at the centre latitude, matching how area sized dLon.
        val width = EARTH_KM * Math.toRadians(bounds.maxLongitude - bounds.minLongitude) * cos(Math.toRadians(bounds.centerLatitude))
        val height = EARTH_KM * Math.toRadians(bounds.maxLatitude - bounds.minLatitude)
        // The tiny tolerance lets the exactly 20 km box that area builds for a 10 km radius
        // survive floating-point rounding.
        require(width <= 20.00001 && height <= 20.00001) {
            "La zona supera 20 × 20 km. Guarda un área más pequeña."
        }
        val tiles = conservativeTileCount(bounds)
        require(tiles <= MAX_REQUESTS) { "La zona necesita demasiados datos. Guarda un área más pequeña." }
        return bounds
    }

    // Counts the covering tiles at every zoom level up to MAX_ZOOM, doubled.
    fun conservativeTileCount(bounds: OfflineMapBounds): Long {
        var total = 0L
        for (zoom in 0..MAX_ZOOM) {
            val n = 1L shl zoom
            val minX = tileX(n, bounds.minLongitude)
            val maxX = tileX(n, bounds.maxLongitude)
            val minY = tileY(n, bounds.maxLatitude)
            val maxY = tileY(n, bounds.minLatitude)
            // The row range is taken with abs because tile rows grow southward, so the northern
            // edge gives the smaller row. At zoom 0 every index clamps to 0, which adds 1 × 1 × 2
            // = 2.
            total += (abs(maxX - minX) + 1L) * (abs(maxY - minY) + 1L) * 2L
        }
        return total
    }

    private fun tileX(n: Long, longitude: Double): Long =
        floor(((longitude + 180.0) / 360.0) * n).toLong().coerceIn(0L, n - 1L)

    // Web Mercator tile row for the given latitude.
    private fun tileY(n: Long, latitude: Double): Long {
        // Latitudes beyond ±85.05112878° fall off the square Web Mercator map, so they are clamped
        // first.
        val clamped = latitude.coerceIn(-MERCATOR_LATITUDE, MERCATOR_LATITUDE)
        val sine = sin(Math.toRadians(clamped))
        // At the equator sine is 0, so the log term vanishes and value is 0.5n, the middle row.
        val value = (0.5 - ln((1.0 + sine) / (1.0 - sine)) / (4.0 * Math.PI)) * n
        return floor(value).toLong().coerceIn(0L, n - 1L)
    }

    private fun validPoint(latitude: Double, longitude: Double): Boolean =
        latitude.isFinite() && longitude.isFinite() &&
            latitude in -MERCATOR_LATITUDE..MERCATOR_LATITUDE &&
            longitude in -180.0..180.0
}

/**
 * The result is complete only when precise is true and completed ≥ required > 0.
 */
fun offlineMapProgress(
    completed: Long,
    required: Long,
    precise: Boolean,
): OfflineMapProgress {
    val exactComplete = precise &&
        required > 0L &&
        completed >= required
    val measured = completed >= 0L && required > 0L
    // The fraction is null when the counts are not precise, required ≤ 0, or completed is
    // negative. Until completion it is capped at 0.99. For example, 995 of 1000 gives 0.99, not
    // 0.995.
    val fraction = precise
        .takeIf { it && measured }
        ?.let {
        (completed.toDouble() / required.toDouble())
            .coerceIn(0.0, if (exactComplete) 1.0 else 0.99)
            .toFloat()
    }
    return OfflineMapProgress(exactComplete, fraction)
}
