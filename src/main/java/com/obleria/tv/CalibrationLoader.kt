/*
 * Delegates loading calibration measurements to the activity's calibrations object, suspending
 * until done.
 */
package com.obleria.tv

import com.obleria.audio.CalibrationMeasurement

private class CalibrationLoader(
    private val activity: MainActivity,
) {
    suspend fun load(): List<CalibrationMeasurement> =
        activity.calibrations.load()
}
