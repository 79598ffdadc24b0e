package com.obleria.audio

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import java.util.concurrent.atomic.AtomicLong

/** One saved observation. Offsets are the user's estimates in ms; null means unknown. */
data class CalibrationMeasurement(
    val id: Long = nextId(),
    val name: String,
    val correctionMs: Int,
    val beforeMs: Int?,
    val afterMs: Int?,
    val notes: String,
    val build: String,
) {
    private companion object {
        private val lastId = AtomicLong()

        // Wall-clock based, and never the same twice in one process, so list keys stay unique.
        fun nextId(): Long = lastId.updateAndGet { maxOf(it + 1, System.currentTimeMillis()) }
    }
}

/** The preferences file that CalibrationStore keeps the saved profiles in. */
val Context.calibrationData: DataStore<Preferences> by preferencesDataStore(name = "calibrations")
