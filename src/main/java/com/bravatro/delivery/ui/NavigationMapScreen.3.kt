package com.bravatro.delivery.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.bravatro.delivery.navigation.NavigationVoiceState

// State accessors for the navigation screen's sampled time, foreground, details, voice,
// tilt, camera mode and camera revision, plus a helper that returns the camera to
// driver mode and turns guidance on.
private fun readSampledNow(sampledNow: MutableLongState): Long = sampledNow.longValue

private fun writeSampledNow(sampledNow: MutableLongState, value: Long) {
    sampledNow.longValue = value
}

private fun readForeground(foreground: MutableState<Boolean>): Boolean = foreground.value

private fun writeForeground(foreground: MutableState<Boolean>, value: Boolean) {
    foreground.value = value
}

private fun readShowDetails(showDetails: MutableState<Boolean>): Boolean = showDetails.value

private fun writeShowDetails(showDetails: MutableState<Boolean>, value: Boolean) {
    showDetails.value = value
}

private fun readVoiceEnabled(voiceEnabled: MutableState<Boolean>): Boolean = voiceEnabled.value

private fun writeVoiceEnabled(voiceEnabled: MutableState<Boolean>, value: Boolean) {
    voiceEnabled.value = value
}

private fun readTilted(tilted: MutableState<Boolean>): Boolean = tilted.value

private fun writeTilted(tilted: MutableState<Boolean>, value: Boolean) {
    tilted.value = value
}

private fun readCameraMode(cameraMode: MutableState<NavigationCameraMode>): NavigationCameraMode =
    cameraMode.value

private fun writeCameraMode(cameraMode: MutableState<NavigationCameraMode>, mode: NavigationCameraMode) {
    cameraMode.value = mode
}

private fun readCameraRevision(cameraRevision: MutableIntState): Int = cameraRevision.intValue

private fun writeCameraRevision(cameraRevision: MutableIntState, value: Int) {
    cameraRevision.intValue = value
}

private fun readVoiceState(voiceState: State<NavigationVoiceState>): NavigationVoiceState =
    voiceState.value

/**
 * Returns whichever lambda the state holds when read. A lambda kept after reading is not replaced
 * when the state changes.
 */
internal fun readPauseDisplay(pauseDisplay: State<() -> Unit>): () -> Unit = pauseDisplay.value

/**
 * Returns the camera to DRIVER and turns guidance on. The mode is written before onSetGuidance
 * runs, so the callback already sees DRIVER.
 */
private fun resetCameraToDriver(
    onSetGuidance: (Boolean) -> Unit,
    cameraMode: MutableState<NavigationCameraMode>,
    cameraRevision: MutableIntState
) {
    writeCameraMode(cameraMode, NavigationCameraMode.DRIVER)
    // The revision rises on every reset, even when the mode was already DRIVER, so anything keyed
    // on it gets a new value each time. Past Int.MAX_VALUE it wraps to Int.MIN_VALUE, which still
    // differs from the previous value.
    writeCameraRevision(cameraRevision, readCameraRevision(cameraRevision) + 1)
    onSetGuidance(true)
}
