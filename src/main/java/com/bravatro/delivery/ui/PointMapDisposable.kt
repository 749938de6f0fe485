/*
 * Releases a point map when its Compose DisposableEffect ends: dispose flags the shared session
 * released, detaches the camera and load-failure listeners and the lifecycle observer, winds the
 * MapView down and resets the shared states to null.
 */
package com.bravatro.delivery.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import kotlin.jvm.internal.Ref

import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView

internal class PointMapDisposable(
    private val session: PointMapSession,
    private val activeMap: Ref.ObjectRef<MapLibreMap?>,
    private val gestureListener: MapLibreMap.OnCameraMoveStartedListener,
    private val idleListener: MapLibreMap.OnCameraIdleListener,
    private val moveListener: MapLibreMap.OnCameraMoveListener,
    private val view: MapView,
    private val loadFailure: MapView.OnDidFailLoadingMapListener,
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val resumed: Ref.BooleanRef,
    private val started: Ref.BooleanRef,
    private val reloadStyle: MutableState<(() -> Unit)?>,
    private val mapAppearance: MutableState<PointMapAppearance?>,
    private val ready: MutableState<Boolean?>,
    private val moveCourierMarker: MutableState<(((MapPoint?, MapPoint?) -> Float?) -> Unit)?>
) : DisposableEffectResult {
    override fun dispose() {
        session.released = true
        // If no map was stored in activeMap, the safe calls skip listener removal.
        activeMap.element?.removeOnCameraMoveStartedListener(gestureListener)
        activeMap.element?.removeOnCameraIdleListener(idleListener)
        activeMap.element?.removeOnCameraMoveListener(moveListener)
        view.removeOnDidFailLoadingMapListener(loadFailure)
        reloadStyle.value = null
        owner.lifecycle.removeObserver(observer)
        // resumed and started record how far the view was driven, so only the steps it entered are
        // undone, in reverse order, before onDestroy.
        if (resumed.element) view.onPause()
        if (started.element) view.onStop()
        mapAppearance.value = null
        view.onDestroy()
        ready.value = null
        moveCourierMarker.value = null
    }
}
