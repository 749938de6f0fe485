/*
 * Runs the tracker update on the Default dispatcher, passing the projected fix's point, accuracy
 * and capture time plus the current wall-clock time.
 */
package com.bravatro.delivery

import com.bravatro.delivery.core.RouteProgress
import com.bravatro.delivery.core.RouteProgressTracker
import com.bravatro.delivery.navigation.NavigationProjectionFix
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun updateNavigationProgress(
    tracker: RouteProgressTracker,
    fix: NavigationProjectionFix
): RouteProgress = withContext(Dispatchers.Default) {
    tracker.update(fix.point, fix.accuracy, fix.capturedAt, System.currentTimeMillis())
}
