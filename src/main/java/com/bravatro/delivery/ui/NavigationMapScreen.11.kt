package com.bravatro.delivery.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp

@Composable
private fun NavigationCompactTripSummary(
    info: NavigationPresentation,
    hasRoute: Boolean,
    arrived: Boolean,
) {
    val palette = navigationPalette()
    Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
        // The local suffix marks offline estimates only while they are running; a paused offline
        // estimate shows its minutes unmarked.
        Text(
            if (arrived) {
                "Llegada registrada"
            } else if (info.isOffline && !info.isPaused) {
                "${info.minutes} · local"
            } else {
                info.minutes
            },
            color = palette.eta,
            style = navigationMapTextStyle(MaterialTheme.typography.titleMedium),
            fontWeight = FontWeight.ExtraBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Text(
            when {
                arrived -> "Confirma la entrega por separado"
                // Branch order sets priority: arrival first, then a known arrival time, so the
                // preview and paused notes appear only when no arrival time is set.
                info.arrivalTime != null -> "${info.distance} · ${info.arrivalTime} aprox."
                hasRoute && info.isPreview -> "${info.distance} · Vista previa"
                hasRoute && info.isPaused -> "Estimación en pausa"
                else -> info.distance
            },
            style = navigationMapTextStyle(MaterialTheme.typography.labelSmall),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

@Composable
private fun NavigationMapAttribution(onMap: Boolean = false) {
    val palette = navigationPalette()
    Text(
        buildAnnotatedString {
            // Only the names are links; the separators stay plain text.
            withLink(LinkAnnotation.Url("https://openfreemap.org/")) { append("OpenFreeMap") }
            append(" · © ")
            withLink(LinkAnnotation.Url("https://openmaptiles.org/")) { append("OpenMapTiles") }
            append(" · © ")
            withLink(LinkAnnotation.Url("https://www.openstreetmap.org/copyright")) { append("OpenStreetMap") }
            append(" · ")
            withLink(LinkAnnotation.Url("https://openrouteservice.org/")) { append("openrouteservice") }
        },
        style = if (onMap) {
            navigationMapTextStyle(MaterialTheme.typography.labelSmall)
        } else {
            MaterialTheme.typography.labelSmall
        },
        color = if (onMap) palette.foreground else MaterialTheme.colorScheme.onSurfaceVariant
    )
}

/**
 * Any code not listed here, including null, falls back to the generic continue label, so the
 * banner never shows empty text.
 */
fun maneuverLabel(type: Int?): String = when (type) {
    0, 2, 4, 12 -> "Giro a la izquierda"
    1, 3, 5, 13 -> "Giro a la derecha"
    7, 8 -> "Rotonda"
    9 -> "Cambio de sentido"
    10 -> "Destino cercano"
    else -> "Continuar por la ruta"
}
