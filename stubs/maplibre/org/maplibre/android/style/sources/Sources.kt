// Stand-in for MapLibre Android (stubs/maplibre): map data sources; a GeoJSON source keeps the last GeoJSON the app set.
package org.maplibre.android.style.sources

abstract class Source(val id: String)

class GeoJsonSource(id: String, geoJson: String) : Source(id) {
    var geoJson: String = geoJson
        private set

    fun setGeoJson(json: String) {
        geoJson = json
    }
}
