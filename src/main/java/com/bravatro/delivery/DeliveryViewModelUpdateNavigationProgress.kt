package com.bravatro.delivery

import com.bravatro.delivery.core.RouteProgress
import com.bravatro.delivery.core.RouteProgressTracker
import com.bravatro.delivery.navigation.NavigationProjectionFix
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the tracker update on Dispatchers.Default, passing the fix's capture time and the current
 * wall-clock time separately.
 */
internal suspend fun updateNavigationProgress(
    tracker: RouteProgressTracker,
    next: NavigationProjectionFix
): RouteProgress = withContext(Dispatchers.Default) {
    tracker.update(next.point, next.accuracy, next.capturedAt, System.currentTimeMillis())
}
