package com.bravatro.delivery.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Route
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bravatro.delivery.core.NavigationRoute

/**
 * These four helpers only read or write the state's value, so which overlay a height belongs to
 * depends on the state instance they are called on.
 */
private fun MutableIntState.topOverlayHeight(): Int = value

private fun MutableIntState.setTopOverlayHeight(height: Int) {
    value = height
}

private fun MutableIntState.bottomOverlayHeight(): Int = value

private fun MutableIntState.setBottomOverlayHeight(height: Int) {
    value = height
}

// Bottom action row: recentre on the driver, show the whole route, open destination details.
@Composable
private fun NavigationActionRow(
    own: MapPoint?,
    route: NavigationRoute?,
    palette: NavigationPalette,
    precisePosition: Boolean,
    cameraMode: MutableState<NavigationCameraMode>,
    showDetails: MutableState<Boolean>,
    cameraRevision: MutableIntState,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Bumping the revision changes state even when the mode is already DRIVER, so a repeated
        // press can still be observed. The button needs the driver's position to centre on.
        TextButton(
            onClick = {
                cameraMode.value = NavigationCameraMode.DRIVER
                cameraRevision.intValue += 1
            },
            modifier = Modifier.weight(1f).heightIn(min = 48.dp),
            enabled = own != null,
            colors = ButtonDefaults.textButtonColors(contentColor = palette.foreground),
            contentPadding = PaddingValues(horizontal = 6.dp),
        ) {
            // The text beside the icon labels the button, so the icon has no description of its
            // own.
            Icon(Icons.Default.MyLocation, contentDescription = null, modifier = Modifier.size(19.dp))
            Spacer(Modifier.width(6.dp))
            // The label claims tracking only in DRIVER mode with a precise fix. It stays on one
            // line so the weighted button keeps its height.
            Text(
                text = if (cameraMode.value == NavigationCameraMode.DRIVER && precisePosition) "Siguiendo mi posición" else "Recentrar",
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                style = navigationMapTextStyle(LocalTextStyle.current),
            )
        }
        // Overview can frame the driver's position, the route, or both, so either one enables it.
        IconButton(
            onClick = {
                cameraMode.value = NavigationCameraMode.OVERVIEW
                cameraRevision.intValue += 1
            },
            enabled = own != null || route != null,
            modifier = Modifier.size(48.dp),
        ) {
            // This button has no text, so the icon's description is its only accessible label.
            Icon(Icons.Default.Route, contentDescription = "Ver ruta completa", tint = palette.foreground)
        }
        TextButton(
            onClick = { showDetails.value = true },
            modifier = Modifier.heightIn(min = 48.dp).semantics(mergeDescendants = false) { contentDescription = "Destino y opciones" },
            colors = ButtonDefaults.textButtonColors(contentColor = palette.foreground),
            contentPadding = PaddingValues(horizontal = 6.dp),
        ) {
        }
    }
}
