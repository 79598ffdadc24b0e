/*
 * Persists the current calibration form as a CalibrationMeasurement through activity.calibrations.
 * It then reloads the stored list into profiles and reports the save through activity.record.
 * Because it is a suspend function, it must be called from a coroutine.
 */
package com.obleria.tv

import android.os.Build

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.obleria.audio.CalibrationMeasurement

suspend fun saveCalibration(
    activity: MainActivity,
    name: MutableState<String>,
    correction: MutableIntState,
    before: MutableState<String>,
    after: MutableState<String>,
    independent: MutableState<Boolean>,
    notes: MutableState<String>,
    routes: MutableState<String>,
    profiles: MutableState<List<CalibrationMeasurement>>,
) {
    activity.calibrations.save(
        CalibrationMeasurement(
            name = name.value,
            correctionMs = correction.intValue,
            beforeMs = before.value.toIntOrNull(),
            afterMs = after.value.toIntOrNull(),
            notes = "Mode: ${if (independent.value) "two outputs" else "A/V"}. ${notes.value}. Routes: ${routes.value}",
            build = Build.DISPLAY,
        ),
    )
    // Profiles are read back from the store after the save instead of being appended locally, so
    // the list shows whatever the store kept.
    profiles.value = activity.calibrations.load()
    activity.record("Calibration saved locally. The most recent 30 profiles are retained.")
}
