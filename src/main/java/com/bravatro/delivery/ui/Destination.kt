/*
 * Defines the app's four navigation destinations, each pairing a Spanish display title with a
 * Material icon.
 */
package com.bravatro.delivery.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Person
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Entry order sets ordinal and values() order, so reordering entries changes anything indexed by
 * ordinal.
 */
internal enum class Destination(val title: String, val icon: ImageVector) {
    DELIVERIES("Mis entregas", Icons.Default.LocalShipping),
    HISTORY("Historial", Icons.Default.History),
    CASH("Mi caja", Icons.Default.AccountBalanceWallet),
    ACCOUNT("Cuenta", Icons.Default.Person)
}
