// Stand-in for Firebase's FirebaseMessagingService (stubs/firebase/): the app's service gets a message or a registration as an intent with action com.google.firebase.MESSAGING_EVENT.
package com.google.firebase.messaging

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {}

    open fun onRegistered(installationId: String) {}

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.takeIf { it.action == ACTION }?.extras
        when {
            extras == null -> Unit
            extras.containsKey(REGISTERED_EXTRA) -> onRegistered(extras.getString(REGISTERED_EXTRA).orEmpty())
            else -> onMessageReceived(RemoteMessage.fromExtras(extras))
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    companion object {
        const val ACTION = "com.google.firebase.MESSAGING_EVENT"
        private const val REGISTERED_EXTRA = "stand-in.registered"

        /** Delivers [message] to the app's messaging service, as the push service would. */
        @JvmStatic
        fun deliver(context: Context, message: RemoteMessage) {
            context.startService(Intent(ACTION).setPackage(context.packageName).putExtras(message.toExtras()))
        }

        internal fun registered(context: Context, installationId: String) {
            context.startService(Intent(ACTION).setPackage(context.packageName).putExtra(REGISTERED_EXTRA, installationId))
        }
    }
}
