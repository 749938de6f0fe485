/*
 * Resolves an appearance choice to dark or not, following the system under SYSTEM.
 */
package com.bravatro.delivery.ui

enum class BandiAppearanceMode {
    SYSTEM,
    LIGHT,
    DARK;

    fun resolvesDark(systemDark: Boolean) = when (this) {
        SYSTEM -> systemDark
        LIGHT -> false
        DARK -> true
    }
}
