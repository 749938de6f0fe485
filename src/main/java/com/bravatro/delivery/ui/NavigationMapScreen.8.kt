package com.bravatro.delivery.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Compact mode shrinks padding, spacing, glyph and text styles.
 */
@Composable
private fun NavigationManeuverCardContent(
    compact: Boolean,
    contextLabel: String?,
    guiding: Boolean,
    info: NavigationPresentation,
    closed: Boolean,
    hasRoute: Boolean
) {
    Column(
        modifier = Modifier.padding(if (compact) 10.dp else 16.dp),
        verticalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 10.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(if (compact) 10.dp else 14.dp)
        ) {
            ManeuverGlyph(
                type = info.maneuverType,
                modifier = Modifier.size(if (compact) 38.dp else 50.dp)
            )
            // weight(1f) gives the text column the width left after the glyph, so long text
            // ellipsizes instead of pushing the glyph out.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // Status headline; earlier conditions take priority over later ones.
                Text(
                    text = when {
                        // "closed" outranks every navigation state, so a closed delivery never
                        // shows GPS or route warnings.
                        closed -> "REPARTO CERRADO"
                        info.isForegroundPaused -> "PANTALLA EN PAUSA"
                        info.isGpsApproximate -> "GPS APROXIMADO"
                        // Off-route while offline shows "SIN CONEXIÓN" rather than "RECÁLCULO". It
                        // must stay above both the preparing and plain off-route checks, or those
                        // would catch it first.
                        info.isOffRoute && info.isOffline -> "SIN CONEXIÓN"
                        info.isPreparing -> "PREPARANDO NAVEGACIÓN"
                        info.isOffRoute -> "RECÁLCULO"
                        info.isGpsStale -> "GPS SIN ACTUALIZAR"
                        info.isPaused -> "ESPERANDO INDICACIONES"
                        info.isPreview -> "SIN GUÍA · VISTA PREVIA"
                        // While guiding, a null maneuver distance falls back to "SIGUE LA RUTA",
                        // so the headline is never empty.
                        guiding -> info.maneuverDistance ?: "SIGUE LA RUTA"
                        hasRoute -> "RUTA PREPARADA"
                        else -> "PUNTO DEL CLIENTE"
                    },
                    color = bandiYellow,
                    style = if (compact) MaterialTheme.typography.titleMedium else MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = info.instruction,
                    style = if (compact) MaterialTheme.typography.bodyLarge else MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // The street is skipped when null or blank, and also in a compact card in preview
                // mode.
                if (!info.street.isNullOrBlank() && !(compact && info.isPreview)) {
                    Text(
                        text = info.street,
                        color = Color(0xFFE2E4E0),
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // The exit number shows only for maneuver types 7 and 8. Any other type ignores a
                // non-null exit number.
                if (info.exitNumber != null && info.maneuverType in setOf(7, 8)) {
                    Text(
                        text = "Salida ${info.exitNumber}",
                        color = bandiYellow,
                        style = MaterialTheme.typography.labelLarge
                    )
                }
            }
        }

        // A non-null empty label still adds a row and its spacing.
        if (contextLabel != null) {
            Text(
                text = contextLabel,
                color = bandiYellow,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The "DESPUÉS" row appears only in a full-size card while guiding, with non-blank
        // follow-up text.
        if (!compact && guiding && !info.followingInstruction.isNullOrBlank()) {
            HorizontalDivider(color = Color.White.copy(alpha = 0.15f))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(
                    text = "DESPUÉS",
                    color = Color(0xFFE2E4E0),
                    style = MaterialTheme.typography.labelSmall
                )
                ManeuverGlyph(
                    type = info.followingManeuverType,
                    modifier = Modifier.size(20.dp)
                )
                Text(
                    text = info.followingInstruction,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
