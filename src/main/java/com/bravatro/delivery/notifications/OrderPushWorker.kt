package com.bravatro.delivery.notifications

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.bravatro.delivery.BandiApplication
import java.util.concurrent.CancellationException

/**
 * Runs the work OrderMessagingService queues: an order event is refreshed and shown by
 * PushNotifications.receive, a new registration is sent by registerFromWorker.
 */
class OrderPushWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val app = applicationContext as BandiApplication
        val actor = inputData.getString("actor") ?: return Result.failure()
        return try {
            // A push can start the process with no screen open: the stored session is loaded first.
            app.remoteRepository.initialize()
            if (inputData.getBoolean("registration", false)) {
                app.pushNotifications.registerFromWorker(
                    actor,
                    inputData.getString("registeredIdentifier") ?: return Result.failure(),
                )
                Result.success()
            } else {
                val event = OrderPushEvent(
                    eventId = inputData.getString("eventId") ?: return Result.failure(),
                    kind = inputData.getString("kind") ?: return Result.failure(),
                    assignmentId = inputData.getString("assignmentId") ?: return Result.failure(),
                    orderCode = inputData.getString("orderCode") ?: return Result.failure(),
                )
                // false: no session for this actor yet, tried again later.
                if (app.pushNotifications.receive(event, actor)) Result.success() else Result.retry()
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            // A failed refresh or registration is tried again with the request's backoff.
            Result.retry()
        }
    }
}
