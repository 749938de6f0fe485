package com.bravatro.delivery

import android.app.Application
import androidx.work.Configuration
import com.bravatro.delivery.data.DemoRepository
import com.bravatro.delivery.data.remote.RemoteDeliveryRepository
import com.bravatro.delivery.location.GpsTurnCoordinator
import com.bravatro.delivery.location.LiveLocationController
import com.bravatro.delivery.network.InternetConnectionMonitor
import com.bravatro.delivery.notifications.PushNotifications
import com.bravatro.delivery.offline.OfflineMapManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class BandiApplication : Application(), Configuration.Provider {
    /** WorkManager starts on first use with its default settings. */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    /**
     * Each of these is built once, on first access; default lazy is synchronized, so concurrent
     * first use still yields one instance.
     */
    val repository: DemoRepository by lazy { DemoRepository.create(this) }
    internal val internetConnection: InternetConnectionMonitor by lazy { InternetConnectionMonitor(this) }
    val locationController: LiveLocationController by lazy { LiveLocationController(this) }
    val remoteRepository: RemoteDeliveryRepository by lazy { RemoteDeliveryRepository.create(this) }
    val modeStore: AppModeStore by lazy { AppModeStore(this) }
    val offlineMaps: OfflineMapManager by lazy { OfflineMapManager(this) }

    /** Process-lifetime scope for background work that must outlive any screen. */
    val applicationScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Runs on the application scope, a lifetime above any screen. */
    val gpsTurnCoordinator: GpsTurnCoordinator by lazy { GpsTurnCoordinator(applicationScope) }
    val pushNotifications: PushNotifications by lazy {
        // The lambda reads the stored mode each time PushNotifications invokes it, so a later
        // setDemo is seen without recreating it.
        PushNotifications(this, remoteRepository, applicationScope) { modeStore.isDemo() }
    }

    /**
     * Only these two start eagerly; creating pushNotifications also builds remoteRepository.
     */
    override fun onCreate() {
        super.onCreate()
        // Watch internet availability for the whole process.
        internetConnection.start()
        // Start push notification handling.
        pushNotifications.start()
    }
}
