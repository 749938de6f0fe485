// Stand-in for MapLibre Android (stubs/maplibre): the tile servers MapLibre can be started for.
package org.maplibre.android

enum class WellKnownTileServer { MapLibre }
