// Stand-in for MapLibre Android (stubs/maplibre): the process-wide MapLibre instance the app starts before maps and downloads.
package org.maplibre.android

import android.content.Context

class MapLibre private constructor(
    val context: Context,
    val apiKey: String?,
    val tileServer: WellKnownTileServer,
    val renderingEngine: RenderingEngine.Type,
) {
    companion object {
        @Volatile
        private var instance: MapLibre? = null

        @JvmStatic
        @Synchronized
        fun getInstance(
            context: Context,
            apiKey: String?,
            tileServer: WellKnownTileServer,
            renderingEngine: RenderingEngine.Type,
        ): MapLibre = instance?.takeIf { it.context === context.applicationContext }
            ?: MapLibre(context.applicationContext, apiKey, tileServer, renderingEngine).also { instance = it }
    }
}
