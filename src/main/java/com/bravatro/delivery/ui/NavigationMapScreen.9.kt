package com.bravatro.delivery.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Banner shown while offline; hasRoute only changes the label, adding that a saved route is still
 * available.
 */
@Composable
fun NavigationOfflineNotice(hasRoute: Boolean) {
    val palette = navigationPalette()
    // Only DarkNavigationPalette uses palette.button as the fill; every other palette gets one
    // fixed color, while the content color stays palette.buttonForeground.
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = if (palette == DarkNavigationPalette) palette.button else Color(0xFFFFEDB3),
        contentColor = palette.buttonForeground
    ) {
        // The test tag lets UI tests find the notice.
        Row(
            modifier = Modifier
                .padding(horizontal = 12.dp, vertical = 8.dp)
                .testTag("navigation-offline-notice"),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon has no content description because the text beside it carries the message.
            Icon(
                imageVector = Icons.Default.WifiOff,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
            Text(
                text = if (hasRoute) "Sin Internet · Ruta guardada" else "Sin Internet",
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
