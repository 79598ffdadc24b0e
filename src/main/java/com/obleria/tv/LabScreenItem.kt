/*
 * Renders one lazy-list item that drives a paired audio and flash timing test: instructions, an
 * animated dot on a track, buttons to toggle separate outputs, start and stop, and status text.
 * Phase, the separate-output flag, the correction and the route text come in as hoisted Compose
 * state, while the running flag, the lab and the record log live on the activity. A test is marked
 * running only after the lab starts without throwing, and Stop closes the lab before clearing the
 * running flag and route text.
 */
package com.obleria.tv

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holding state objects rather than plain values means reads during composition and drawing pick
 * up changes made elsewhere.
 */
class LabScreenItem(private val activity: MainActivity, private val canRequestIndependent: Boolean, private val phase: MutableFloatState, private val independent: MutableState<Boolean>, private val correction: MutableIntState, private val routes: MutableState<String>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        with(scope) {
           activity.Panel("Hear the gap. Record the evidence.", {
                Text(
                    "Use a comfortable volume. Begin at 0 ms. Compare the click on each speaker, then both. Positive observed lag means Bluetooth is later. Repeat after each TV audio-setting change."
                )
                Canvas(
                    Modifier.fillMaxWidth().height(95.dp).background(Color(0xFF091321), RoundedCornerShape(16.dp))
                ) {
                    drawLine(Color(0xFF355270), Offset(24f, size.height / 2f), Offset(size.width - 24f, size.height / 2f), 4f)
                    // The dot flashes only while the phase is in its first 6 percent (below 0.06)
                    // and a test is running.
                    val flash = activity.running && phase.floatValue < 0.06f
                    // The x position maps phase 0 to 24 px and phase 1 to width minus 24 px,
                    // matching the line ends; with a width of 1000 and phase 0.5 the dot sits at
                    // 24 + 952 × 0.5 = 500.
                    drawCircle(
                        if (flash) Mint else Color(0xFF355270), if (flash) 28f else 18f,
                        Offset(24f + (size.width - 48f) * phase.floatValue, size.height / 2f)
                    )
                }
                Text(
                    if (activity.running) "Click / flash every 2 seconds · app timing reference" else "Stopped · click / flash every 2 seconds",
                    color = Mint
                )
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The toggle is locked while running, and it stays enabled when already on
                    // even if separate outputs are unsupported, so it can still be switched off.
                    activity.TvButton({ independent.value = !independent.value }, !activity.running && (canRequestIndependent || independent.value), { Text("Request separate outputs: ${if (independent.value) "On" else "Off"}") })
                    activity.TvButton(
                        {
                            // Any exception from start is caught and logged with its message, and
                            // running is set only on success, with the start result passed to
                            // record.
                            runCatching { activity.lab.start(correction.intValue, independent.value) }
                                .onSuccess { activity.running = true; activity.record(it) }
                                .onFailure { activity.record("Test unavailable: ${it.message}") }
                        },
                        !activity.running && (!independent.value || canRequestIndependent), { Text("Start paired test") })
                    // Stop is enabled only while running.
                    activity.TvButton({ activity.lab.close(); activity.running = false; routes.value = "No test is playing"; activity.record("Test stopped.") }, activity.running, { Text("Stop") })
                }
                Text(
                    if (independent.value) "Two app-owned tracks request internal + Bluetooth separately. Actual routes must differ for independent delay to be meaningful. Firmware can ignore the preference."
                    else "A/V mode plays on the default system route. Positive correction delays audio; negative correction delays the flash. Screen and sound include hardware latency."
                )
                if (!canRequestIndependent) Text("Two-output experiment unavailable: Android must expose both an internal speaker and a Bluetooth media output.", color = Color(0xFFFFD58C), fontSize = 14.sp)
                Text(routes.value, fontSize = 15.sp)
                // The lab warning is read and shown only while a test is running.
                if (activity.running) Text(activity.lab.warning, color = Color(0xFFFFD58C), fontSize = 14.sp)
            })
        }
    }
}
