/*
 * Drives the Audio Sync Lab tab under Robolectric. Before each test the stored calibrations are
 * cleared and the lab tab is opened. The tests click and type by visible labels, then check the
 * status line, the on-screen texts and the activity state. They cover the paired test in both
 * output modes, how a correction splits into audio and flash delays, the limits of the correction
 * field, saving and reloading a profile, and exporting a JSON report and a WAV recording into
 * TvStandIn.outputDir.
 */
package com.obleria.tv

import android.media.AudioDeviceInfo
import android.media.AudioManager
import com.obleria.audio.SyncLab
import com.obleria.tv.host.Screen
import com.obleria.tv.host.TvStandIn
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The 3000dp-tall window keeps more of the lab's rows on screen at once; Screen.reveal still
 * scrolls when a label is off screen.
 */
@Config(qualifiers = "w960dp-h3000dp")
class LabTest : AppTest() {
    @Before fun openLab() {
        // Clearing first means profiles saved by an earlier test can't show up here; the export
        // test relies on this for its empty profiles array.
        runBlocking { activity.calibrations.clear() }
        click("Audio Sync Lab")
    }

    /**
     * The first run uses the default single-output mode and must stop on focus loss without a Stop
     * click; the toggle then switches to two-output mode, which lists one route per track.
     */
    @Test fun pairedTestRunsInBothModesAndStopsWhenFocusIsLost() {
        click("Start paired test")
        assertTrue(status().startsWith("A/V test started"))
        waitFor("the route") { shows("A/V track → Built-in speaker") }
        assertTrue(shows("Click / flash every 2 seconds · app timing reference"))
        // This is the focus request the lab made when the test started; calling its listener with
        // AUDIOFOCUS_LOSS acts as if another app took the audio.
        val focus = shadowOf(activity.getSystemService(AudioManager::class.java)).lastAudioFocusRequest
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        waitFor("the focus loss") { status() == "Test stopped because audio focus was lost." }
        assertFalse(activity.running)

        click("Request separate outputs: Off")
        click("Start paired test")
        assertTrue(status().startsWith("Two-output test started"))
        waitFor("the routes") { shows("Internal track →") && shows("Bluetooth track →") }
        click("Stop")
        assertTrue(shows("No test is playing") && !activity.lab.isPlaying)
    }

    /**
     * A negative correction delays the flash by its size and leaves audio at zero, and a positive
     * one delays audio instead: -120 gives audio +0, flash +120 and visualDelayMs 120, while 80
     * gives audio +80, flash +0.
     */
    @Test fun correctionSignsAndTheMissingOutputRule() {
        // A separate SyncLab on the same activity, so start's returned description can be checked
        // without the UI.
        val lab = SyncLab(activity)
        assertTrue(lab.start(-120, false).endsWith("audio +0 ms, flash +120 ms."))
        assertEquals(120L, lab.visualDelayMs)
        assertTrue(lab.start(80, false).endsWith("audio +80 ms, flash +0 ms."))
        lab.close()
        val audio = activity.getSystemService(AudioManager::class.java)
        val bluetooth = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).single { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP }
        // Once the A2DP output is removed, two-output start must throw with the message naming
        // both outputs, leave nothing playing, and show the unavailable notice after a 100 ms
        // advance.
        shadowOf(audio).removeOutputDevice(bluetooth, true)
        assertEquals("Two-output mode needs both a built-in speaker and a Bluetooth output.", runCatching { lab.start(0, true) }.exceptionOrNull()?.message)
        assertFalse(lab.isPlaying)
        Screen.advance(100)
        assertTrue(shows("Two-output experiment unavailable"))
    }

    /**
     * "12a" is not a number and gets the range message; -600 is outside ±500 and leaves the
     * earlier +10 ms in place; -120 is applied, and the two-output plan moves those 120 ms onto
     * the internal output.
     */
    @Test fun correctionControlsSnapApplyAndRejectBadText() {
        click("+10")
        assertTrue("+10 ms" in texts())
        type("Exact ms", "12a")
        click("Apply exact value")
        // The minus and plus here are typographic signs, so the status must match them exactly.
        assertEquals("Enter a value between −500 and +500 ms.", status())
        type("Exact ms", "-600")
        click("Apply exact value")
        assertTrue("+10 ms" in texts())
        type("Exact ms", "-120")
        click("Apply exact value")
        assertTrue("-120 ms" in texts() && shows("Two-output plan: internal +120 ms; Bluetooth +0 ms."))
        click("Reset 0")
        assertTrue("0 ms" in texts())
    }

    /**
     * A blank name and a non-integer Before value such as 12.5 both block saving with the same
     * prompt; 40 is accepted, and the row shows After unknown because that field was never typed.
     */
    @Test fun savingChecksTheFieldsListsTheProfileAndLoadsItLater() {
        type("Exact ms", "-120")
        click("Apply exact value")
        type("Profile/test name", " ")
        click("Save observation")
        assertTrue(status().startsWith("Enter a profile name"))
        type("Profile/test name", "Soundbar")
        type("Before ms", "12.5")
        click("Save observation")
        assertTrue(status().startsWith("Enter a profile name"))
        type("Before ms", "40")
        click("Save observation")
        waitFor("the saved row") { shows("Correction -120 ms · Before 40 · After unknown") }
        click("Reset 0")
        assertTrue("0 ms" in texts())
        // After Reset sets the correction to 0, loading the saved profile must bring back -120.
        click("Use this correction later")
        assertTrue("-120 ms" in texts())
    }

    @Test fun exportReportWritesTheJsonThroughThePicker() {
        click("Export report")
        waitFor("the export") { status() == "Diagnostic report exported." }
        // Earlier runs can leave older reports in the same folder, so the newest matching file is
        // read.
        val file = TvStandIn.outputDir.listFiles()!!.filter { it.name.startsWith("obleria-diagnostic-") }.maxBy { it.lastModified() }
        val report = JSONObject(file.readText())
        assertEquals(1, report.getInt("reportVersion"))
        assertEquals("No test is playing", report.getString("appTestRoutes"))
        // With nothing playing and calibrations cleared in openLab, the report shows the idle
        // route text and no profiles.
        assertEquals(0, report.getJSONArray("profiles").length())
    }

    /**
     * The exported copy's header is read at the fixed offsets of a 44-byte WAV header: the RIFF
     * size at 4 is the file length minus 8, the rate is at 24, the bits per sample at 34 and the
     * data size at 40. Eight seconds at 16,000 samples of 2 bytes is 256,000 bytes.
     */
    @Test fun microphoneEvidenceRecordsExportsAndDeletesAWav() {
        click("Record 8 seconds")
        waitFor("the recording") { activity.recordingFile != null }
        val local = activity.recordingFile!!
        click("Export WAV")
        waitFor("the export") { status() == "WAV recording exported." }
        val wav = File(TvStandIn.outputDir, "obleria-room-audio.wav").readBytes()
        val header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(wav, 0, 4))
        assertEquals(wav.size - 8, header.getInt(4))
        assertEquals("WAVEfmt ", String(wav, 8, 8))
        assertEquals(16_000, header.getInt(24))
        assertEquals(16, header.getShort(34).toInt())
        assertEquals(8 * 16_000 * 2, header.getInt(40))
        // Delete must remove the local file, not only the exported copy, and clear recordingFile.
        click("Delete")
        assertFalse(local.exists())
        assertTrue(activity.recordingFile == null && status() == "Local microphone recording deleted.")
    }
}
