package com.bravatro.delivery.ui

import com.bravatro.delivery.core.RoutePoint
import com.bravatro.delivery.core.distance

/**
 * GeoJSON line features for a map source; points that can't be drawn are left out and a line
 * needs two points.
 */
internal class LineFeatures(private val lines: List<List<MapPoint>>) {
    fun toJson(): String = featureCollection(
        lines.map { line -> line.filter { it.drawable } }.filter { it.size >= 2 }.map { line ->
            geometry("LineString", line.joinToString(",", "[", "]") { "[${it.longitude},${it.latitude}]" })
        }
    )
}

internal fun lineFeatures(points: List<RoutePoint>): LineFeatures =
    LineFeatures(listOf(points.map { MapPoint(it.latitude, it.longitude) }))

/** GeoJSON point features, each with the bearing its marker turns to. */
internal fun pointFeatures(points: List<MapPoint>, bearing: Float = 0f): String = featureCollection(
    points.filter { it.drawable }.map { geometry("Point", "[${it.longitude},${it.latitude}]", "{\"bearing\":$bearing}") }
)

/**
 * The part of the route already driven: the points up to routeFraction of its length, then the
 * point matched to the driver's position.
 */
internal fun coveredRoutePoints(route: List<RoutePoint>, routeFraction: Double, matchedPoint: RoutePoint): List<RoutePoint> {
    if (route.size < 2) return emptyList()
    val legs = route.zipWithNext { a, b -> distance(a, b) }
    val covered = legs.sum() * routeFraction.coerceIn(0.0, 1.0)
    var walked = 0.0
    val points = mutableListOf(route.first())
    for ((index, leg) in legs.withIndex()) {
        if (walked + leg > covered) break
        walked += leg
        points += route[index + 1]
    }
    return points + matchedPoint
}

private fun geometry(type: String, coordinates: String, properties: String = "{}") =
    "{\"type\":\"Feature\",\"properties\":$properties,\"geometry\":{\"type\":\"$type\",\"coordinates\":$coordinates}}"

private fun featureCollection(features: List<String>) =
    features.joinToString(",", "{\"type\":\"FeatureCollection\",\"features\":[", "]}")
