/*
 * Part of the start host (and used by the tests): reads and drives the app's Compose screen under
 * Robolectric, as the TV's remote and display would, through the semantics tree.
 */
package com.obleria.tv.host

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf

@OptIn(androidx.compose.ui.InternalComposeUiApi::class, androidx.compose.ui.ExperimentalComposeUiApi::class)
object Screen {
    /** Lets the main looper run for [ms] of (fake) time so frames, recompositions and posted work happen. */
    fun advance(ms: Long = 100) {
        repeat((ms / 16).toInt().coerceAtLeast(1)) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
    }

    private fun composeRoot(activity: Activity): ViewRootForTest = find(activity.window.decorView)
        ?: error("no Compose view in ${activity.javaClass.name}")

    private fun find(v: View): ViewRootForTest? = when {
        v is ViewRootForTest -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }

    private fun nodes(activity: Activity): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        // Robolectric draws no frames, and Compose lays out invalidated parts (a lazy list's new
        // items among them) when it draws: lay them out here, as a frame would.
        val root = composeRoot(activity).also { it.measureAndLayoutForTest() }
        walk(root.semanticsOwner.unmergedRootSemanticsNode)
        return out
    }

    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text).orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText))).map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString())

    /** Every text on screen, in tree order. */
    fun texts(activity: Activity): List<String> = nodes(activity).flatMap { it.texts() }.filter { it.isNotEmpty() }

    /** The node showing [text] (exactly, else as a part), scrolling the lists as a remote would until it shows. */
    private fun reveal(activity: Activity, text: String): SemanticsNode {
        fun lookUp() = nodes(activity).let { all -> all.firstOrNull { text in it.texts() } ?: all.firstOrNull { n -> n.texts().any { text in it } } }
        lookUp()?.let { return it }
        val list = nodes(activity).firstOrNull { SemanticsProperties.VerticalScrollAxisRange in it.config }
            ?: error("'$text' is not on screen")
        val scroll = list.config[SemanticsActions.ScrollBy].action!!
        scroll(0f, -1_000_000f)
        advance(32)
        repeat(80) {
            lookUp()?.let { return it }
            scroll(0f, 200f)
            advance(32)
        }
        return lookUp() ?: error("'$text' is not on screen")
    }

    private fun SemanticsNode.up(action: androidx.compose.ui.semantics.SemanticsPropertyKey<*>): SemanticsNode? {
        var n: SemanticsNode? = this
        while (n != null && action !in n.config) n = n.parent
        return n
    }

    /** Clicks the nearest clickable node that is, or contains, [text]. */
    fun click(activity: Activity, text: String) {
        val node = reveal(activity, text).up(SemanticsActions.OnClick) ?: error("'$text' is not clickable")
        if (SemanticsProperties.Disabled in node.config) error("'$text' is disabled")
        node.config[SemanticsActions.OnClick].action!!()
        advance()
    }

    /** Replaces the text of the field labelled [label] with [value]. */
    fun type(activity: Activity, label: String, value: String) {
        val node = reveal(activity, label).up(SemanticsActions.SetText) ?: error("'$label' is not a text field")
        node.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        advance()
    }

    /** Draws the window's decor view into a PNG (needs @GraphicsMode(NATIVE) for real pixels). */
    fun screenshot(activity: Activity, file: File): File {
        val v = activity.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
