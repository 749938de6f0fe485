// Stand-in for MapLibre Android (stubs/maplibre): a map view without a renderer; it keeps its map's style and camera and draws only the style's background colour.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Canvas
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

class MapView(context: Context) : FrameLayout(context) {
    private val map = MapLibreMap(this)
    private val failureListeners = mutableListOf<OnDidFailLoadingMapListener>()
    private val main = Handler(Looper.getMainLooper())
    private var destroyed = false

    init {
        setWillNotDraw(false)
    }

    /**
     * These lifecycle calls do nothing here, while the real MapView uses them to start, pause and
     * stop rendering and to restore saved state.
     */
    fun onCreate(savedInstanceState: Bundle?) = Unit
    fun onStart() = Unit
    fun onResume() = Unit
    fun onPause() = Unit
    fun onStop() = Unit

    fun onDestroy() {
        destroyed = true
        failureListeners.clear()
        main.removeCallbacksAndMessages(null)
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        main.post { if (!destroyed) callback.onMapReady(map) }
    }

    fun addOnDidFailLoadingMapListener(listener: OnDidFailLoadingMapListener) {
        failureListeners += listener
    }

    fun removeOnDidFailLoadingMapListener(listener: OnDidFailLoadingMapListener) {
        failureListeners -= listener
    }

    internal fun post(action: () -> Unit) {
        main.post { if (!destroyed) action() }
    }

    internal fun failLoading(message: String) {
        failureListeners.toList().forEach { it.onDidFailLoadingMap(message) }
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(map.style?.backgroundColor ?: Style.DEFAULT_BACKGROUND)
    }

    fun interface OnDidFailLoadingMapListener {
        fun onDidFailLoadingMap(errorMessage: String)
    }
}

fun interface OnMapReadyCallback {
    fun onMapReady(maplibreMap: MapLibreMap)
}
