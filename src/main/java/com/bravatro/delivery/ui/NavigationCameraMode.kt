package com.bravatro.delivery.ui

/**
 * What the navigation map's camera shows: the whole route, the driver (following while the fix is
 * precise), wherever the user moved it, the destination, or the current view turned north.
 */
enum class NavigationCameraMode { OVERVIEW, DRIVER, FREE, DESTINATION, NORTH }
