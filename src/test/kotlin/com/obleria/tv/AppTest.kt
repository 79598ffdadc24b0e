package com.obleria.tv

import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import com.obleria.tv.host.Screen
import com.obleria.tv.host.TvStandIn
import java.net.Socket
import kotlin.coroutines.ContinuationInterceptor
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

/** Starts MainActivity as the launcher does, on the TV stand-in, and drives it through its screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    @Before fun launch() {
        // Compose keeps one UI dispatcher per JVM, bound to the first test's Choreographer, which
        // Robolectric replaces for each test: point it at this test's, or nothing recomposes.
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        listOf(ui, ui.frameClock).forEach { ReflectionHelpers.setField(it, "choreographer", Choreographer.getInstance()) }
        ReflectionHelpers.setField(ui, "scheduledTrampolineDispatch", false)
        ReflectionHelpers.setField(ui, "scheduledFrameDispatch", false)
        TvStandIn.install()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        Screen.advance()
    }

    @After fun leave() {
        controller.pause().stop().destroy()
    }

    fun texts() = Screen.texts(activity)
    fun shows(text: String) = texts().any { text in it }
    fun click(text: String) = Screen.click(activity, text)
    fun type(label: String, value: String) = Screen.type(activity, label, value)
    fun status() = texts()[8]

    /** The listener's socket closes as the accept thread wakes, a moment after the server closes it. */
    fun portCloses() = waitFor("port ${CompanionServer.PORT} to close", system = false) {
        runCatching { Socket("127.0.0.1", CompanionServer.PORT).close() }.isFailure
    }

    /** Lets real and looper time pass, the system answering unless told not to, until [done] holds. */
    fun waitFor(what: String, system: Boolean = true, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; screen: ${texts()}" }
            Thread.sleep(5)
            Screen.advance(16)
            if (system) TvStandIn.answer(controller)
        }
    }
}
