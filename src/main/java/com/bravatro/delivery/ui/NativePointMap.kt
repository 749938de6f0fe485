package com.bravatro.delivery.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.bravatro.delivery.core.RoutePoint
import com.bravatro.delivery.core.bearing
import com.bravatro.delivery.offline.OfflineMapBounds
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyValue
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource

/**
 * The MapLibre map of the navigation, offline-area and render screens. The camera starts at
 * [center], the destination while navigating, and follows [cameraMode] each time [cameraRevision]
 * changes (and the courier too while [followOwn]). The courier marker stands at [own], or at
 * [center] when [courierVisible]. A gesture calls [onUserGesture] and, while the map moves,
 * [onCenterChanged]; [cameraCommand] fits or zooms the offline area views.
 */
@Composable
internal fun NativePointMap(
    center: MapPoint,
    own: MapPoint? = null,
    route: List<RoutePoint> = emptyList(),
    followOwn: Boolean = false,
    modifier: Modifier = Modifier,
    cameraMode: NavigationCameraMode = NavigationCameraMode.FREE,
    cameraRevision: Int = 0,
    courierBearing: Double? = null,
    routeFraction: Double = 0.0,
    matchedPoint: RoutePoint? = null,
    topInset: Int = 0,
    bottomInset: Int = 0,
    onUserGesture: () -> Unit = {},
    tilted: Boolean = false,
    gpsAccuracyMeters: Float? = null,
    nativeStyleJsonOverride: String? = null,
    onCenterChanged: ((MapPoint) -> Unit)? = null,
    offlineSelection: OfflineMapSelection? = null,
    cameraCommand: OfflineMapCameraCommand? = null,
    offlineBounds: OfflineMapBounds? = null,
    restaurant: MapPoint? = null,
    // A map whose centre the user picks shows no destination pin.
    destination: MapPoint? = center.takeIf { onCenterChanged == null },
    courierVisible: Boolean = own != null,
    zoom: Float? = null,
) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val edgeInset = with(LocalDensity.current) { 24.dp.roundToPx() }
    val courier = own ?: center.takeIf { courierVisible }
    val appearance = pointMapAppearance(nativeStyleJsonOverride, MaterialTheme.colorScheme.background.luminance() < 0.5f)
    val session = remember { PointMapSession(MapView(context).apply { onCreate(null) }) }
    val cameraState = remember { PointMapCameraState() }
    val activeMap = remember { Ref.ObjectRef<MapLibreMap?>() }
    val reloadStyle = remember { mutableStateOf<(() -> Unit)?>(null) }
    val mapAppearance = remember { mutableStateOf<PointMapAppearance?>(null) }
    val ready = remember { mutableStateOf<Boolean?>(null) }
    val moveCourierMarker = remember { mutableStateOf<(((MapPoint?, MapPoint?) -> Float?) -> Unit)?>(null) }
    val mapSize = remember { mutableStateOf(IntSize.Zero) }
    val currentAppearance by rememberUpdatedState(appearance)
    val currentCourier by rememberUpdatedState(courier)
    val currentOnUserGesture by rememberUpdatedState(onUserGesture)
    val currentOnCenterChanged by rememberUpdatedState(onCenterChanged)

    DisposableEffect(session, owner) {
        val view = session.view
        val resumed = Ref.BooleanRef()
        val started = Ref.BooleanRef()
        val gestureListener = MapLibreMap.OnCameraMoveStartedListener { reason ->
            if (reason == MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE) {
                cameraState.userGesture = true
                currentOnUserGesture()
            }
        }
        val moveListener = MapLibreMap.OnCameraMoveListener {
            val target = activeMap.element?.cameraPosition?.target
            if (cameraState.userGesture && target != null) {
                currentOnCenterChanged?.invoke(MapPoint(target.latitude, target.longitude))
            }
        }
        val idleListener = MapLibreMap.OnCameraIdleListener { cameraState.userGesture = false }
        // A failed style leaves the map without layers until another appearance loads.
        val loadFailure = MapView.OnDidFailLoadingMapListener { ready.value = false }
        view.addOnDidFailLoadingMapListener(loadFailure)
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> view.onStart().also { started.element = true }
                Lifecycle.Event.ON_RESUME -> view.onResume().also { resumed.element = true }
                Lifecycle.Event.ON_PAUSE -> view.onPause().also { resumed.element = false }
                Lifecycle.Event.ON_STOP -> view.onStop().also { started.element = false }
                else -> Unit
            }
        }
        owner.lifecycle.addObserver(observer)
        view.getMapAsync { map ->
            if (session.released) return@getMapAsync
            activeMap.element = map
            map.addOnCameraMoveStartedListener(gestureListener)
            map.addOnCameraMoveListener(moveListener)
            map.addOnCameraIdleListener(idleListener)
            map.moveCamera(
                CameraUpdateFactory.newCameraPosition(
                    CameraPosition.Builder().target(LatLng(center.latitude, center.longitude))
                        .zoom(zoom?.toDouble() ?: 15.0).build()
                )
            )
            reloadStyle.value = {
                val wanted = currentAppearance
                mapAppearance.value = wanted
                ready.value = false
                val builder = Style.Builder().let {
                    if (wanted.style.trimStart().startsWith("{")) it.fromJson(wanted.style) else it.fromUri(wanted.style)
                }
                map.setStyle(builder) { style ->
                    if (!session.released) {
                        addPointMapLayers(style, wanted)
                        var previous: MapPoint? = null
                        // Moves the courier marker and turns it by the rotation given for its last
                        // and new position.
                        moveCourierMarker.value = { rotation ->
                            val point = currentCourier
                            style.getSourceAs<GeoJsonSource>(POINT_MAP_COURIER)
                                ?.setGeoJson(pointFeatures(listOfNotNull(point)))
                            rotation(previous, point)?.let {
                                style.getLayer(POINT_MAP_COURIER)?.setProperties(PropertyValue("icon-rotate", it))
                            }
                            previous = point
                        }
                        ready.value = true
                    }
                }
            }
            reloadStyle.value?.invoke()
        }
        PointMapDisposable(
            session, activeMap, gestureListener, idleListener, moveListener, view, loadFailure, owner, observer,
            resumed, started, reloadStyle, mapAppearance, ready, moveCourierMarker
        )
    }

    // The style loads once the map is ready and again when the appearance changes.
    LaunchedEffect(appearance) {
        if (mapAppearance.value != null && appearance != mapAppearance.value) reloadStyle.value?.invoke()
    }
    val loaded = ready.value == true
    LaunchedEffect(loaded, route) {
        if (!loaded) return@LaunchedEffect
        val json = withContext(Dispatchers.Default) { routeLineJson(route) }
        activeMap.element?.style?.getSourceAs<GeoJsonSource>(POINT_MAP_ROUTE)?.setGeoJson(json)
        cameraState.presented = route.size >= 2
    }
    LaunchedEffect(loaded, route, routeFraction, matchedPoint) {
        if (!loaded) return@LaunchedEffect
        val json = withContext(Dispatchers.Default) {
            matchedPoint?.let { coveredRouteLineJson(route, routeFraction, it) } ?: LineFeatures(emptyList()).toJson()
        }
        activeMap.element?.style?.getSourceAs<GeoJsonSource>(POINT_MAP_COVERED_ROUTE)?.setGeoJson(json)
    }
    LaunchedEffect(loaded, destination, restaurant) {
        if (!loaded) return@LaunchedEffect
        activeMap.element?.style?.getSourceAs<GeoJsonSource>(POINT_MAP_POINTS)
            ?.setGeoJson(pointFeatures(listOfNotNull(destination, restaurant)))
    }
    LaunchedEffect(loaded, offlineSelection, offlineBounds) {
        if (!loaded) return@LaunchedEffect
        val rings = listOfNotNull(offlineSelection?.let(::offlineSelectionRing), offlineBoundsRing(offlineBounds))
        activeMap.element?.style?.getSourceAs<GeoJsonSource>(POINT_MAP_OFFLINE_AREA)?.setGeoJson(LineFeatures(rings).toJson())
    }
    LaunchedEffect(loaded, courier, courierBearing, gpsAccuracyMeters) {
        if (!loaded) return@LaunchedEffect
        // Without a route bearing the marker turns toward where the courier moved.
        moveCourierMarker.value?.invoke { from, to ->
            courierBearing?.toFloat() ?: if (from != null && to != null && from != to && from.drawable && to.drawable) {
                bearing(RoutePoint(from.latitude, from.longitude), RoutePoint(to.latitude, to.longitude)).toFloat()
            } else {
                null
            }
        }
        // An approximate fix shows a faded marker.
        val precise = gpsAccuracyMeters == null || navigationGpsIsPrecise(gpsAccuracyMeters.toDouble())
        activeMap.element?.style?.getLayer(POINT_MAP_COURIER)?.setProperties(PropertyValue("icon-opacity", if (precise) 1f else 0.6f))
    }
    val follow = if (followOwn) listOf(courier, courierBearing) else emptyList()
    LaunchedEffect(loaded, cameraMode, cameraRevision, tilted, mapSize.value, topInset, bottomInset, follow) {
        val map = activeMap.element ?: return@LaunchedEffect
        val size = mapSize.value
        if (!loaded || size.width <= 0 || size.height <= 0 || cameraMode == NavigationCameraMode.FREE) return@LaunchedEffect
        val insets = navigationMapInsets(size.width, size.height, topInset, bottomInset, edgeInset)
        if (cameraMode == NavigationCameraMode.OVERVIEW) {
            val points = navigationOverviewPoints(routeExtent(route), courier, destination)
            if (points.size >= 2) {
                val bounds = LatLngBounds.from(
                    points.maxOf { it.latitude }, points.maxOf { it.longitude },
                    points.minOf { it.latitude }, points.minOf { it.longitude }
                )
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, insets.left, insets.top, insets.right, insets.bottom))
                return@LaunchedEffect
            }
        }
        val camera = CameraPosition.Builder(map.cameraPosition)
            .padding(insets.left.toDouble(), insets.top.toDouble(), insets.right.toDouble(), insets.bottom.toDouble())
            .tilt(if (tilted) 45.0 else 0.0)
        if (cameraMode == NavigationCameraMode.NORTH) {
            camera.bearing(0.0)
        } else {
            val target = navigationCameraTarget(cameraMode, courier, destination, center, cameraState.presented) ?: return@LaunchedEffect
            camera.target(LatLng(target.latitude, target.longitude)).zoom(zoom?.toDouble() ?: 17.0)
            if (cameraMode == NavigationCameraMode.DRIVER && followOwn) camera.bearing(courierBearing ?: map.cameraPosition.bearing)
            if (cameraMode == NavigationCameraMode.OVERVIEW) camera.zoom(zoom?.toDouble() ?: 15.0).bearing(0.0).tilt(0.0)
        }
        map.moveCamera(CameraUpdateFactory.newCameraPosition(camera.build()))
    }
    LaunchedEffect(loaded, cameraCommand, offlineSelection, offlineBounds, mapSize.value) {
        val map = activeMap.element ?: return@LaunchedEffect
        if (!loaded) return@LaunchedEffect
        val initialBounds = offlineBounds ?: offlineSelection?.let(::offlineSelectionBounds)
        val plan = cameraState.offlineCommands.next(map, cameraCommand, initialBounds, mapSize.value.width, mapSize.value.height)
            ?: return@LaunchedEffect
        plan.bounds?.let {
            val bounds = LatLngBounds.from(it.maxLatitude, it.maxLongitude, it.minLatitude, it.minLongitude)
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, edgeInset, edgeInset, edgeInset, edgeInset))
        }
        if (plan.zoomDelta != 0.0) map.moveCamera(CameraUpdateFactory.zoomBy(plan.zoomDelta))
    }

    AndroidView(factory = { session.view }, modifier = modifier.onSizeChanged { mapSize.value = it })
}

/** Adds, in drawing order, a GeoJSON source and a layer of the same id for each painted layer. */
private fun addPointMapLayers(style: Style, appearance: PointMapAppearance) {
    style.addImage(POINT_MAP_MOTORCYCLE_IMAGE, bandiMotorcycleMarker())
    appearance.layers.forEach { paint ->
        style.addSource(GeoJsonSource(paint.id, LineFeatures(emptyList()).toJson()))
        val layer = when (paint.id) {
            POINT_MAP_POINTS -> CircleLayer(paint.id, paint.id)
            POINT_MAP_COURIER -> SymbolLayer(paint.id, paint.id)
            else -> LineLayer(paint.id, paint.id)
        }
        layer.setProperties(*paint.values.map { (name, value) -> PropertyValue(name, value) }.toTypedArray())
        style.addLayer(layer)
    }
}
