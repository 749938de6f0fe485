/*
 * Hosts the delivery app's Compose UI and connects a DeliveryViewModel, the application's
 * offline-map manager and an appearance store to the callbacks of BandiApp. Notification taps with
 * the OPEN_ORDERS action, whether they arrive in onCreate or onNewIntent, bump a counter that a
 * LaunchedEffect turns into a call to openOrdersRoot. Lifecycle start and stop are forwarded to
 * the model as foreground and background. Permission requests for notifications and location first
 * store the requesting driver's id in saveable state, so the result callback knows which driver
 * asked. Settings, panel and dialer intents go through openExternal, which shows a message when
 * nothing can handle them.
 */
package com.bravatro.delivery

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.bravatro.delivery.ui.BandiApp
import com.bravatro.delivery.ui.BandiAppearanceStore

class MainActivity : ComponentActivity() {
    // Bumped on every "open orders" notification tap so the UI reacts each time.
    private var notificationOpen by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent?.action == "com.bravatro.delivery.OPEN_ORDERS") {
            // The action is cleared after counting, so this Intent object no longer matches the
            // check when it is read again.
            notificationOpen++
            intent.action = null
        }
        val appearanceStore = BandiAppearanceStore(this)
        // This is computed before setContent so the system bars fit the stored appearance from the
        // first frame. It reads the night bits of the current configuration: if uiMode masked with
        // UI_MODE_NIGHT_MASK equals UI_MODE_NIGHT_YES, resolvesDark gets true.
        val initialDark = appearanceStore.read().resolvesDark(
            resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES,
        )
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = appearanceNavigationBarStyle(initialDark),
        )
        // The cast throws ClassCastException if the application is not a BandiApplication.
        val offlineMaps = (application as BandiApplication).offlineMaps
        setContent {
            var appearance by remember { mutableStateOf(appearanceStore.read()) }
            DisposableEffect(appearanceStore) {
                // The observer pushes each new appearance into Compose state. The function it
                // returns is passed to onDispose, so the subscription ends when this effect leaves
                // composition.
                val stop = appearanceStore.observe { appearance = it }
                onDispose(stop)
            }
            val darkAppearance = appearance.resolvesDark(
                isSystemInDarkTheme(),
            )
            LaunchedEffect(darkAppearance) {
                // This runs again whenever the resolved darkness flips, for example when the
                // system theme changes. The status bar stays transparent and dark in both cases.
                val style = appearanceNavigationBarStyle(darkAppearance)
                enableEdgeToEdge(
                    statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
                    navigationBarStyle = style,
                )
            }
            val model: DeliveryViewModel = viewModel()
            val state = model.state.collectAsStateWithLifecycle().value
            val offlineMapState = offlineMaps.state.collectAsStateWithLifecycle().value
            val currentDriver = state.currentDriver
            // This effect runs on first composition and again whenever the driver id, the
            // signed-in flag or the demo flag changes, pausing every offline download each time.
            LaunchedEffect(currentDriver?.id, state.authenticated, state.isDemo) {
                offlineMaps.pauseAllForAccountChange()
            }
            val lifecycleOwner = LocalLifecycleOwner.current
            LaunchedEffect(notificationOpen) {
                // The first composition runs with 0 and is skipped here. Each later tap gives a
                // new key, so even repeated taps reopen the orders root.
                if (notificationOpen > 0) {
                    model.openOrdersRoot()
                }
            }
            DisposableEffect(lifecycleOwner, model) {
                val observer = LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_START) model.onForeground()
                    if (event == Lifecycle.Event.ON_STOP) model.onBackground()
                }
                lifecycleOwner.lifecycle.addObserver(observer)
                if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    model.onForeground()
                }
                onDispose {
                    lifecycleOwner.lifecycle.removeObserver(observer)
                    // Leaving composition counts as going to the background, so foreground and
                    // background stay paired.
                    model.onBackground()
                }
            }

            // This is rememberSaveable so the pending driver id survives recreation of the
            // activity while the system permission dialog is showing.
            var pendingGpsDriver by rememberSaveable { mutableStateOf<String?>(null) }
            var pendingNotificationActor by rememberSaveable { mutableStateOf<String?>(null) }
            val notificationPermission = rememberLauncherForActivityResult(
                ActivityResultContracts.RequestPermission(),
            ) { granted ->
                val expected = pendingNotificationActor
                // The pending id is cleared before the checks, so one result is acted on at most
                // once.
                pendingNotificationActor = null
                // A result is dropped when no request was pending or when the user has signed out
                // since the request.
                if (expected == null || !state.authenticated) return@rememberLauncherForActivityResult
                // Ignore the result if another driver is active by now.
                if (state.currentDriver?.id != expected || !state.notificationAvailable) {
                    return@rememberLauncherForActivityResult
                }
                if (granted) {
                    model.enableNotifications()
                } else {
                    model.showMessage("Los avisos siguen desactivados. Puedes permitirlos en los ajustes de notificaciones de Android.")
                }
            }

            val gpsPermissions = rememberLauncherForActivityResult(
                ActivityResultContracts.RequestMultiplePermissions(),
            ) {
                val driverId = pendingGpsDriver
                // The grant map passed in is ignored. hasLocationPermission decides instead, so
                // holding either coarse or fine location is enough to start tracking.
                pendingGpsDriver = null
                if (driverId != null && hasLocationPermission()) {
                    model.startTracking(driverId)
                } else {
                    model.showMessage("El GPS necesita permiso de ubicación. Puedes activarlo desde los ajustes de la app.")
                }
            }

            BandiApp(
                state = state,
                offlineMapState = offlineMapState,
                appearance = appearance,
                onSetAppearance = appearanceStore::save,
                onRefreshOfflineMaps = offlineMaps::refresh,
                onDownloadOfflineArea = offlineMaps::downloadArea,
                onDownloadOfflineRoute = offlineMaps::downloadRoute,
                onPauseOfflineDownload = offlineMaps::pause,
                onResumeOfflineDownload = offlineMaps::resume,
                onDeleteOfflineArea = offlineMaps::delete,
                onSetOfflineAllowMetered = offlineMaps::setAllowMetered,
                onSwitchDriver = model::selectDriver,
                onResetDemo = model::resetDemo,
                onToggleConnection = model::toggleConnection,
                onUseDemo = model::useDemo,
                onLogin = model::login,
                onRefresh = model::refresh,
                onLogout = model::logout,
                onSelectDelivery = model::selectDelivery,
                onPerformAction = model::performAction,
                onReportIncident = model::reportIncident,
                onSyncPending = model::syncPending,
                onRequestRoute = { model.requestNavigation(it, false) },
                onSetGuidance = model::setGuidance,
                onArrive = model::arrive,
                onPauseNavigationDisplay = model::pauseNavigationDisplay,
                onEnableNotifications = {
                    if (state.authenticated && state.notificationAvailable && !state.notificationBusy) {
                        // Below Android 13 there is no runtime notification permission, so the
                        // model is enabled directly. The same happens on newer versions when the
                        // permission is already granted.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                            ContextCompat.checkSelfPermission(
                                this@MainActivity,
                                Manifest.permission.POST_NOTIFICATIONS,
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            // The id is recorded so the result callback can ignore a grant that
                            // arrives after another driver became active.
                            pendingNotificationActor = state.currentDriver?.id
                            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                        } else {
                            model.enableNotifications()
                        }
                    }
                },
                onDisableNotifications = model::disableNotifications,
                onOpenWifiSettings = {
                    val action = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // From Android 10 on, a settings panel opens over the app. Older versions
                        // open the full wireless settings screen.
                        Settings.Panel.ACTION_INTERNET_CONNECTIVITY
                    } else {
                        Settings.ACTION_WIRELESS_SETTINGS
                    }
                    openExternal(Intent(action)) {
                        model.showMessage("Abre los ajustes del teléfono para conectar Wi-Fi o activar datos móviles.")
                    }
                },
                onOpenAppSettings = {
                    openExternal(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))) {
                        model.showMessage("Abre Ajustes → Aplicaciones → Bandi Delivery → Permisos → Ubicación y permite ubicación precisa.")
                    }
                },
                onOpenLocationSettings = {
                    openExternal(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) {
                        model.showMessage("Abre los ajustes de ubicación del teléfono y comprueba que esté activada.")
                    }
                },
                onCallDelivery = { delivery ->
                    openExternal(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", delivery.phone, null))) {
                        model.showMessage("No hay una aplicación de teléfono disponible en este dispositivo.")
                    }
                },
                onStartTracking = {
                    val driver = state.currentDriver
                    if (driver != null) {
                        val missing = mutableListOf<String>()
                        if (!hasLocationPermission()) {
                            // Both permissions are requested together, but only when neither is
                            // held. If either one is already granted, tracking starts without a
                            // prompt.
                            missing.add(Manifest.permission.ACCESS_COARSE_LOCATION)
                            missing.add(Manifest.permission.ACCESS_FINE_LOCATION)
                        }
                        if (missing.isEmpty()) {
                            model.startTracking(driver.id)
                        } else {
                            // This is stored before launch so the result callback can start
                            // tracking for the same driver.
                            pendingGpsDriver = driver.id
                            gpsPermissions.launch(missing.toTypedArray())
                        }
                    }
                },
                onStopTracking = model::stopTracking,
                onClearMessage = model::clearMessage,
            )
        }
    }

    /**
     * In dark mode the navigation bar gets a fixed dark color. In light mode it gets a light
     * color, with black given as the scrim for dark mode.
     */
    private fun appearanceNavigationBarStyle(dark: Boolean): SystemBarStyle = if (dark) {
        SystemBarStyle.dark(Color.rgb(35, 39, 34))
    } else {
        SystemBarStyle.light(Color.rgb(255, 253, 250), Color.BLACK)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this new Intent instead of the one the
        // activity was started with.
        setIntent(intent)
        if (intent.action == "com.bravatro.delivery.OPEN_ORDERS") {
            // This runs on an existing instance, and the increment triggers the orders
            // LaunchedEffect in the content that is already composed.
            notificationOpen++
            intent.action = null
        }
    }

    /**
     * Returns true when either fine or coarse location is granted. Coarse location alone is
     * enough.
     */
    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED

    private fun openExternal(intent: Intent, onUnavailable: () -> Unit) {
        // Only ActivityNotFoundException and SecurityException fall back to onUnavailable. Any
        // other exception propagates to the caller.
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            onUnavailable()
        } catch (_: SecurityException) {
            onUnavailable()
        }
    }
}
