/*
 * Renders a full-width status banner from the connectivity fields of DeliveryUiState, or nothing
 * while the connection is fine. The same InternetConnectionStatus value drives the background
 * colour, the icon, both texts and whether a settings button appears, so these always agree with
 * each other. The banner has no state of its own: it draws only what the current DeliveryUiState
 * holds, and the button's tap is passed straight to the caller through onOpenSettings.
 */
package com.bravatro.delivery.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bravatro.delivery.network.InternetConnectionStatus

@Composable
fun InternetConnectionBanner(
    state: DeliveryUiState,
    onOpenSettings: () -> Unit,
) {
    // The banner shows for OFFLINE or UNVALIDATED, or for ONLINE only while internetRestored is
    // set; ONLINE with internetRestored false renders nothing.
    val shouldShow = state.internetStatus != InternetConnectionStatus.ONLINE || state.internetRestored
    if (!shouldShow) return

    // Past the early return, ONLINE means the banner is announcing a recovered connection, so this
    // comes from the status alone.
    val restored = state.internetStatus == InternetConnectionStatus.ONLINE
    // With no else branch, a new status value would need a branch here and in both texts below.
    val background = when (state.internetStatus) {
        InternetConnectionStatus.OFFLINE -> MaterialTheme.colorScheme.errorContainer
        InternetConnectionStatus.UNVALIDATED -> MaterialTheme.colorScheme.tertiaryContainer
        InternetConnectionStatus.ONLINE -> MaterialTheme.colorScheme.secondaryContainer
    }
    Surface(color = background) {
        // The Polite live region lets accessibility services read out text changes without
        // interrupting current speech.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("internet-connection-banner")
                .semantics { liveRegion = LiveRegionMode.Polite }
                .padding(horizontal = 16.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description because the bold title already states the same
            // condition.
            Icon(
                imageVector = if (restored) Icons.Filled.Wifi else Icons.Filled.WifiOff,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
            )
            // The weight gives the texts all remaining width, which keeps the button at the end of
            // the row.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    when (state.internetStatus) {
                        InternetConnectionStatus.OFFLINE -> "Sin conexión a Internet"
                        InternetConnectionStatus.UNVALIDATED -> "Revisa tu conexión"
                        InternetConnectionStatus.ONLINE -> "Internet disponible"
                    },
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    when (state.internetStatus) {
                        InternetConnectionStatus.OFFLINE -> "Conecta Wi-Fi o activa datos móviles."
                        InternetConnectionStatus.UNVALIDATED -> "La red está conectada, pero Android aún no confirma acceso a Internet."
                        // Signed-in users are told to refresh their deliveries; everyone else is
                        // told to retry signing in.
                        InternetConnectionStatus.ONLINE -> if (state.authenticated) {
                            "Actualiza para comprobar tus entregas con el restaurante."
                        } else {
                            "Ya puedes volver a intentar el acceso."
                        }
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Only OFFLINE and UNVALIDATED get the settings button, since ONLINE needs no network
            // change.
            if (!restored) {
                TextButton(
                    onClick = onOpenSettings,
                    modifier = Modifier.testTag("internet-open-settings"),
                ) {
                    Text("Redes")
                }
            }
        }
    }
}
