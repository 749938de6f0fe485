package com.bravatro.delivery.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Route
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.FilledTonalIconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bravatro.delivery.core.Delivery
import com.bravatro.delivery.core.DeliveryDestination
import com.bravatro.delivery.core.DestinationSource
import com.bravatro.delivery.core.NavigationRoute
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/*
 * Part of the navigation map screen: the bottom sheet that shows the delivery
 * destination, the map controls, the route and offline status, and the
 * guidance messages.
 */
@Composable
private fun ColumnScope.NavigationDetails(
    delivery: Delivery,
    target: DeliveryDestination,
    own: MapPoint?,
    cameraMode: MutableState<NavigationCameraMode>,
    cameraRevision: MutableIntState,
    tilted: MutableState<Boolean>,
    nav: NavigationUiState?,
    presentation: NavigationPresentation,
    fresh: Boolean,
    state: DeliveryUiState,
    route: NavigationRoute?,
    voiceEnabled: MutableState<Boolean>,
    voiceState: State<VoiceState>,
    active: Boolean,
    requested: Boolean,
    showDetails: MutableState<Boolean>,
    routeMapDownloadStatus: String?,
    onSaveRouteMap: () -> Unit,
    onOpenOfflineMaps: () -> Unit,
    offline: Boolean,
    now: Long,
    onStartTracking: () -> Unit,
    onRequestRoute: (Boolean) -> Unit
) {
    // The column scrolls so the lower sections stay reachable when the sheet is shorter than its
    // content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(start = 18.dp, end = 18.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            "Destino de ${delivery.code}",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold
        )
        Text(delivery.address, style = MaterialTheme.typography.titleMedium)
        if (delivery.reference.isNotBlank()) Text(delivery.reference)
        // Locale.ROOT keeps the decimal point whatever the device locale, so the output reads like
        // "1.500000, -2.250000" rather than using commas.
        Text("%.6f, %.6f".format(Locale.ROOT, target.latitude, target.longitude))
        // toInt() truncates, so an accuracy of 7.9 m is shown as ±7 m.
        Text(
            if (target.source == DestinationSource.PIN) "Punto confirmado por el cliente en el mapa"
            else "Capturada con GPS · precisión de origen ±${target.accuracyMeters?.toInt()} m",
            style = MaterialTheme.typography.bodySmall
        )
        // Each camera button sets a mode, bumps the revision and closes the sheet so the map is
        // visible. The revision gives every press a new value even when the mode is already the
        // same.
        OutlinedButton(
            onClick = {
                cameraMode.value = NavigationCameraMode.DESTINATION
                cameraRevision.intValue++
                showDetails.value = false
            },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
        ) { Text("Centrar en destino") }
        Text(
            "Mapa",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold
        )
        // The destination is always known, so an overview only has more to show once there is a
        // position or a route.
        val hasMapPoints = own != null || route != null
        OutlinedButton(
            onClick = {
                cameraMode.value = NavigationCameraMode.OVERVIEW
                cameraRevision.intValue++
                showDetails.value = false
            },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            enabled = hasMapPoints
        ) {
            Icon(
                Icons.Default.Route,
                contentDescription = null,
                modifier = Modifier.size(19.dp)
            )
            Spacer(Modifier.width(8.dp))
            Text(if (route != null) "Ver ruta completa" else "Ver puntos en el mapa")
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            OutlinedButton(
                onClick = {
                    cameraMode.value = NavigationCameraMode.NORTH
                    cameraRevision.intValue++
                    showDetails.value = false
                },
                modifier = Modifier.weight(1f).heightIn(min = 48.dp)
            ) { Text("Norte") }
            // Tilt changes the camera too, so it bumps the revision, but it leaves the sheet open,
            // unlike the mode buttons.
            FilledTonalIconToggleButton(
                checked = tilted.value,
                onCheckedChange = {
                    tilted.value = it
                    cameraRevision.intValue++
                },
                modifier = Modifier
                    .size(48.dp)
                    .testTag("navigation-tilt-toggle")
            ) {
                Text(
                    text = if (tilted.value) "3D" else "2D",
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.semantics {
                        // The description names the action, which is the opposite of the current
                        // label: "3D" on screen announces a switch to 2D.
                        contentDescription =
                            if (tilted.value) "Ver mapa en 2D" else "Ver mapa en 3D"
                    }
                )
            }
        }
        Text(
            "La moto señala la dirección del recorrido; no representa una brújula del teléfono.",
            style = MaterialTheme.typography.bodySmall
        )
        Text(
            "Navegación",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold
        )
        // An active delivery without a requested route is a preview with no guidance.
        if (active && !requested) {
            Text(
                "Vista previa sin guía. Pulsa Iniciar navegación para calcular o continuar el recorrido.",
                style = MaterialTheme.typography.bodyMedium
            )
        }
        nav?.autoRecalculationStatus?.let {
            Text(it, style = MaterialTheme.typography.bodyMedium)
        }
        nav?.message?.let {
            Text(it, style = MaterialTheme.typography.bodyMedium)
        }
        // Because of the else-if, the paused message replaces the stale-GPS warning, and only one
        // of the two is ever shown.
        if (presentation.isForegroundPaused) {
            Text(
                "La guía está suspendida porque esta pantalla no está activa. Se recupera al volver.",
                style = MaterialTheme.typography.bodySmall
            )
        } else if (requested && !fresh) {
            Text(
                "GPS sin actualizar. Indicaciones y llegada estimada en pausa; esperando una medición reciente.",
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Offered only while the delivery is active and location sharing is off; it is disabled
        // while another operation is busy.
        if (active && !state.isTracking) {
            OutlinedButton(
                onClick = onStartTracking,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                enabled = !state.isBusy
            ) { Text("Iniciar compartición de ubicación") }
        }
        Text(
            if (voiceEnabled.value) voiceState.value.message
            else "Voz desactivada. Puedes activarla con el botón del altavoz.",
            style = MaterialTheme.typography.bodySmall
        )
        if (active) {
            // Passes true to onRequestRoute and closes the sheet. A null nav counts as not
            // loading, so the button stays enabled before any navigation state exists.
            OutlinedButton(
                onClick = {
                    onRequestRoute(true)
                    showDetails.value = false
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                enabled = nav?.isLoading != true && !state.isBusy
            ) {
                Text(
                    if (route == null) "Calcular ruta manualmente"
                    else "Recalcular ruta manualmente"
                )
            }
            Text(
                "Al iniciar la navegación, el recálculo espera conexión y GPS confirmado cuando haga falta. No necesitas pulsar el recálculo manual para continuar.",
                style = MaterialTheme.typography.bodySmall
            )
        }
        if (offline) {
            Text(
                "La guía usa la ruta guardada y el GPS de este teléfono. El tiempo es una estimación local; su actualización al cliente necesita Internet.",
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The expiry is shown only when offline and strictly in the future. A time equal to or
        // before now hides the line. Date(Long) takes epoch milliseconds, so validUntil and now
        // share that unit.
        val validUntil = nav?.offlineValidUntil
            ?.takeIf { offline && it > now }
        if (validUntil != null) {
            // The short time style uses the es-DO locale, independent of the device locale.
            val formatter = DateFormat.getTimeInstance(DateFormat.SHORT, Locale("es", "DO"))
            Text(
                "Ruta guardada disponible hasta ${formatter.format(Date(validUntil))}.",
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The offline-maps section is hidden in demo mode.
        if (!state.isDemo) {
            HorizontalDivider()
            Text(
                "Mapas sin conexión",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold
            )
            Text(
                "Descarga el mapa con conexión antes de salir. El mapa y la ruta guardada se gestionan por separado.",
                style = MaterialTheme.typography.bodySmall
            )
            if (active) {
                // Saving needs a route and a connection, and no busy operation.
                OutlinedButton(
                    onClick = onSaveRouteMap,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    enabled = route != null && !offline && !state.isBusy
                ) { Text("Guardar ruta offline") }
            }
            // A null or blank status hides the line.
            if (!routeMapDownloadStatus.isNullOrBlank()) {
                Text(routeMapDownloadStatus, style = MaterialTheme.typography.bodyMedium)
            }
            // Opening offline maps also closes the sheet.
            OutlinedButton(
                onClick = {
                    onOpenOfflineMaps()
                    showDetails.value = false
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
            ) { Text("Descargar o actualizar mapa") }
        }
        Text(
            "Ruta para automóvil · sin tráfico en vivo. Tiempo aproximado según la ruta y el GPS vigente.",
            style = MaterialTheme.typography.bodySmall
        )
        // Order matters: a closed delivery shows its message even if an arrival was recorded.
        Text(
            text = when {
                !active -> "El reparto está cerrado. El punto se conserva como referencia."
                nav?.arrivedAt != null -> "Llegada registrada. El cobro y la entrega requieren su confirmación."
                else -> "Registrar la llegada avisa al cliente. La entrega y el cobro se confirman por separado."
            },
            style = MaterialTheme.typography.bodySmall
        )
        NavigationMapAttribution()
    }
}
