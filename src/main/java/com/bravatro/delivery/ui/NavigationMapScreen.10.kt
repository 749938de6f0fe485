package com.bravatro.delivery.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Trip summary: arrival estimate and guidance line on the left, distance and
// approximate arrival time on the right (hidden once the arrival is registered).
@Composable
fun NavigationTripSummary(
    info: NavigationPresentation,
    guiding: Boolean,
    hasRoute: Boolean,
    arrived: Boolean,
    compact: Boolean = false,
    onMap: Boolean = false,
) {
    val palette = navigationPalette()
    val etaStyle = if (compact) MaterialTheme.typography.titleLarge else MaterialTheme.typography.headlineSmall
    val detailStyle = if (compact) MaterialTheme.typography.labelLarge else MaterialTheme.typography.titleMedium
    Row(
        modifier = Modifier.fillMaxWidth().testTag("navigation-trip-summary"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives this column the leftover width, so the distance column keeps its natural
        // size and long guidance text is cut off with an ellipsis instead.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = when {
                    arrived -> "Llegada registrada"
                    // In compact mode the guidance line is hidden while a route exists, so the
                    // local-estimate marker moves into the arrival text. It is left off when
                    // paused, because the pause is shown elsewhere.
                    compact && info.isOffline && !info.isPaused -> "${info.minutes} · local"
                    else -> info.minutes
                },
                style = if (onMap) navigationMapTextStyle(etaStyle) else etaStyle,
                fontWeight = FontWeight.ExtraBold,
                color = if (onMap) palette.eta else MaterialTheme.colorScheme.secondary,
            )
            // In compact mode with an active route the guidance line is omitted.
            if (!(compact && !arrived && hasRoute)) {
                Text(
                    text = when {
                        // Order matters: arrival beats pause, and pause beats guidance. A paused
                        // estimate never shows the guiding wording, even while guiding.
                        arrived -> "Confirma la entrega por separado"
                        info.isPaused -> "Estimación en pausa"
                        guiding -> if (info.isOffline) "Tiempo aproximado local" else "Tiempo restante aproximado"
                        hasRoute -> "Duración prevista del recorrido"
                        else -> "Calcula la ruta para ver el tiempo"
                    },
                    style = if (onMap) {
                        navigationMapTextStyle(MaterialTheme.typography.labelMedium)
                    } else {
                        MaterialTheme.typography.labelMedium
                    },
                    maxLines = if (compact) 1 else 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // After arrival, distance and arrival time mean nothing, so the whole right column is
        // dropped.
        if (!arrived) {
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    text = info.distance,
                    style = if (onMap) navigationMapTextStyle(detailStyle) else detailStyle,
                    fontWeight = FontWeight.Bold,
                )
                if (info.arrivalTime != null) {
                    Text(
                        text = "Llegada aprox. ${info.arrivalTime}",
                        style = if (onMap) {
                            navigationMapTextStyle(MaterialTheme.typography.labelSmall)
                        } else {
                            MaterialTheme.typography.labelSmall
                        },
                    )
                } else if (compact && hasRoute) {
                    // This only runs in compact mode with a route and no arrival time, where the
                    // guidance line is hidden. It is the only place that says whether this is a
                    // preview or a paused estimate.
                    Text(
                        text = if (info.isPreview) "Vista previa" else "Estimación en pausa",
                        style = if (onMap) {
                            navigationMapTextStyle(MaterialTheme.typography.labelSmall)
                        } else {
                            MaterialTheme.typography.labelSmall
                        },
                    )
                }
            }
        }
    }
}
