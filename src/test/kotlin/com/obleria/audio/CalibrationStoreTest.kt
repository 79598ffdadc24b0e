package com.obleria.audio

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CalibrationStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private val store = CalibrationStore(context)
    private fun measurement(name: String, correction: Int = 0) = CalibrationMeasurement(name = name, correctionMs = correction, beforeMs = null, afterMs = 12, notes = "n", build = "b")

    @Before fun empty() = runBlocking { store.clear() }

    @Test fun savedProfilesComeBackAndOnlyTheNewestThirtyStay() = runBlocking {
        val first = measurement("first", -40)
        store.save(first)
        assertEquals(listOf(first), store.load())
        (1..30).forEach { store.save(measurement("p$it")) }
        val kept = store.load()
        assertEquals(30, kept.size)
        assertEquals("p1", kept.first().name)
        assertEquals(30, kept.map { it.id }.toSet().size)
        store.clear()
        assertEquals(emptyList<CalibrationMeasurement>(), store.load())
    }

    @Test fun malformedStoredProfilesReadAsEmpty() = runBlocking {
        context.calibrationData.edit { it[stringPreferencesKey("profiles_v1")] = """[{"id":1,"name":"x"}]""" }
        assertEquals(emptyList<CalibrationMeasurement>(), store.load())
    }

    @Test fun theReportCarriesDeviceRoutesAndProfiles() {
        val report = JSONObject(store.report(AudioEnvironment.read(context), listOf(measurement("tv", 30)), "No test is playing"))
        assertEquals(1, report.getInt("reportVersion"))
        assertEquals("No test is playing", report.getString("appTestRoutes"))
        assertTrue(report.getJSONObject("device").has("outputs"))
        val profile = report.getJSONArray("profiles").getJSONObject(0)
        assertEquals(30, profile.getInt("correctionMs"))
        assertTrue(profile.isNull("beforeMs"))
    }

    @Test fun delayPlanDelaysBluetoothForPositiveAndInternalForNegativeWithinRange() {
        assertEquals(DelayPlan(120, 0, 120), DelayPlan.from(120))
        assertEquals(DelayPlan(-80, 80, 0), DelayPlan.from(-80))
        assertEquals(DelayPlan(500, 0, 500), DelayPlan.from(900))
        assertEquals(DelayPlan(-500, 500, 0), DelayPlan.from(-501))
    }
}
