/*
 * Builds the offline maps screen, where the user picks a center and radius on a map to download an
 * area, downloads the current route, toggles metered data and manages saved regions. The screen
 * has two modes. When viewedRegionId is null, the user is choosing an area from the saveable
 * selection. When it holds an id, the screen shows that saved region's bounds. Camera movement is
 * driven by commands that carry an increasing revision, written by local helpers and by the region
 * cards, which get the same state holders. Each download, pause, resume, delete and metered change
 * is passed to the caller through callbacks, and the screen only reads OfflineMapUiState.
 */
package com.bravatro.delivery.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bravatro.delivery.core.RoutePoint
import com.bravatro.delivery.offline.OfflineMapBounds
import com.bravatro.delivery.offline.OfflineMapRegionStatus
import com.bravatro.delivery.offline.OfflineMapUiState
import java.util.Locale
import kotlinx.coroutines.launch

@Composable
fun OfflineMapsScreen(
    state: OfflineMapUiState,
    initialCenter: MapPoint?,
    centerLabel: String,
    route: List<RoutePoint>,
    onDownloadArea: (Double, Double, Int) -> Unit,
    onDownloadRoute: (List<RoutePoint>) -> Unit,
    onPause: (Long) -> Unit,
    onResume: (Long) -> Unit,
    onDelete: (Long) -> Unit,
    onAllowMetered: (Boolean) -> Unit,
    renderNativeMap: Boolean = true
) {
    // Takes the center of the first saved region's bounds, if any, as a fallback center when the
    // caller gives no initialCenter.
    val savedCenter = state.regions.firstOrNull()?.bounds?.let { MapPoint(it.centerLatitude, it.centerLongitude) }
    // The initializer runs only on first creation or when there is nothing to restore, with a
    // default radius of 5 km. Later arrivals of initialCenter or savedCenter are picked up by the
    // effect that watches them, not here.
    var selection by rememberSaveable(stateSaver = offlineAreaSelectionSaver) {
        mutableStateOf(OfflineAreaSelectionState(initialCenter ?: savedCenter, 5))
    }
    // Kept as a MutableState object as well as a delegate, because the holder itself is handed to
    // each region card. Null means the user is choosing an area; any id means a saved region is
    // being viewed.
    val viewedRegionIdState = rememberSaveable { mutableStateOf<Long?>(null) }
    var viewedRegionId by viewedRegionIdState
    // Can be null even while an id is set, either before regions have loaded or after the region
    // is gone from the list. The effect keyed on this case sorts out which one applies.
    val viewedRegion = state.regions.firstOrNull { it.id == viewedRegionId }
    // Every camera command takes the next revision, so two fits to identical bounds still differ
    // in their revision field. Because the counter is saveable, numbering keeps rising after
    // recreation.
    val cameraRevisionState = rememberSaveable { mutableIntStateOf(0) }
    var cameraRevision by cameraRevisionState
    // Only remembered, not saved, so the last command is lost on recreation. The Unit-keyed effect
    // below issues a fresh fit in that case.
    val cameraCommandState = remember { mutableStateOf<OfflineMapCameraCommand?>(null) }
    var cameraCommand by cameraCommandState
    // A non-null id opens the delete confirmation dialog at the end of this function.
    val deleteIdState = remember { mutableStateOf<Long?>(null) }
    var deleteId by deleteIdState
    val scrollState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    // Does nothing for null bounds. The revision is pre-incremented, so the command is built with
    // the new value.
    fun fit(bounds: OfflineMapBounds?) {
        if (bounds != null) cameraCommand = OfflineMapCameraCommand.Fit(++cameraRevision, bounds)
    }
    // Applies a new area selection, leaves any viewed saved region and frames the new area.
    fun select(updated: OfflineAreaSelectionState) {
        selection = updated
        viewedRegionId = null
        // No camera command is sent when there is no center, or when offlineSelectionBounds
        // returns null for this center and radius.
        fit(updated.center?.let { offlineSelectionBounds(OfflineMapSelection(it, updated.radiusKm)) })
    }
    // Null until a center is known; the map and the download button both depend on it.
    val mapSelection = selection.center?.let { OfflineMapSelection(it, selection.radiusKm) }
    val mapSelectionBounds = mapSelection?.let { offlineSelectionBounds(it) }
    // The bounds that "Centrar mapa" frames: the selection's bounds while choosing, otherwise the
    // viewed region's bounds. This is null while that region is not found.
    val mapDisplayedBounds = if (viewedRegionId == null) mapSelectionBounds else viewedRegion?.bounds
    // Null hides the map and shows the waiting or no-location message instead.
    val mapCenter = if (viewedRegionId == null) selection.center else viewedRegion?.bounds?.let { MapPoint(it.centerLatitude, it.centerLongitude) }
    // Runs once each time this composable enters composition. It frames the current selection
    // unless a saved region is being viewed, and that region gets framed by the effect below.
    LaunchedEffect(Unit) { if (viewedRegionId == null) fit(mapSelectionBounds) }
    // Fills in a center only while none is set, so a center the user has moved is never
    // overwritten. For example, with no GPS and no regions yet the center is null. Once regions
    // load, savedCenter becomes non-null and this effect adopts it and frames it.
    LaunchedEffect(initialCenter, savedCenter) {
        if (selection.center == null) {
            (initialCenter ?: savedCenter)?.let {
                selection = selection.copy(center = it)
                if (viewedRegionId == null) fit(offlineSelectionBounds(OfflineMapSelection(it, selection.radiusKm)))
            }
        }
    }
    // While viewing, fits the region's bounds whenever they appear or change. If the region is
    // missing after loading has finished (state.initialized), the screen drops back to choosing
    // mode and frames the selection. Before that, it waits.
    LaunchedEffect(viewedRegionId, viewedRegion?.bounds, state.initialized) {
        if (viewedRegionId != null) if (viewedRegion != null) fit(viewedRegion.bounds) else if (state.initialized) {
            viewedRegionId = null
            fit(mapSelectionBounds)
        }
    }
    // Items, in order: title, area card, metered-data card, optional error, saved-regions header,
    // one card per region, bottom spacer.
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("offline-maps-screen"),
        state = scrollState,
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            Text("Mapas sin conexión", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        }
        item {
            OfflineMapCard {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Map, contentDescription = null, tint = MaterialTheme.colorScheme.secondary)
                    Column(Modifier.weight(1f)) {
                        Text(if (viewedRegionId == null) "Elegir una zona" else "Zona guardada", fontWeight = FontWeight.Bold)
                        Text(
                            if (viewedRegionId == null) "Mueve el mapa para elegir el centro. El círculo amarillo muestra el radio y el borde delimita la descarga."
                            else "El borde muestra los límites originales de esta descarga.",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                // The map box appears only once a center is known, for either mode.
                if (mapCenter != null) {
                    Box(Modifier.fillMaxWidth().height(300.dp).testTag("offline-area-map")) {
                        if (renderNativeMap) {
                            // Panning while choosing writes the center straight into selection
                            // instead of calling select. This sends no camera command, so the map
                            // is not re-framed under the user's finger. Pans while viewing a saved
                            // region are ignored.
                            NativePointMap(
                                mapCenter,
                                null,
                                modifier = Modifier.fillMaxSize(),
                                onCenterChanged = { point ->
                                    if (viewedRegionId == null) selection = selection.copy(center = point)
                                },
                                offlineSelection = if (viewedRegionId == null) mapSelection else null,
                                cameraCommand = cameraCommand,
                                offlineBounds = if (viewedRegionId != null) viewedRegion?.bounds else null
                            )
                        }
                        if (viewedRegionId == null) {
                            // Center marker over the map while an area is being chosen.
                            Surface(
                                modifier = Modifier.align(Alignment.Center).size(34.dp),
                                shape = MaterialTheme.shapes.small,
                                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.88f),
                                border = BorderStroke(1.dp, BandiYellow)
                            ) {}
                        }
                        // Zoom buttons overlaid at the top end. Each press sends Zoom with 1.0 for
                        // "Acercar" or -1.0 for "Alejar", with a fresh revision, so repeated
                        // presses are each new commands.
                        Surface(
                            modifier = Modifier.align(Alignment.TopEnd).padding(10.dp),
                            shape = MaterialTheme.shapes.medium,
                            shadowElevation = 4.dp
                        ) {
                            Column {
                                IconButton(
                                    onClick = { cameraCommand = OfflineMapCameraCommand.Zoom(++cameraRevision, 1.0) },
                                    modifier = Modifier.size(48.dp)
                                ) { Icon(Icons.Default.Add, contentDescription = "Acercar") }
                                HorizontalDivider(Modifier.width(48.dp))
                                IconButton(
                                    onClick = { cameraCommand = OfflineMapCameraCommand.Zoom(++cameraRevision, -1.0) },
                                    modifier = Modifier.size(48.dp)
                                ) { Icon(Icons.Default.Remove, contentDescription = "Alejar") }
                            }
                        }
                    }
                } else {
                    // With a viewed id but no center, the region has not been found yet. Otherwise
                    // no location source has given a center.
                    Text(
                        if (viewedRegionId != null) "Consultando la zona guardada…"
                        else "Activa el GPS o abre un pedido con destino confirmado para elegir el centro. Tus zonas guardadas también pueden abrirse sin GPS."
                    )
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Re-frames whatever is displayed and is disabled when those bounds are null.
                    OutlinedButton(
                        onClick = { fit(mapDisplayedBounds) },
                        modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                        enabled = mapDisplayedBounds != null,
                        contentPadding = PaddingValues(horizontal = 10.dp)
                    ) { Text("Centrar mapa") }
                    // Shown only when a location center exists. select also leaves viewing mode
                    // and frames the new area.
                    if (initialCenter != null) {
                        OutlinedButton(
                            onClick = { select(selection.copy(center = initialCenter)) },
                            modifier = Modifier.weight(1f).heightIn(min = 48.dp).semantics { contentDescription = centerLabel },
                            contentPadding = PaddingValues(horizontal = 10.dp)
                        ) { Text("Usar mi ubicación") }
                    }
                }
                if (initialCenter != null) {
                    Text(centerLabel, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                if (viewedRegionId != null) {
                    Text("Viendo: ${viewedRegion?.name ?: "zona guardada"}", fontWeight = FontWeight.SemiBold)
                    // Also true while viewedRegion is null, so the warning shows until the region
                    // is found and complete.
                    if (viewedRegion?.status != OfflineMapRegionStatus.COMPLETE) {
                        Text(
                            "Esta descarga todavía no garantiza todas las calles sin conexión.",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // Reapplies the current selection unchanged. Through select this clears
                    // viewedRegionId and frames the selection, returning to choosing mode.
                    OutlinedButton(
                        onClick = { select(selection) },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                    ) { Text("Elegir otra zona") }
                } else {
                    // Locale.ROOT fixes the dot as the decimal separator whatever the device
                    // locale. For example, 40.4168 and -3.7038 render as "Centro: 40.41680,
                    // -3.70380".
                    selection.center?.let { center ->
                        Text(
                            "Centro: %.5f, %.5f".format(Locale.ROOT, center.latitude, center.longitude),
                            Modifier.testTag("offline-selected-center"),
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                    Text("Radio de la zona", style = MaterialTheme.typography.labelLarge)
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // These three radii are the only values the selection saver accepts on
                        // restore.
                        for (value in listOf(2, 5, 10)) {
                            FilterChip(
                                selected = selection.radiusKm == value,
                                onClick = { select(selection.copy(radiusKm = value)) },
                                label = { Text("$value km") },
                                modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                                colors = FilterChipDefaults.filterChipColors(
                                    selectedContainerColor = BandiYellow,
                                    selectedLabelColor = BandiInk
                                )
                            )
                        }
                    }
                    // A center whose bounds come back null cannot be downloaded. The same null
                    // keeps the download button disabled.
                    if (selection.center != null && mapSelectionBounds == null) {
                        Text(
                            "Esta zona no se puede descargar. Mueve el centro o elige un radio menor.",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    Text(
                        "La descarga incluye el rectángulo marcado. El tamaño se comprueba antes de comenzar y se pausa si supera el límite de esta zona.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // On click, the bounds are recomputed from the selection current at that
                    // moment. onDownloadArea only receives a center and radius whose bounds are
                    // non-null.
                    Button(
                        onClick = {
                            val chosen = selection
                            val point = chosen.center
                            if (point != null && offlineSelectionBounds(OfflineMapSelection(point, chosen.radiusKm)) != null) {
                                onDownloadArea(point.latitude, point.longitude, chosen.radiusKm)
                            }
                        },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("download-offline-area"),
                        enabled = mapSelectionBounds != null && state.initialized && !state.busy
                    ) {
                        Icon(Icons.Default.Download, contentDescription = null, modifier = Modifier.size(19.dp))
                        Spacer(Modifier.width(8.dp))
                        Text("Descargar zona de ${selection.radiusKm} km")
                    }
                }
                // Route download is offered only for routes of at least two points, in either
                // mode.
                if (route.size >= 2) {
                    OutlinedButton(
                        onClick = { onDownloadRoute(route) },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        enabled = state.initialized && !state.busy
                    ) { Text("Descargar ruta") }
                }
            }
        }
        item {
            OfflineMapCard {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Column(Modifier.weight(1f)) {
                        Text("Permitir datos móviles", fontWeight = FontWeight.SemiBold)
                        Text(
                            if (state.allowMetered) "Las descargas pueden usar tu conexión móvil."
                            else "Las descargas esperan Wi-Fi sin medición o una conexión Ethernet.",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // The checked value comes only from state.allowMetered, so the switch moves
                    // once the caller updates state after onAllowMetered.
                    Switch(checked = state.allowMetered, onCheckedChange = onAllowMetered)
                }
                Text(
                    "Descargar el mapa no calcula una ruta nueva. Prepara el recorrido con conexión; podrás seguirlo después con GPS.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // Blank or null errors add no item at all.
        state.error?.takeIf { it.isNotBlank() }?.let { error ->
            item {
                Surface(shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.errorContainer) {
                    Text(error, Modifier.padding(15.dp), color = MaterialTheme.colorScheme.onErrorContainer)
                }
            }
        }
        // Header with the region count. Before initialization it shows a loading line, and once
        // loaded with no regions it shows an empty message.
        item {
            Text(
                "Zonas guardadas · ${state.regions.size}",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            if (!state.initialized) {
                Text("Consultando descargas…")
            } else if (state.regions.isEmpty()) {
                Text("Todavía no has guardado ninguna zona.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        // Keyed by region id, so each card keeps its identity when the list order changes. The
        // card content receives the mutable state holders rather than their values, so anything it
        // writes goes into the same viewed id, camera revision, camera command and pending delete
        // id this screen reads.
        items(state.regions, key = { it.id }) { region ->
            OfflineMapCard {
                with(
                    OfflineMapCardContent(
                        region, viewedRegionIdState, cameraRevisionState, coroutineScope, scrollState,
                        onPause, state, onResume, cameraCommandState, deleteIdState,
                    ),
                ) { OfflineMapCardContent() }
            }
        }
        item {
            Spacer(Modifier.height(8.dp))
        }
    }
    // Confirming clears the pending id before calling onDelete. Dismissing or cancelling only
    // clears it, and neither sends a callback.
    deleteId?.let { id ->
        AlertDialog(
            onDismissRequest = { deleteId = null },
            title = { Text("Excluir mapa offline") },
            text = { Text("Tem certeza?") },
            confirmButton = { TextButton(onClick = { deleteId = null; onDelete(id) }) { Text("Excluir") } },
            dismissButton = { TextButton(onClick = { deleteId = null }) { Text("Cancelar") } }
        )
    }
}

// Saved as [radiusKm] or [radiusKm, latitude, longitude].
private val offlineAreaSelectionSaver =
    listSaver<OfflineAreaSelectionState, Double>(
        save = {
            listOf(it.radiusKm.toDouble()) + (it.center?.let { c -> listOf(c.latitude, c.longitude) }.orEmpty())
        },
        restore = {
            val radius = it.firstOrNull()?.toInt()
            if (radius !in listOf(2, 5, 10)) null
            else if (it.size == 1) OfflineAreaSelectionState(null, requireNotNull(radius))
            else if (it.size == 3 && it[1].isFinite() && it[2].isFinite())
                OfflineAreaSelectionState(MapPoint(it[1], it[2]), requireNotNull(radius))
            else null
        }
    )

/**
 * Shared card frame for every section: a large-shaped outlined surface card whose content is a
 * full-width padded Column with 12 dp spacing.
 */
@Composable
private fun OfflineMapCard(content: @Composable ColumnScope.() -> Unit) {
    Card(shape = MaterialTheme.shapes.large, colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface), border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)) { Column(Modifier.fillMaxWidth().padding(17.dp), verticalArrangement = Arrangement.spacedBy(12.dp), content = content) }
}

/**
 * Uses decimal units. Values below 1,000,000 become whole kilobytes by integer division, so
 * 999,999 gives "999 KB", 999 gives "0 KB" and negatives clamp to "0 KB". Larger values give
 * one-decimal megabytes with a dot, so 1,500,000 gives "1.5 MB".
 */
fun offlineMapBytes(value: Long): String =
    if (value < 1_000_000L) "${(value / 1_000).coerceAtLeast(0)} KB" else "%.1f MB".format(Locale.ROOT, value / 1_000_000.0)
