package com.bravatro.delivery.ui

import com.bravatro.delivery.maps.PointMapResources

internal const val POINT_MAP_OFFLINE_AREA = "bandi-offline-area"
internal const val POINT_MAP_ROUTE = "bandi-route"
internal const val POINT_MAP_COVERED_ROUTE = "bandi-route-covered"
internal const val POINT_MAP_POINTS = "bandi-points"
internal const val POINT_MAP_COURIER = "bandi-courier"
internal const val POINT_MAP_MOTORCYCLE_IMAGE = "bandi-motorcycle"

/**
 * What a point map loads: its style (a URI, or JSON that starts with a brace) and, in drawing
 * order, the paint of the layers the app adds on top, each over a source of the same id. A change
 * reloads the style.
 */
internal data class PointMapAppearance(val style: String, val layers: List<MapLayerPaint>)

internal fun pointMapAppearance(styleJsonOverride: String?, dark: Boolean) = PointMapAppearance(
    styleJsonOverride ?: PointMapResources.STYLE_URI,
    listOf(
        MapLayerPaint(POINT_MAP_OFFLINE_AREA, mapOf("line-color" to "#FFC400", "line-width" to 3f)),
        MapLayerPaint(
            POINT_MAP_ROUTE,
            mapOf("line-color" to if (dark) "#FFC400" else "#191919", "line-width" to 7f, "line-cap" to "round", "line-join" to "round")
        ),
        MapLayerPaint(POINT_MAP_COVERED_ROUTE, mapOf("line-color" to "#8A8F93", "line-width" to 7f, "line-cap" to "round")),
        MapLayerPaint(
            POINT_MAP_POINTS,
            mapOf("circle-color" to "#315A3B", "circle-radius" to 9f, "circle-stroke-color" to "#FFFFFF", "circle-stroke-width" to 3f)
        ),
        MapLayerPaint(
            POINT_MAP_COURIER,
            mapOf(
                "icon-image" to POINT_MAP_MOTORCYCLE_IMAGE,
                "icon-size" to BANDI_MOTORCYCLE_MARKER_ICON_SIZE,
                "icon-rotation-alignment" to "map",
                "icon-allow-overlap" to true
            )
        ),
    )
)
