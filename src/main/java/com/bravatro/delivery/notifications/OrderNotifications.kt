/*
 * Posts assignment notifications and records which ones it posted, so they can be removed later.
 * show checks allowed, posts one notification per assignment id under a fixed numeric id, and
 * appends that id to a JSON list in the push-visible preferences. clear reads that list back,
 * cancels each entry and then drops the list.
 */
package com.bravatro.delivery.notifications

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.bravatro.delivery.MainActivity
import org.json.JSONArray

object OrderNotifications {
    private const val CHANNEL = "assigned-orders"
    const val OPEN_ORDERS = "com.bravatro.delivery.OPEN_ORDERS"
    private const val ID = 310

    /**
     * Returns false when the Android 13+ runtime permission is missing, app notifications are off,
     * or the user blocked the channel; a channel not yet created counts as allowed, because show
     * creates it.
     */
    fun allowed(context: Context): Boolean {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false
        if (!manager.areNotificationsEnabled()) return false
        val channel = manager.getNotificationChannel(CHANNEL)
        return channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE
    }

    fun show(context: Context, event: OrderPushEvent) {
        if (!allowed(context)) return
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // Runs on every show; Android keeps a user's chosen importance for an existing channel, so
        // repeating this does not undo it.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                "Pedidos asignados",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "Avisos de asignación y cambios de tus entregas."
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            }
        )
        // All notifications share this PendingIntent (same request code and action), and
        // FLAG_UPDATE_CURRENT refreshes it in place.
        val open = PendingIntent.getActivity(
            context,
            ID,
            Intent(context, MainActivity::class.java)
                .setAction(OPEN_ORDERS)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val title = if (event.kind == "ASSIGNED") "Nuevo pedido asignado" else "Asignación actualizada"
        // Shown on a secure lock screen instead of the private content, which keeps the order code
        // hidden there.
        val publicVersion = Notification.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("Bandi Delivery")
            .setContentText("Hay novedades en tus entregas.")
            .build()
        val notification = Notification.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText("Pedido ${event.orderCode}. Abre Mis entregas para comprobarlo.")
            .setContentIntent(open)
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_EVENT)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(publicVersion)
            .build()
        try {
            // The assignment id as tag makes a later event for that assignment replace its
            // notification; if posting is refused, the id is not recorded.
            manager.notify(event.assignmentId, ID, notification)
        } catch (_: SecurityException) {
            return
        }
        val preferences = context.getSharedPreferences("push-visible", Context.MODE_PRIVATE)
        val values = runCatching { JSONArray(preferences.getString("tags", "[]")) }.getOrDefault(JSONArray())
        // distinct keeps the first occurrence, so a repeated id keeps its old place; takeLast(100)
        // drops the oldest, e.g. 100 stored plus one new gives 101 and the first is discarded.
        val tags = (0 until values.length()).map { values.getString(it) }
            .plus(event.assignmentId)
            .distinct()
            .takeLast(100)
        preferences.edit().putString("tags", JSONArray(tags).toString()).apply()
    }

    fun clear(context: Context) {
        val preferences = context.getSharedPreferences("push-visible", Context.MODE_PRIVATE)
        val values = runCatching { JSONArray(preferences.getString("tags", "[]")) }.getOrDefault(JSONArray())
        val manager = context.getSystemService(NotificationManager::class.java)!!
        repeat(values.length()) { manager.cancel(values.optString(it), ID) }
        preferences.edit().remove("tags").apply()
    }
}
