// Stand-in for MapLibre Android (stubs/maplibre): the map controller; it keeps the style and camera the app sets and reports camera moves to its listeners.
package org.maplibre.android.maps

import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate

class MapLibreMap internal constructor(private val view: MapView) {
    var style: Style? = null
        private set
    var cameraPosition: CameraPosition = CameraPosition.Builder().build()
        private set
    private val moveStartedListeners = mutableListOf<OnCameraMoveStartedListener>()
    private val moveListeners = mutableListOf<OnCameraMoveListener>()
    private val idleListeners = mutableListOf<OnCameraIdleListener>()

    internal val width: Int get() = view.width
    internal val height: Int get() = view.height

    /** Replaces the style; a style whose JSON can't be read fails loading like a broken download. */
    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        val loaded = try {
            builder.build()
        } catch (error: Exception) {
            style = null
            view.post { view.failLoading("Estilo de mapa no válido: ${error.message}") }
            return
        }
        style = loaded
        view.invalidate()
        view.post { if (style === loaded) callback.onStyleLoaded(loaded) }
    }

    fun moveCamera(update: CameraUpdate) {
        val next = update.getCameraPosition(this) ?: return
        // All three listener kinds fire synchronously inside this call, while the real map reports
        // the move and the idle state later, as it renders.
        moveStartedListeners.toList().forEach {
            it.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION)
        }
        cameraPosition = next
        moveListeners.toList().forEach { it.onCameraMove() }
        idleListeners.toList().forEach { it.onCameraIdle() }
        view.invalidate()
    }

    fun addOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener) { moveStartedListeners += listener }
    fun removeOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener) { moveStartedListeners -= listener }
    fun addOnCameraMoveListener(listener: OnCameraMoveListener) { moveListeners += listener }
    fun removeOnCameraMoveListener(listener: OnCameraMoveListener) { moveListeners -= listener }
    fun addOnCameraIdleListener(listener: OnCameraIdleListener) { idleListeners += listener }
    fun removeOnCameraIdleListener(listener: OnCameraIdleListener) { idleListeners -= listener }

    fun interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)

        companion object {
            // The real listener also defines REASON_API_ANIMATION, which is absent here.
            const val REASON_API_GESTURE = 1
            const val REASON_DEVELOPER_ANIMATION = 2
        }
    }

    fun interface OnCameraMoveListener {
        fun onCameraMove()
    }

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }
}
