// Build staging only, not app code: stands for the real BandiApplication (src/main/java) while the
// packages that it builds join the build one by one; deleted when the root package joins.
package com.bravatro.delivery

import android.app.Application
import com.bravatro.delivery.data.remote.RemoteDeliveryRepository
import com.bravatro.delivery.network.InternetConnectionMonitor
import com.bravatro.delivery.notifications.PushNotifications
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class BandiApplication : Application() {
    internal val internetConnection: InternetConnectionMonitor by lazy { InternetConnectionMonitor(this) }
    val remoteRepository: RemoteDeliveryRepository by lazy { RemoteDeliveryRepository.create(this) }
    val modeStore: AppModeStore by lazy { AppModeStore(this) }
    val applicationScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val pushNotifications: PushNotifications by lazy {
        PushNotifications(this, remoteRepository, applicationScope) { modeStore.isDemo() }
    }

    override fun onCreate() {
        super.onCreate()
        internetConnection.start()
        pushNotifications.start()
    }
}
