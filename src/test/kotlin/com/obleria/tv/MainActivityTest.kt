/*
 * Checks MainActivity's outer screen under Robolectric: the header and tab labels at launch, the
 * outputs and controls on the device tab, and the settings shortcuts with their fallback. It also
 * checks the log's order and its 60-row cap, and what pausing ends and resuming reads again.
 */
package com.obleria.tv

import android.provider.Settings
import com.obleria.tv.host.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings

class MainActivityTest : AppTest() {
    @Test fun launchShowsHeaderTabsStatusAndTheStartEntry() {
        // In tree order the header lines come first and then the five tab labels, so reordering
        // either one fails here.
        assertEquals(listOf("OBLERIA", "TV Companion", "LOCAL • PRIVATE • UNOFFICIAL", "Device", "Secure pairing", "Audio Sync Lab", "Video", "Log"), texts().take(8))
        assertTrue(status().startsWith("Started on "))
        click("Log")
        // Newest first, the eleventh text is the launch entry, which ends with the status shown at
        // start.
        assertTrue(texts()[10].endsWith(status()))
    }

    @Test fun deviceTabShowsInfoOutputsAndControls() {
        listOf("This TV", "Media volume: 7/15", "Built-in speaker · robolectric", "Bluetooth A2DP · robolectric", "Supported controls and limits", "Delay controls locked")
            .forEach { assertTrue(it, shows(it)) }
    }

    /**
     * Sound settings opens its own screen, while Bluetooth has none here and falls back to
     * ACTION_SETTINGS with a status saying so; the 300 ms advance lets the launch go out before
     * nextStartedActivity is read.
     */
    @Test fun settingsShortcutsOpenTheirScreenOrAllSettings() {
        click("Sound settings")
        Screen.advance(300)
        assertEquals(Settings.ACTION_SOUND_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertTrue(status().startsWith("Sound settings launch requested"))
        click("Bluetooth settings")
        Screen.advance(300)
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertTrue(status().startsWith("This TV has no direct Bluetooth settings screen"))
    }

    @Config(qualifiers = "w960dp-h3000dp")
    @Test fun logListsNewestFirstAndKeepsSixty() {
        (1..70).forEach { activity.record("entry $it") }
        click("Log")
        // Log rows are recognized by a leading hh:mm:ss time followed by two spaces.
        val rows = texts().filter { Regex("""^\d\d:\d\d:\d\d {2}""").containsMatchIn(it) }
        assertEquals(60, rows.size)
        assertTrue(rows.first().endsWith("entry 70"))
        assertTrue(rows.last().endsWith("entry 11"))
    }

    /**
     * Pausing must stop the lab test and end the pairing session and its port. Resuming must read
     * the overlay permission granted while paused, and the pairing tab must be back to its enable
     * button with no token.
     */
    @Test fun leavingEndsSessionAndTestAndReturningRereadsOverlayPermission() {
        click("Secure pairing")
        click("Enable secure session")
        waitFor("pairing") { activity.pairing != null }
        click("Audio Sync Lab")
        click("Start paired test")
        assertTrue(activity.lab.isPlaying)
        ShadowSettings.setCanDrawOverlays(true)
        controller.pause()
        assertFalse(activity.lab.isPlaying)
        assertFalse(activity.running)
        portCloses()
        controller.resume()
        assertTrue(activity.overlayAllowed)
        click("Secure pairing")
        assertTrue(shows("Enable secure session") && !shows("Session token"))
    }
}
