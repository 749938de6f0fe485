/*
 * Pure geometry helpers for a navigation map. They turn screen sizes into camera padding, reduce a
 * route to its bounding corners, and merge those corners with the driver and destination for an
 * overview. They also test whether a projected point lies inside the padded area and choose the
 * camera target.
 */
package com.bravatro.delivery.ui

import com.bravatro.delivery.core.RoutePoint

private const val MAX_EDGE_MAP_INSET_FRACTION = 6

private const val MAX_BOTTOM_MAP_INSET_FRACTION = 8

private const val MIN_CENTRE_HEIGHT_FRACTION = 6

internal fun navigationMapInsets(
    mapWidth: Int,
    mapHeight: Int,
    topTextHeight: Int,
    bottomPanelHeight: Int,
    edgeInset: Int,
): NavigationMapInsets {
    // Sizes are forced to at least 1, so the divisions and the centre-band clamp below never work
    // on zero or negative sizes.
    val width = mapWidth.coerceAtLeast(1)
    val height = mapHeight.coerceAtLeast(1)

    // The edge inset is capped at a sixth of the width horizontally and an eighth of the height
    // vertically; for example, 1080x1920 with edgeInset 48 keeps 48 on both axes.
    val horizontalInset = edgeInset.coerceIn(0, width / MAX_EDGE_MAP_INSET_FRACTION)
    val verticalHardLimit = height / MAX_BOTTOM_MAP_INSET_FRACTION
    val verticalInset = edgeInset.coerceIn(0, verticalHardLimit)

    // Scales both insets down proportionally so a minimum centre band of the map stays visible.
    fun clampBoth(top: Long, bottom: Long): Pair<Long, Long> {
        // The centre band is the larger of a sixth of the height and twice the vertical inset, at
        // least 1 and at most the full height, so maximum is never negative.
        val requiredCentre = maxOf(
            1,
            maxOf(height / MIN_CENTRE_HEIGHT_FRACTION, verticalInset * 2),
        ).coerceAtMost(height).toLong()
        val maximum = height.toLong() - requiredCentre
        val sum = top + bottom
        // The sum <= 0 check keeps the scaling branch from dividing by zero.
        return if (sum <= maximum || sum <= 0L) {
            top to bottom
        } else {
            // Long arithmetic keeps the products from overflowing; height 1920 gives maximum 1600,
            // so desired 248 and 1548 (sum 1796) become 220 and 1379, and truncation leaves the
            // total just under the limit.
            top * maximum / sum to bottom * maximum / sum
        }
    }

    // Negative overlay heights count as 0, and the vertical inset is added on top of each overlay
    // before clamping.
    val desiredTop = topTextHeight.coerceAtLeast(0).toLong() + verticalInset
    val desiredBottom = bottomPanelHeight.coerceAtLeast(0).toLong() + verticalInset
    val (top, bottom) = clampBoth(desiredTop, desiredBottom)

    return NavigationMapInsets(
        left = horizontalInset,
        top = top.toInt(),
        right = horizontalInset,
        bottom = bottom.toInt(),
    )
}

/**
 * Returns the minimum-latitude/minimum-longitude corner and the maximum corner of the drawable
 * route points, one point if they coincide, or an empty list when none qualify.
 */
internal fun navigationRouteExtent(route: List<RoutePoint>): List<MapPoint> {
    if (route.isEmpty()) return emptyList()

    var minimumLatitude = Double.POSITIVE_INFINITY
    var maximumLatitude = Double.NEGATIVE_INFINITY
    var minimumLongitude = Double.POSITIVE_INFINITY
    var maximumLongitude = Double.NEGATIVE_INFINITY

    route.forEach { point ->
        val candidate = MapPoint(point.latitude, point.longitude)
        if (!candidate.drawable) return@forEach
        minimumLatitude = minOf(minimumLatitude, point.latitude)
        maximumLatitude = maxOf(maximumLatitude, point.latitude)
        minimumLongitude = minOf(minimumLongitude, point.longitude)
        maximumLongitude = maxOf(maximumLongitude, point.longitude)
    }

    // Still infinite means every point was skipped as not drawable.
    if (!minimumLatitude.isFinite()) return emptyList()
    return listOf(
        MapPoint(minimumLatitude, minimumLongitude),
        MapPoint(maximumLatitude, maximumLongitude),
    ).distinct()
}

/**
 * Null own or destination points are dropped, non-drawable points are filtered, and duplicates are
 * removed.
 */
internal fun navigationOverviewPoints(
    extent: List<MapPoint>,
    own: MapPoint?,
    destination: MapPoint?,
): List<MapPoint> = (extent + listOfNotNull(own, destination))
    .filter { it.drawable }
    .distinct()

/**
 * Bounds are inclusive and non-finite coordinates always fail, so a NaN projection counts as
 * outside.
 */
internal fun navigationPointInsideViewport(
    x: Double,
    y: Double,
    width: Int,
    height: Int,
    insets: NavigationMapInsets,
): Boolean =
    x.isFinite()
        && y.isFinite()
        && x >= insets.left
        && x <= width - insets.right
        && y >= insets.top
        && y <= height - insets.bottom

internal fun navigationCameraTarget(
    mode: NavigationCameraMode,
    driver: MapPoint?,
    destination: MapPoint?,
    initialCenter: MapPoint,
    hasPresentedRoute: Boolean,
): MapPoint? {
    // In DRIVER mode a drawable driver wins; without one, an already presented route yields null
    // rather than a fallback target.
    if (mode == NavigationCameraMode.DRIVER) {
        driver?.takeIf { it.drawable }?.let { return it }
        if (hasPresentedRoute) return null
    }
    // Otherwise the target falls back from destination to driver, each only if drawable, and then
    // to initialCenter, which is used unchecked.
    return destination?.takeIf { it.drawable }
        ?: driver?.takeIf { it.drawable }
        ?: initialCenter
}
