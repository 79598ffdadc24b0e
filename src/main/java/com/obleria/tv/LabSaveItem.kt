/*
 * Renders one lazy-list panel where the user enters a profile name, optional before and after
 * delay estimates and notes, then saves them or exports a diagnostic report. Every state holder is
 * passed in by the caller, so the fields edit shared state rather than keeping their own. Saving
 * checks the inputs first, then runs saveCalibration in a coroutine on the given scope. Exporting
 * builds the report text, stores it on the activity, then opens a file picker.
 */
package com.obleria.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obleria.audio.AudioEnvironment
import com.obleria.audio.CalibrationMeasurement

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * correction, independent, routes and profiles are never edited here; they are only handed on to
 * saveCalibration, and profiles also feeds the report.
 */
internal class LabSaveItem(
    private val activity: MainActivity,
    private val name: MutableState<String>,
    private val before: MutableState<String>,
    private val after: MutableState<String>,
    private val notes: MutableState<String>,
    private val scope: CoroutineScope,
    private val correction: MutableIntState,
    private val independent: MutableState<Boolean>,
    private val routes: MutableState<String>,
    private val profiles: MutableState<List<CalibrationMeasurement>>,
) {
    @Composable
    fun LazyItemScope.Content() {
        activity.Panel("Save before / after observations") {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // take(80) truncates instead of rejecting, so a pasted 100-character name keeps
                // its first 80 characters.
                OutlinedTextField(value = name.value, onValueChange = { name.value = it.take(80) }, label = { Text("Profile/test name") }, modifier = Modifier.weight(1f), singleLine = true)
                // The number keyboard does not stop text such as "1.5" or "12a"; such values are
                // only rejected when saving. A six-character cap still allows "-12000".
                OutlinedTextField(value = before.value, onValueChange = { before.value = it.take(6) }, label = { Text("Before ms") }, modifier = Modifier.weight(1f), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
                OutlinedTextField(value = after.value, onValueChange = { after.value = it.take(6) }, label = { Text("After ms") }, modifier = Modifier.weight(1f), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
            }
            // Notes are capped at 2000 characters and are never validated.
            OutlinedTextField(value = notes.value, onValueChange = { notes.value = it.take(2000) }, label = { Text("Conditions and observations (optional)") }, modifier = Modifier.fillMaxWidth())
            Text("Blank means unknown. Numbers are your estimates, not sensor measurements; positive means Bluetooth is later.", fontSize = 14.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // A name is required; observations may be blank, otherwise they must be whole numbers.
                activity.TvButton({
                    // For example, name "Soundbar", before "" and after "-40" passes, while before
                    // "1.5" fails. The save runs asynchronously, so this click returns before it
                    // finishes.
                    if (name.value.isBlank() || (before.value.isNotBlank() && before.value.toIntOrNull() == null) || (after.value.isNotBlank() && after.value.toIntOrNull() == null)) activity.record("Enter a profile name and valid whole-number observations, or leave unknown observations blank.") else scope.launch { saveCalibration(activity, name, correction, before, after, independent, notes, routes, profiles) }
                }) { Text("Save observation") }
                // exportText is assigned before the picker opens, using a timestamped file name.
                // Any exception from launch is recorded as a message instead of propagating.
                activity.TvButton({ activity.exportText = activity.calibrations.report(AudioEnvironment.read(activity), profiles.value, activity.lab.routeStatus()); runCatching { activity.exportReport.launch("obleria-diagnostic-${System.currentTimeMillis()}.json") }.onFailure { activity.record("No TV file picker. Use paired phone GET /v1/report to export this report.") } }) { Text("Export report") }
            }
        }
    }
}
