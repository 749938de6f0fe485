// Stand-in for MapLibre Android (stubs/maplibre): how far an offline region's download has come.
package org.maplibre.android.offline

class OfflineRegionStatus(
    val completedResourceCount: Long,
    val completedResourceSize: Long,
    val completedTileCount: Long,
    val requiredResourceCount: Long,
    val isRequiredResourceCountPrecise: Boolean,
) {
    val isComplete: Boolean get() = completedResourceCount >= requiredResourceCount
}
