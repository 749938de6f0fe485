// Stand-in for MapLibre Android (stubs/maplibre): style layers that keep the properties the app sets on them.
package org.maplibre.android.style.layers

class PropertyValue<T>(val name: String, val value: T)

abstract class Layer(val id: String, val sourceId: String) {
    private val values = HashMap<String, Any?>()
    val properties: Map<String, Any?> get() = values

    fun setProperties(vararg properties: PropertyValue<*>) {
        properties.forEach { values[it.name] = it.value }
    }
}

class LineLayer(id: String, sourceId: String) : Layer(id, sourceId)

class CircleLayer(id: String, sourceId: String) : Layer(id, sourceId)

class SymbolLayer(id: String, sourceId: String) : Layer(id, sourceId)
