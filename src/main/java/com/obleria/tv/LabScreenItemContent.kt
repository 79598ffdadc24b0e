/*
 * Builds one lazy-list row from items[index], showing the measurement's stored values and a button
 * that passes its correction to updateDelay with the shared correction and correctionText states.
 * Those states are passed in, so the loaded value reaches whichever screen owns them.
 */
package com.obleria.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

import com.obleria.audio.CalibrationMeasurement

/** Lazy list row showing one saved calibration measurement. */
class LabScreenItemContent(
    private val items: List<CalibrationMeasurement>,
    private val activity: MainActivity,
    private val correction: MutableIntState,
    private val correctionText: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
            val measurement = items[index]
            activity.Panel(measurement.name) {
                // A null beforeMs or afterMs prints as "unknown" through the elvis operator.
                Text("Correction ${measurement.correctionMs} ms · Before ${measurement.beforeMs ?: "unknown"} · After ${measurement.afterMs ?: "unknown"} · ${measurement.build}")
                Text(measurement.notes, fontSize = 14.sp)
                // The button is disabled while activity.running is true, so a saved correction
                // cannot be loaded during a test.
                activity.TvButton({
                    // Only loads the value; it is applied when the next test starts.
                    updateDelay(correction, correctionText, measurement.correctionMs)
                    activity.record("Saved correction loaded; start a test to use it.")
                }, enabled = !activity.running) { Text("Use this correction later") }
            }
    }
}
