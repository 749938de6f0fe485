/*
 * Turns push messages and registration callbacks into one-time OrderPushWorker jobs instead of
 * handling them inside the callback. Both paths need a consenting actor from the application's
 * push notifications and drop the input when there is none. Every job carries one shared tag,
 * needs a connected network and retries with exponential backoff from 15 seconds. Message jobs are
 * unique per event id so repeats collapse, while registration jobs are unique per actor so the
 * newest identifier wins.
 */
package com.bravatro.delivery.notifications

import android.os.Build
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.bravatro.delivery.BandiApplication
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.concurrent.TimeUnit

class OrderMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val actor = (application as BandiApplication).pushNotifications.consentingActor() ?: return
        // Malformed or unknown events are dropped here, before any work is queued.
        val event = OrderPushEvent.parse(message.data) ?: return
        val work = OneTimeWorkRequestBuilder<OrderPushWorker>().apply {
            setInputData(
                workDataOf(
                    "actor" to actor,
                    "eventId" to event.eventId,
                    "kind" to event.kind,
                    "assignmentId" to event.assignmentId,
                    "orderCode" to event.orderCode,
                    "receivedAt" to System.currentTimeMillis(),
                )
            )
            setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
            addTag(WORK_TAG)
            // Expedited only on Android 12 and later for high-priority messages; once the
            // expedited quota is used up, the job runs as ordinary work instead of being rejected.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && message.priority == RemoteMessage.PRIORITY_HIGH) {
                setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            }
        }.build()
        // KEEP ignores a repeat of the same eventId while its earlier job is still pending or
        // running.
        WorkManager.getInstance(this).enqueueUniqueWork(
            "order-event-${event.eventId}",
            ExistingWorkPolicy.KEEP,
            work,
        )
    }

    override fun onRegistered(installationId: String) {
        // Rejects any identifier that is not exactly 22 letters, digits, underscores or hyphens.
        if (!installationId.matches(Regex("[A-Za-z0-9_-]{22}"))) return
        val actor = (application as BandiApplication).pushNotifications.consentingActor() ?: return
        val work = OneTimeWorkRequestBuilder<OrderPushWorker>()
            .setInputData(
                workDataOf(
                    "actor" to actor,
                    "registration" to true,
                    "registeredIdentifier" to installationId,
                    "receivedAt" to System.currentTimeMillis(),
                )
            )
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
            .addTag(WORK_TAG)
            .build()
        // REPLACE cancels an unfinished earlier registration job for this actor, so a quick second
        // registration supersedes the first.
        WorkManager.getInstance(this).enqueueUniqueWork(
            "order-token-$actor",
            ExistingWorkPolicy.REPLACE,
            work,
        )
    }

    companion object {
        const val WORK_TAG = "push-orders"
    }
}
