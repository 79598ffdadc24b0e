/*
 * Draws the controls for the audio delay correction and the two-output plan derived from it. The
 * slider, the ±10 buttons, Reset and Apply all send their new value through updateDelay along with
 * both state holders, so the number and the text entry change together. Every control is disabled
 * while activity.running is true, so the correction can only be edited between tests. DelayPlan is
 * rebuilt from correction.intValue on each recomposition, which keeps the plan text in step with
 * the displayed number.
 */
package com.obleria.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

import com.obleria.audio.DelayPlan

@Composable
fun ColumnScope.PanelContent(activity: MainActivity, correction: MutableIntState, correctionText: MutableState<String>) {
    val corr = correction.intValue
    // Only positive values get a plus added, because negative ones already carry their minus; for
    // example 40 shows "+40 ms" and -40 shows "-40 ms".
    Text(text = if (corr > 0) "+$corr ms" else "${corr} ms", color = Mint, fontSize = 32.sp)
    // With steps = 99, the -500..500 range has 101 stops spaced 10 ms apart; the dragged float is
    // rounded to an Int before it reaches updateDelay.
    Slider(
        value = corr.toFloat(),
        onValueChange = { updateDelay(correction, correctionText, it.roundToInt()) },
        enabled = !activity.running,
        valueRange = -500f..500f,
        steps = 99,
    )
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // Each step button disables itself once the correction reaches its end of the range, in
        // addition to the running check.
        activity.TvButton({ updateDelay(correction, correctionText, correction.intValue - 10) }, !activity.running && correction.intValue > -500) { Text("−10") }
        activity.TvButton({ updateDelay(correction, correctionText, correction.intValue + 10) }, !activity.running && correction.intValue < 500) { Text("+10") }
        activity.TvButton({ updateDelay(correction, correctionText, 0) }, !activity.running) { Text("Reset 0") }
        OutlinedTextField(
            value = correctionText.value,
            onValueChange = { correctionText.value = it.take(5) },
            label = { Text("Exact ms") },
            singleLine = true,
            enabled = !activity.running,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.width(150.dp),
        )
        activity.TvButton({
            // Text that is not an integer, or that lies outside -500..500, leaves the correction
            // unchanged and logs a message through record; "600" is rejected, while "-120" is
            // applied.
            val n = correctionText.value.toIntOrNull()
            if (n == null || n !in -500..500) activity.record("Enter a value between −500 and +500 ms.") else updateDelay(correction, correctionText, n)
        }, !activity.running) { Text("Apply exact value") }
    }
    val plan = DelayPlan.from(correction.intValue)
    Text("Two-output plan: internal +${plan.internalMs} ms; Bluetooth +${plan.bluetoothMs} ms. Nothing plays before test start. Stop and restart to apply a correction.")
    activity.TvButton({ }, false) { Text("Alternate heard tones") }
    Text("This cannot advance Bluetooth into the past or change another app. Your +250 ms TV setting's actual route scope must be tested on the television.", fontSize = 14.sp)
}
