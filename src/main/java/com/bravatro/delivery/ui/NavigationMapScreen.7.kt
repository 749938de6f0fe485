package com.bravatro.delivery.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private fun hideDetailsAndOpenOfflineMaps(
    onOpenOfflineMaps: () -> Unit,
    showDetails: MutableState<Boolean>
) {
    // The details are hidden before the callback runs, so they are already closed by the time the
    // offline maps open.
    showDetails.value = false
    onOpenOfflineMaps()
}

@Composable
fun NavigationGlassSurface(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val palette = navigationPalette()
    Surface(
        modifier = modifier,
        color = palette.glass.copy(alpha = 0.35f),
        contentColor = palette.foreground,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        content = content
    )
}

@Composable
private fun navigationPrimaryButtonColors(): ButtonColors {
    return ButtonDefaults.buttonColors(
        containerColor = BandiYellow,
        contentColor = BandiInk
    )
}

@Composable
fun NavigationManeuverCard(
    info: NavigationPresentation,
    guiding: Boolean,
    hasRoute: Boolean,
    compact: Boolean = false,
    contextLabel: String? = null,
    closed: Boolean = false
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("navigation-maneuver-card"),
        shape = RoundedCornerShape(if (compact) 16.dp else 22.dp),
        color = BandiInk,
        contentColor = Color.White,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp
    ) {
        val context = LocalContext.current
        Row(
            modifier = Modifier.fillMaxWidth().padding(
                horizontal = if (compact) 10.dp else 12.dp,
                vertical = if (compact) 6.dp else 8.dp
            ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The fixed width (52 or 64 dp) keeps the arrow in place, so long labels are cut with
            // an ellipsis instead of pushing it right.
            Column(modifier = Modifier.width(if (compact) 52.dp else 64.dp)) {
                Text(
                    text = if (guiding) "Next" else navigationLabels(context).maneuver,
                    color = BandiLime,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = distanceToNextLabel(info.distanceToNextMeters).ifBlank {
                        info.nextStepDistance.takeIf { it.isNotBlank() } ?: "--"
                    },
                    color = Color.White.copy(alpha = 0.72f),
                    fontSize = if (compact) 10.sp else 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Spacer(Modifier.width(if (compact) 6.dp else 8.dp))
            NavigationManeuverArrow(
                maneuver = info.maneuver,
                modifier = Modifier.padding(start = if (compact) 2.dp else 4.dp, end = if (compact) 6.dp else 8.dp)
            )
            Spacer(Modifier.width(if (compact) 6.dp else 8.dp))
            // This text fills the width left over, so the context label after it keeps its full
            // size.
            Text(
                text = when {
                    // A closed card always shows the ended label, even while guiding is still
                    // true.
                    closed -> navigationLabels(context).ended
                    // While guiding, the text passed in depends on hasRoute: "Seguir ruta" when a
                    // route exists, "Esperando datos GPS" otherwise.
                    guiding -> info.nextInstruction.navigationVisibleInstruction(if (hasRoute) "Seguir ruta" else "Esperando datos GPS")
                    else -> info.placeholder.ifBlank { "Selecciona una parada" }
                },
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = if (compact) 13.sp else 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = if (compact) 1 else 2,
                overflow = TextOverflow.Ellipsis
            )
            // In compact mode contextLabel is dropped even when it is set.
            if (contextLabel != null && !compact) {
                Spacer(Modifier.width(8.dp))
                Text(
                    text = contextLabel,
                    color = BandiYellow,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
