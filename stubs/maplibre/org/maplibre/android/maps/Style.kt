// Stand-in for MapLibre Android (stubs/maplibre): a map style that keeps its sources, layers and images and reads its background colour from the style JSON.
package org.maplibre.android.maps

import android.graphics.Bitmap
import android.graphics.Color
import org.json.JSONObject
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source

class Style private constructor(val uri: String?, val json: String?) {
    private val sources = LinkedHashMap<String, Source>()
    private val layers = LinkedHashMap<String, Layer>()
    private val images = HashMap<String, Bitmap>()

    /** The colour of the style's background layer; a style given by URI is not fetched here. */
    internal val backgroundColor: Int = json?.let { text ->
        val styleLayers = JSONObject(text).getJSONArray("layers")
        (0 until styleLayers.length()).map { styleLayers.getJSONObject(it) }
            .firstOrNull { it.optString("type") == "background" }
            ?.optJSONObject("paint")?.optString("background-color")?.takeIf { it.isNotEmpty() }
            ?.let(Color::parseColor)
    } ?: DEFAULT_BACKGROUND

    fun addSource(source: Source) {
        check(source.id !in sources) { "Source ${source.id} already exists" }
        sources[source.id] = source
    }

    fun addLayer(layer: Layer) {
        check(layer.id !in layers) { "Layer ${layer.id} already exists" }
        layers[layer.id] = layer
    }

    fun addImage(name: String, image: Bitmap) {
        images[name] = image
    }

    fun getLayer(id: String): Layer? = layers[id]

    @Suppress("UNCHECKED_CAST")
    fun <T : Source> getSourceAs(id: String): T? = sources[id] as T?

    class Builder {
        private var uri: String? = null
        private var json: String? = null

        fun fromUri(uri: String) = apply { this.uri = uri; json = null }
        fun fromJson(json: String) = apply { this.json = json; uri = null }
        internal fun build() = Style(uri, json)
    }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    internal companion object {
        val DEFAULT_BACKGROUND = Color.rgb(0xE5, 0xE3, 0xDF)
    }
}
