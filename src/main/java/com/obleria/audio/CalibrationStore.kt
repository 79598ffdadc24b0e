/*
 * Persists user-entered audio calibration measurements as one JSON array string in a preferences
 * store and builds an exportable JSON report from them. load and save both go through decode, and
 * save and report both go through encode. save reads, appends and trims inside a single edit
 * block. A stored value that cannot be parsed is read as an empty history.
 */
package com.obleria.audio

import android.content.Context

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import kotlinx.coroutines.flow.first

import org.json.JSONArray
import org.json.JSONObject

class CalibrationStore(private val context: Context) {
    /**
     * The whole history lives under this one string key, so every save rewrites the full array.
     */
    private val key = stringPreferencesKey("profiles_v1")

    /**
     * A missing key falls back to "[]", so a fresh install loads an empty list rather than
     * failing.
     */
    suspend fun load(): List<CalibrationMeasurement> = decode(context.calibrationData.data.first()[key] ?: "[]")

    /**
     * The read, append and write all happen inside one edit transaction, so two overlapping saves
     * cannot both start from the same old list. Only the newest 30 entries are kept: with 30
     * stored, adding one gives 31 and takeLast drops the oldest.
     */
    suspend fun save(measurement: CalibrationMeasurement) {
        context.calibrationData.edit { preferences ->
            val values = decode(preferences[key] ?: "[]") + measurement
            preferences[key] = encode(values.takeLast(30)).toString()
        }
    }

    /**
     * Removing the key makes the next load fall back to "[]", which gives an empty history.
     */
    suspend fun clear() {
        context.calibrationData.edit { preferences -> preferences.remove(key) }
    }

    /**
     * Returns the report as JSON text indented by two spaces per level. The profiles array uses
     * the same encoding as storage, so the report's profiles field looks exactly like what is
     * saved.
     */
    fun report(environment: AudioEnvironment, measurements: List<CalibrationMeasurement>, routeStatus: String) = JSONObject()
        .put("reportVersion", 1)
        .put("generatedAtEpochMs", System.currentTimeMillis())
        .put("device", environment.json())
        .put("appTestRoutes", routeStatus)
        .put("measurementMethod", "User-entered estimates; not automatic acoustic measurements")
        .put("correctionConvention", "Positive delays app Bluetooth tone; negative delays app internal tone. A/V mode uses audio/flash respectively.")
        .put("scope", "App test only; no system audio delay, Netflix or YouTube modification")
        .put("profiles", encode(measurements))
        .toString(2)

    /**
     * Null before/after values are written as JSONObject.NULL so that decode's isNull checks turn
     * them back into null.
     */
    private fun encode(items: List<CalibrationMeasurement>): JSONArray = JSONArray().also { array -> items.forEach { array.put(JSONObject().put("id", it.id).put("name", it.name).put("correctionMs", it.correctionMs).put("beforeMs", it.beforeMs ?: JSONObject.NULL).put("afterMs", it.afterMs ?: JSONObject.NULL).put("notes", it.notes).put("build", it.build)) } }
    /**
     * Any parse or missing-field error anywhere discards the whole array and returns an empty
     * list. A following save then stores only the new measurement.
     */
    private fun decode(json: String): List<CalibrationMeasurement> = runCatching {
        val array = JSONArray(json)
        List(array.length()) { index ->
            val item = array.getJSONObject(index)
            CalibrationMeasurement(item.getLong("id"), item.getString("name"), item.getInt("correctionMs"), if (item.isNull("beforeMs")) null else item.getInt("beforeMs"), if (item.isNull("afterMs")) null else item.getInt("afterMs"), item.getString("notes"), item.getString("build"))
        }
    }.getOrDefault(emptyList())
}
