/*
 * Mutable per-map camera state: a command tracker plus layout and gesture flags.
 */
package com.bravatro.delivery.ui

internal class PointMapCameraState {
    val offlineCommands = OfflineMapCameraCommands()
    var layout: List<Any>? = null
    var presented = false
    var userGesture = false
}
