/*
 * Converts a center-and-radius selection into validated bounds and map outlines, and validates
 * zoom steps. Each helper turns an IllegalArgumentException from OfflineMapPolicy into null or an
 * empty list, so callers only receive usable values.
 */
package com.bravatro.delivery.ui

import com.bravatro.delivery.offline.OfflineMapBounds
import com.bravatro.delivery.offline.OfflineMapPolicy
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

data class OfflineMapSelection(
    val center: MapPoint,
    val radiusKm: Int,
)

internal fun offlineSelectionBounds(
    selection: OfflineMapSelection,
): OfflineMapBounds? = try {
    OfflineMapPolicy.area(
        latitude = selection.center.latitude,
        longitude = selection.center.longitude,
        radiusKm = selection.radiusKm,
    )
} catch (e: IllegalArgumentException) {
    null
}

internal fun offlineCheckedBounds(bounds: OfflineMapBounds?): OfflineMapBounds? = try {
    bounds?.let(OfflineMapPolicy::checked)
} catch (e: IllegalArgumentException) {
    null
}

// Closed ring of 64 great-circle points at the selection radius around its center.
internal fun offlineSelectionRing(selection: OfflineMapSelection): List<MapPoint> {
    // The policy check only gates the ring; its bounds are not used for the points.
    offlineSelectionBounds(selection) ?: return emptyList()
    val centerLatitude = Math.toRadians(selection.center.latitude)
    val centerLongitude = Math.toRadians(selection.center.longitude)
    // Radius in metres divided by the mean Earth radius in metres gives the angle in radians; 10
    // km yields about 0.00157.
    val angularDistance = selection.radiusKm * 1_000.0 / 6_371_008.8
    return buildList(capacity = 65) {
        repeat(64) { step ->
            val angle = 2.0 * Math.PI * step / 64
            val latitude = asin(
                sin(centerLatitude) * cos(angularDistance) +
                    cos(centerLatitude) * sin(angularDistance) * cos(angle),
            )
            val longitude = centerLongitude + atan2(
                sin(angle) * sin(angularDistance) * cos(centerLatitude),
                cos(angularDistance) - sin(centerLatitude) * sin(latitude),
            )
            add(MapPoint(Math.toDegrees(latitude), Math.toDegrees(longitude)))
        }
        // Repeating the first point closes the ring, giving 65 points to match the capacity.
        add(first())
    }
}

internal fun offlineBoundsRing(bounds: OfflineMapBounds?): List<MapPoint> {
    val checked = offlineCheckedBounds(bounds) ?: return emptyList()
    // Corners run southwest, southeast, northeast, northwest, then back to southwest to close the
    // outline.
    val southwest = MapPoint(checked.minLatitude, checked.minLongitude)
    return listOf(
        southwest,
        MapPoint(checked.minLatitude, checked.maxLongitude),
        MapPoint(checked.maxLatitude, checked.maxLongitude),
        MapPoint(checked.maxLatitude, checked.minLongitude),
        southwest,
    )
}

internal fun offlineMapZoom(current: Double, delta: Double): Double? {
    if (!current.isFinite() || !delta.isFinite() || delta == 0.0 || !(-2.0..2.0).contains(delta)) return null
    // The sum is clamped to 2..19, so 18.5 plus 1.0 gives 19.0.
    return (current + delta).coerceIn(2.0, 19.0)
}
