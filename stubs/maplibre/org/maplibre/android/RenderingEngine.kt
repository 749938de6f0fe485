// Stand-in for MapLibre Android (stubs/maplibre): the renderer choice MapLibre is started with.
package org.maplibre.android

object RenderingEngine {
    enum class Type { OPENGL }
}
