/*
 * Drives OfflineMapManager directly with a validated internet connection and mobile data allowed.
 * It checks that a finished area is still complete after reopening the manager. It checks that
 * asking for the same area again, or asking for any area when free space is low, is refused with
 * an error and adds no region. It also checks that withdrawing metered data pauses a running
 * download until it is allowed again.
 */
package com.bravatro.delivery.offline

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs

/** The manager's rules beyond the screen's job (OfflineMapsAppTest): on mobile data, which it is allowed. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class OfflineMapManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var maps: OfflineMapManager
    private val regions get() = maps.state.value.regions

    @Before
    fun start() {
        // Gives the files folder 200,000 blocks, with 100,000 free and available; the low-space
        // case later registers only 1,000 free for the same folder.
        ShadowStatFs.registerStats(context.filesDir, 200_000, 100_000, 100_000)
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        open()
        maps.setAllowMetered(true)
    }

    /**
     * Advances the main looper's clock by the given time, a minute by default, and runs whatever
     * falls due; downloads progress only through these calls.
     */
    private fun run(millis: Long = 60_000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun open() {
        maps = OfflineMapManager(context)
        maps.initialize()
        run()
    }

    @Test
    fun keptMapsReopenCompleteAndTheSameOrALowSpaceAreaIsRefused() {
        maps.downloadArea(18.47, -69.9, 5)
        run()
        maps.downloadArea(18.47, -69.9, 5)
        assertEquals("Esta zona ya está guardada. Reanuda o consulta su descarga.", maps.state.value.error)
        // A second manager built on the same context must find the finished region again as
        // complete.
        open()
        assertEquals(listOf(OfflineMapRegionStatus.COMPLETE), regions.map { it.status })
        ShadowStatFs.registerStats(context.filesDir, 200_000, 1_000, 1_000)
        maps.downloadArea(18.6, -69.9, 2)
        assertEquals(
            "Se necesitan al menos 200 MB libres para descargar mapas. Libera espacio y vuelve a intentarlo.",
            maps.state.value.error,
        )
        assertEquals(1, regions.size)
    }

    @Test
    fun takingMobileDataBackPausesTheDownloadUntilItIsAllowedAgain() {
        maps.downloadArea(18.47, -69.9, 10)
        // Only 120 ms of looper time passes here, so the area is still downloading when metered
        // data is withdrawn.
        run(120)
        val id = regions.single().id
        assertEquals(OfflineMapRegionStatus.DOWNLOADING, regions.single().status)
        maps.setAllowMetered(false)
        run()
        assertEquals(OfflineMapRegionStatus.PAUSED, regions.single().status)
        maps.resume(id)
        // resume does nothing while metered data is disallowed, so the region stays paused until
        // setAllowMetered(true).
        assertEquals(OfflineMapRegionStatus.PAUSED, regions.single().status)
        maps.setAllowMetered(true)
        maps.resume(id)
        run()
        assertEquals(OfflineMapRegionStatus.COMPLETE, regions.single().status)
    }
}
