/*
 * The start host: Robolectric stands in for Android TV and starts MainActivity as the launcher
 * would, with TvStandIn as the TV's hardware and system screens. Run it with
 *   mvn -q test-compile exec:java
 * It prints the screen's texts when they change and what the app asks the system to open, and reads
 * commands from standard input until it ends: "click <text>", "type <field label>=<text>",
 * "shot <file.png>", "quit". The phone API listens on port 8447 while a secure session is enabled.
 */
package com.obleria.tv.host

import com.obleria.tv.MainActivity
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

fun main() {
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    val result = JUnitCore.runClasses(AppHost::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {
    @Test fun run() {
        TvStandIn.install()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val input = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            System.`in`.bufferedReader().forEachLine { input.put(it.trim()) }
            input.put("quit")
        }
        println("host: MainActivity started; commands: click <text>, type <label>=<text>, shot <file.png>, quit")
        var shown = emptyList<String>()
        while (true) {
            Thread.sleep(16)
            Screen.advance(16) // the main looper follows real time: SystemClock moves, frames and posted work run
            TvStandIn.answer(controller).forEach { println("host: $it") }
            val texts = Screen.texts(activity)
            if (texts != shown) { println("screen: " + texts.joinToString(" | ")); shown = texts }
            val cmd = input.poll() ?: continue
            runCatching {
                when {
                    cmd == "quit" -> { controller.pause().stop().destroy(); println("host: bye"); return }
                    cmd.startsWith("click ") -> Screen.click(activity, cmd.removePrefix("click "))
                    cmd.startsWith("type ") && "=" in cmd -> cmd.removePrefix("type ").split("=", limit = 2).let { Screen.type(activity, it[0], it[1]) }
                    cmd.startsWith("shot ") -> println("host: saved " + Screen.screenshot(activity, File(cmd.removePrefix("shot "))))
                    cmd.isNotEmpty() -> println("host: commands are click <text>, type <label>=<text>, shot <file.png>, quit")
                }
            }.onFailure { println("host: ${it.message}") }
        }
    }
}
