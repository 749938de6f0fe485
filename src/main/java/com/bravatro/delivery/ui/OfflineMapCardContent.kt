/*
 * Renders the body of one saved offline-map region card: its name and status, downloaded size, a
 * progress bar while downloading, an optional message, the save time and the action buttons. The
 * class holds the region, a few shared Compose state holders and callbacks, and its composable
 * extension reads them. Each button's click lambda comes from one of the private top-level
 * factories. "Verificar" writes the shared viewed-region id and camera command, then scrolls the
 * list to the top. Pause and resume hand the region id to the callbacks, and delete only records
 * the id in deleteId.
 */
package com.bravatro.delivery.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bravatro.delivery.offline.OfflineMapRegionStatus
import com.bravatro.delivery.offline.OfflineMapRegionUi
import com.bravatro.delivery.offline.OfflineMapUiState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Suppresses the naming lint because the composable member is named in PascalCase, like the class.
 */
@Suppress("FunctionName")
internal class OfflineMapCardContent(
    private val region: OfflineMapRegionUi,
    private val viewedRegionId: MutableState<Long?>,
    private val cameraRevision: MutableIntState,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val onPause: (Long) -> Unit,
    private val uiState: OfflineMapUiState,
    private val onResume: (Long) -> Unit,
    private val cameraCommand: MutableState<OfflineMapCameraCommand?>,
    private val deleteId: MutableState<Long?>,
) {
    @Composable
    fun ColumnScope.OfflineMapCardContent() {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the name and status column all the leftover width, so the size text
            // on the right keeps its natural width.
            Column(Modifier.weight(1f)) {
                Text(region.name, fontWeight = FontWeight.Bold)
                Text(
                    when (region.status) {
                        OfflineMapRegionStatus.COMPLETE -> "Disponible sin conexión"
                        OfflineMapRegionStatus.PAUSED -> "Descarga pausada"
                        OfflineMapRegionStatus.ERROR -> "Necesita revisión"
                        // A null progress means the total is not known yet, so a placeholder label
                        // is shown instead of a percentage.
                        OfflineMapRegionStatus.DOWNLOADING ->
                            region.progress?.let {
                                // progress is treated as a fraction. For example, 0.427 becomes
                                // 42.7 and truncates to 42. Out-of-range values are clamped, so
                                // 1.3 shows as 100 and -0.1 shows as 0.
                                val percentage = (100 * it).toInt().coerceIn(0, 100)
                                "Descargando $percentage %"
                            }
                                ?: "Calculando recursos…"
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Text(offlineMapBytes(region.downloadedBytes), fontWeight = FontWeight.SemiBold)
        }
        if (region.status == OfflineMapRegionStatus.DOWNLOADING) {
            // With a known progress the bar is determinate, fed through the lambda overload. With
            // a null progress it is indeterminate, matching the status text above.
            region.progress?.let { LinearProgressIndicator({ it }, Modifier.fillMaxWidth()) }
                ?: LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        // A null, empty or whitespace-only message renders nothing.
        region.message?.takeIf { it.isNotBlank() }?.let { message ->
            Text(
                message,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // A savedAt of zero or below is treated as never saved. Otherwise it is read as epoch
        // milliseconds and formatted with Spanish (Dominican Republic) month names.
        if (region.savedAt > 0L) {
            Text(
                "Guardado: ${SimpleDateFormat("d MMM · HH:mm", Locale.forLanguageTag("es-DO")).format(Date(region.savedAt))}",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each press increments cameraRevision before building the Fit command, so repeated
            // presses on the same region still produce a new revision number.
            OutlinedButton(
                onClick =
                    viewRegionAction(
                        region = region,
                        scope = scope,
                        viewedRegionId = viewedRegionId,
                        cameraRevision = cameraRevision,
                        cameraCommand = cameraCommand,
                        listState = listState,
                    ),
                modifier = Modifier.weight(1f).heightIn(min = 48.dp),
            ) { Text("Verificar") }
            // The second button shows Pause while downloading. Otherwise it shows Resume only when
            // canResume is true, labelled "Actualizar mapa" for complete regions. Only Resume is
            // disabled while uiState.busy is true.
            if (region.status == OfflineMapRegionStatus.DOWNLOADING) {
                OutlinedButton(
                    onClick = pauseAction(onPause, region),
                    modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                ) { Text("Pausar") }
            } else if (region.canResume) {
                OutlinedButton(
                    onClick = resumeAction(onResume, region),
                    modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                    enabled = !uiState.busy,
                ) { Text(if (region.status == OfflineMapRegionStatus.COMPLETE) "Actualizar mapa" else "Reanudar") }
            }
        }
        TextButton(onClick = deleteAction(region, deleteId), Modifier.align(Alignment.End)) { Text("Eliminar de este dispositivo") }
    }
}

// "Verificar": shows the region's saved bounds on the map card and scrolls up to it.
private fun viewRegionAction(
    region: OfflineMapRegionUi,
    scope: CoroutineScope,
    viewedRegionId: MutableState<Long?>,
    cameraRevision: MutableIntState,
    cameraCommand: MutableState<OfflineMapCameraCommand?>,
    listState: LazyListState,
): () -> Unit = {
    viewedRegionId.value = region.id
    cameraCommand.value = OfflineMapCameraCommand.Fit(++cameraRevision.intValue, region.bounds)
    scope.launch { listState.animateScrollToItem(0) }
}

/**
 * The lambda captures this card's region, so the click always reports that region's id.
 */
private fun pauseAction(onPause: (Long) -> Unit, region: OfflineMapRegionUi): () -> Unit = { onPause(region.id) }

/**
 * Like pauseAction, the click always reports this card's region id.
 */
private fun resumeAction(onResume: (Long) -> Unit, region: OfflineMapRegionUi): () -> Unit = { onResume(region.id) }

// The confirmation dialog opens for this region; deletion happens only when it is confirmed.
private fun deleteAction(region: OfflineMapRegionUi, deleteId: MutableState<Long?>): () -> Unit = { deleteId.value = region.id }
