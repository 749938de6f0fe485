// Stand-in for MapLibre Android (stubs/maplibre): a download error reported to a region's observer.
package org.maplibre.android.offline

class OfflineRegionError(val reason: String, val message: String)
