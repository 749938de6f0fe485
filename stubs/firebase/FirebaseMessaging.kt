// Stand-in for Firebase Cloud Messaging (stubs/firebase/): register() hands this installation's id to the app's messaging service; no Google servers behind it.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.installations.FirebaseInstallations

class FirebaseMessaging private constructor(private val app: FirebaseApp) {
    var isAutoInitEnabled = true

    // Nothing is exported by the stand-in.
    fun setDeliveryMetricsExportToBigQuery(enable: Boolean) = Unit

    fun register(): Task<Void> {
        FirebaseMessagingService.registered(app.context, FirebaseInstallations.getInstance().id.result)
        return done()
    }

    fun unregister(): Task<Void> = done()

    @Suppress("UNCHECKED_CAST")
    private fun done() = Tasks.forResult<Void?>(null) as Task<Void>

    companion object {
        private val instances = HashMap<FirebaseApp, FirebaseMessaging>()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = FirebaseApp.getInstance().let { app ->
            synchronized(instances) { instances.getOrPut(app) { FirebaseMessaging(app) } }
        }
    }
}
