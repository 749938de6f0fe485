package com.bravatro.delivery.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalIconToggleButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.bravatro.delivery.core.Delivery
import com.bravatro.delivery.core.DeliveryStatus
import com.bravatro.delivery.core.NavigationRoute

/**
 * Bottom control panel for a delivery on the navigation map. When active is false, it shows only a
 * closed-point notice, the optional compact camera and details buttons, the footnote and the
 * attribution.
 */
@Composable
private fun NavigationControls(
    state: DeliveryUiState,
    delivery: Delivery,
    nav: NavigationUiState?,
    own: MapPoint?,
    route: NavigationRoute?,
    presentation: NavigationPresentation,
    active: Boolean,
    guiding: Boolean,
    requested: Boolean,
    compactViewport: Boolean,
    cameraMode: MutableState<NavigationCameraMode>,
    cameraRevision: MutableIntState,
    precisePosition: Boolean,
    showDetails: MutableState<Boolean>,
    voiceEnabled: MutableState<Boolean>,
    palette: NavigationPalette,
    onRequestRoute: (Boolean) -> Unit,
    onGuidanceChange: (Boolean) -> Unit,
    startNavigation: () -> Unit,
    onStartRoute: () -> Unit,
    onStartTracking: () -> Unit,
    onArrive: () -> Unit,
    onFinish: () -> Unit
) {
    // The panel scrolls so every control can still be reached when the viewport is short.
    val controlsScroll = rememberScrollState()
    Column(
        modifier = Modifier
            .verticalScroll(controlsScroll)
            .padding(
                horizontal = 10.dp,
                vertical = 6.dp
            ),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The summary takes all width left after the fixed 48 dp icon buttons, which keep
            // their size.
            Box(Modifier.weight(1f)) {
                // Compact viewports get the shorter summary; the details button next to it gives
                // access to the rest.
                if (active && compactViewport) {
                    NavigationCompactTripSummary(
                        presentation = presentation,
                        hasRoute = route != null,
                        arrived = nav?.arrivedAt != null
                    )
                } else if (active) {
                    NavigationTripSummary(
                        presentation = presentation,
                        guiding = guiding,
                        hasRoute = route != null,
                        arrived = nav?.arrivedAt != null,
                        compact = true,
                        routeWarningEnabled = true
                    )
                } else {
                    Text(
                        "Punto del reparto cerrado",
                        style = navigationMapTextStyle(MaterialTheme.typography.titleMedium),
                        maxLines = 2
                    )
                }
            }
            if (compactViewport) {
                // Tapping always bumps the revision counter as well as setting DRIVER, so a tap
                // while the mode is already DRIVER still changes observable state and anything
                // keyed on the counter can react. Disabled until the own position is known.
                IconButton(
                    onClick = {
                        cameraMode.value = NavigationCameraMode.DRIVER
                        cameraRevision.intValue = cameraRevision.intValue + 1
                    },
                    enabled = own != null,
                    modifier = Modifier.size(48.dp)
                ) {
                    LocateIcon(
                        cameraMode.value,
                        precisePosition,
                        palette
                    )
                }
                IconButton(
                    onClick = { showDetails.value = true },
                    modifier = Modifier.size(48.dp)
                ) {
                    Icon(
                        Icons.Default.Tune,
                        contentDescription = "Destino y opciones",
                        tint = palette.foreground
                    )
                }
            }
            if (active) {
                // Voice stays disabled without a route or in demo mode; disabling does not reset
                // voiceEnabled, so the toggle still shows the stored choice.
                val routeVoiceEnabled = route != null && !state.isDemo
                FilledTonalIconToggleButton(
                    checked = voiceEnabled.value,
                    onCheckedChange = { voiceEnabled.value = it },
                    modifier = Modifier
                        .size(48.dp)
                        .testTag("navigation-voice-toggle"),
                    enabled = routeVoiceEnabled,
                    colors = IconButtonDefaults.filledTonalIconToggleButtonColors(
                        containerColor = palette.button,
                        contentColor = palette.buttonForeground,
                        checkedContainerColor = BandiYellow,
                        checkedContentColor = BandiInk
                    )
                ) {
                    Icon(
                        imageVector = if (voiceEnabled.value) {
                            Icons.Default.VolumeUp
                        } else {
                            Icons.Default.VolumeOff
                        },
                        contentDescription = if (voiceEnabled.value) {
                            "Silenciar indicaciones de voz"
                        } else {
                            "Activar indicaciones de voz"
                        }
                    )
                }
            }
        }

        if (active) {
            // Branch order matters: once arrivedAt is set, recording the result wins over every
            // delivery status. Statuses other than PICKED_UP and ON_ROUTE fall through to the
            // tracking or route buttons.
            if (nav?.arrivedAt != null) {
                Button(
                    onClick = onFinish,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 50.dp),
                    colors = navigationPrimaryButtonColors()
                ) {
                    // The icon is decorative because the button text carries the meaning, so it
                    // has no description.
                    Icon(Icons.Default.CheckCircle, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    Text("Registrar resultado")
                }
            } else if (delivery.status == DeliveryStatus.PICKED_UP) {
                Button(
                    onClick = onStartRoute,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 50.dp),
                    enabled = !state.isBusy,
                    colors = navigationPrimaryButtonColors()
                ) {
                    Icon(Icons.Default.PlayArrow, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    Text("Iniciar ruta")
                }
            } else if (delivery.status == DeliveryStatus.ON_ROUTE) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // requested picks which of Stop or Start is shown, so only one of them is ever
                    // on screen. Stopping reports false through onGuidanceChange, while starting
                    // goes through startNavigation.
                    if (requested) {
                        Button(
                            onClick = { onGuidanceChange(false) },
                            modifier = Modifier
                                .weight(1.25f)
                                .heightIn(min = 52.dp),
                            enabled = !state.isBusy,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = palette.button,
                                contentColor = palette.buttonForeground
                            )
                        ) {
                            Icon(Icons.Default.Close, contentDescription = null)
                            Spacer(Modifier.width(6.dp))
                            Text("Detener")
                        }
                    } else {
                        Button(
                            onClick = startNavigation,
                            modifier = Modifier
                                .weight(1.25f)
                                .heightIn(min = 52.dp),
                            enabled = !state.isBusy,
                            colors = navigationPrimaryButtonColors()
                        ) {
                            Icon(Icons.Default.PlayArrow, contentDescription = null)
                            Spacer(Modifier.width(6.dp))
                            Text("Iniciar")
                        }
                    }
                    // Arrival needs a known own position and no route load in progress; a null nav
                    // counts as not loading, because null != true.
                    Button(
                        onClick = onArrive,
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 52.dp),
                        enabled = own != null && !state.isBusy && nav?.isLoading != true,
                        colors = navigationPrimaryButtonColors()
                    ) {
                        Icon(Icons.Default.Place, contentDescription = null)
                        Spacer(Modifier.width(6.dp))
                        Text("He llegado")
                    }
                }
            } else if (!state.isTracking) {
                Button(
                    onClick = onStartTracking,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 50.dp),
                    enabled = !state.isBusy,
                    colors = navigationPrimaryButtonColors()
                ) {
                    Icon(Icons.Default.PlayArrow, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    Text("Iniciar seguimiento")
                }
            } else {
                // Stays clickable after a route exists and always asks for a route with true; only
                // the label changes to show one is ready.
                Button(
                    onClick = { onRequestRoute(true) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 50.dp),
                    enabled = !state.isBusy && nav?.isLoading != true,
                    colors = navigationPrimaryButtonColors()
                ) {
                    Text(if (route == null) "Calcular ruta" else "Ruta preparada")
                }
            }
        }

        // The footnote switches once arrivedAt is set, and it is shown whether or not the point is
        // active.
        Text(
            if (nav?.arrivedAt != null) {
                "Confirma la entrega y el cobro por separado."
            } else {
                "Llegar y confirmar entrega son acciones distintas."
            },
            color = palette.foreground,
            style = navigationMapTextStyle(MaterialTheme.typography.labelSmall)
        )
        NavigationMapAttribution(enabled = true)
    }
}

@Composable
private fun LocateIcon(mode: NavigationCameraMode, precisePosition: Boolean, palette: NavigationPalette) {
    // The label reads as following only when the camera is in DRIVER mode and the position is
    // precise; any other mix offers a recenter instead.
    Icon(
        Icons.Default.MyLocation,
        contentDescription = if (
            mode === NavigationCameraMode.DRIVER &&
            precisePosition
        ) {
            "Siguiendo mi posición"
        } else {
            "Recentrar"
        },
        tint = palette.foreground
    )
}
