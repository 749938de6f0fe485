package com.bravatro.delivery.offline

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.bravatro.delivery.core.RoutePoint
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class OfflineMapManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var maps: OfflineMapManager
    private val regions get() = maps.state.value.regions

    @Before
    fun start() {
        ShadowStatFs.registerStats(context.filesDir, 200_000, 100_000, 100_000)
    }

    private fun network(wifi: Boolean) {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val type = if (wifi) ConnectivityManager.TYPE_WIFI else ConnectivityManager.TYPE_MOBILE
        shadowOf(connectivity).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED),
        )
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(if (wifi) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    private fun run(millis: Long = 60_000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun open(wifi: Boolean) {
        network(wifi)
        maps = OfflineMapManager(context)
        maps.initialize()
        run()
    }

    @Test
    fun savesAnAreaAndARouteUpToThreeMapsAndDeletesThem() {
        open(wifi = true)
        maps.downloadArea(18.47, -69.9, 5)
        run()
        val area = regions.single()
        assertEquals("Zona de reparto · 5 km", area.name)
        assertEquals(OfflineMapRegionStatus.COMPLETE, area.status)
        assertEquals(1f, area.progress)
        assertTrue(area.downloadedBytes > 0)
        maps.downloadRoute(listOf(RoutePoint(18.47, -69.9), RoutePoint(18.52, -69.85)))
        run()
        maps.downloadArea(18.6, -69.9, 2)
        run()
        assertEquals(listOf("Zona de reparto · 2 km", "Mapa del trayecto", "Zona de reparto · 5 km"), regions.map { it.name })
        assertTrue(regions.all { it.status == OfflineMapRegionStatus.COMPLETE })

        maps.downloadArea(18.7, -69.9, 2)
        assertEquals("Puedes guardar hasta 3 mapas. Elimina uno para continuar.", maps.state.value.error)
        assertEquals(3, regions.size)
        maps.delete(area.id)
        run()
        assertEquals(listOf("Zona de reparto · 2 km", "Mapa del trayecto"), regions.map { it.name })

        // Opened again, the manager lists the kept maps as complete.
        open(wifi = true)
        assertEquals(2, regions.count { it.status == OfflineMapRegionStatus.COMPLETE })
    }

    @Test
    fun pausesResumesAndWaitsForMobileDataPermission() {
        open(wifi = false)
        maps.downloadArea(18.47, -69.9, 10)
        assertEquals(
            "Conecta una red Wi-Fi o Ethernet sin límite, o activa el permiso para descargar con datos móviles.",
            maps.state.value.error,
        )
        assertTrue(regions.isEmpty())

        maps.setAllowMetered(true)
        maps.downloadArea(18.47, -69.9, 10)
        run(120)
        val id = regions.single().id
        assertEquals(OfflineMapRegionStatus.DOWNLOADING, regions.single().status)
        maps.pause(id)
        val paused = regions.single()
        run()
        assertEquals(OfflineMapRegionStatus.PAUSED, regions.single().status)
        assertEquals(paused.progress, regions.single().progress)
        assertTrue(paused.progress!! < 1f)

        maps.resume(id)
        run(120)
        assertTrue(regions.single().progress!! > paused.progress!!)
        // Taking the permission back pauses the download until it is given again.
        maps.setAllowMetered(false)
        run()
        assertEquals(OfflineMapRegionStatus.PAUSED, regions.single().status)
        maps.resume(id)
        assertEquals(OfflineMapRegionStatus.PAUSED, regions.single().status)
        maps.setAllowMetered(true)
        maps.resume(id)
        run()
        assertEquals(OfflineMapRegionStatus.COMPLETE, regions.single().status)
    }
}
