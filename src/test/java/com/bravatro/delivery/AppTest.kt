package com.bravatro.delivery

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.Choreographer
import android.view.View
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import androidx.work.impl.WorkManagerImpl
import com.bravatro.delivery.data.remote.RemoteDeliveryRepository
import com.bravatro.delivery.location.LiveLocationStore
import com.bravatro.delivery.stubs.keystore.SoftwareAndroidKeyStore
import com.bravatro.delivery.stubs.server.DeliveryServer
import com.google.firebase.FirebaseApp
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Runs the app from its start under Robolectric: the stand-in delivery server on 127.0.0.1 (one per
 * test class, started before the app builds its repository), the app's server setting pointed at
 * it, the keystore stand-in, then MainActivity; the screen is read and used through its semantics.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    companion object {
        lateinit var server: DeliveryServer

        @BeforeClass @JvmStatic fun startServer() {
            server = DeliveryServer.start()
            System.setProperty("bandi.delivery.baseUrl", server.baseUrl)
            SoftwareAndroidKeyStore.register()
        }

        @AfterClass @JvmStatic fun stopServer() {
            server.close()
            System.clearProperty("bandi.delivery.baseUrl")
        }
    }

    val app: BandiApplication get() = RuntimeEnvironment.getApplication() as BandiApplication
    lateinit var activity: MainActivity

    /**
     * Each test is a new process for the app: what the process keeps once (its repository, GPS
     * store, view-model factory, WorkManager, FirebaseApp) starts over with the next test's application.
     */
    @After fun endProcess() {
        fun reset(owner: Class<*>, field: String) = owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        reset(RemoteDeliveryRepository::class.java, "instance")
        reset(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance")
        reset(WorkManagerImpl::class.java, "sDefaultInstance")
        WorkManagerImpl.setDelegate(null)
        (FirebaseApp::class.java.getDeclaredField("apps").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        LiveLocationStore.clearSavedLocations()
    }

    /** The phone is on a network with validated Internet access, then the launcher opens the app. */
    fun start() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        resumeComposeDispatchers()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
    }

    /**
     * Compose keeps its main-thread dispatchers for the whole JVM. A test that ended while one had
     * its run posted (Robolectric empties the main looper between tests) leaves it waiting for that
     * run forever, and no screen after it would recompose: it gets its frame run again.
     */
    private fun resumeComposeDispatchers() {
        val callback = AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback").apply { isAccessible = true }
        for (context in listOf(AndroidUiDispatcher.Main, AndroidUiDispatcher.CurrentThread)) {
            val dispatcher = context[ContinuationInterceptor] as AndroidUiDispatcher
            dispatcher.choreographer.postFrameCallback(callback.get(dispatcher) as Choreographer.FrameCallback)
        }
    }

    private val frame = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))

    /**
     * Lets the main thread run what is due, a frame's time on, then draws the window: Compose
     * measures and places what changed when it draws, which Robolectric never does by itself.
     */
    fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        windows().forEach { it.draw(frame) }
    }

    /** The app's open windows, topmost first: a dialog or sheet over the activity's window. */
    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<View> = Class.forName("android.view.WindowManagerGlobal").run {
        getDeclaredField("mViews").apply { isAccessible = true }.get(getMethod("getInstance").invoke(null)) as List<View>
    }.reversed()

    private fun rootOf(view: View): RootForTest? = view as? RootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { rootOf(group.getChildAt(it)) } }

    fun nodes(): List<SemanticsNode> = windows().mapNotNull(::rootOf).flatMap { tree(it.semanticsOwner.rootSemanticsNode) }

    private fun tree(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { tree(it) }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    fun await(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what; screen: ${texts()}" }
            Thread.sleep(20)
        }
    }

    fun awaitText(text: String) = await("\"$text\"") { texts().any { it.contains(text) } }

    fun awaitGone(text: String) = await("\"$text\" gone") { texts().none { it.contains(text) } }

    /** Clicks the first element, in the topmost window that has one, whose own (merged) texts or descriptions hold [label]; with [after], the first one after that text. */
    fun click(label: String, after: String? = null) {
        fun target() = nodes().dropWhile { node -> after != null && node.texts().none { it.contains(after) } }
            .firstOrNull { node -> node.config.getOrNull(SemanticsActions.OnClick) != null && node.texts().any { it.contains(label) } }
        // A button stays disabled while the app is busy with the step before.
        await("enabled \"$label\"") { target()?.config?.contains(SemanticsProperties.Disabled) == false }
        target()!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Clicks the screen's one switch, which has no text of its own. */
    fun toggle() {
        await("a switch") { nodes().any { it.config.contains(SemanticsProperties.ToggleableState) } }
        nodes().first { it.config.contains(SemanticsProperties.ToggleableState) }.config[SemanticsActions.OnClick].action!!()
        idle()
    }

    fun type(label: String, value: String) {
        awaitText(label)
        val node = nodes().first { node -> node.config.getOrNull(SemanticsActions.SetText) != null && node.texts().any { it.contains(label) } }
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }
}
