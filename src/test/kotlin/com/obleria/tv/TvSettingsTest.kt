/*
 * Checks TvSettings' shortcut resolution against Robolectric's package manager. addScreen
 * registers an activity that answers one action, and capabilities reads each TvShortcut's status
 * from the JSON in enum order. With no screens every shortcut is unavailable. Adding
 * ACTION_SETTINGS makes the first direct and the others fall back to it, and adding the sound
 * screen then makes the second direct.
 */
package com.obleria.tv

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import com.obleria.model.TvShortcut
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TvSettingsTest {
    private val packages = RuntimeEnvironment.getApplication().packageManager

    /**
     * The action doubles as the class name; the intent filter is what lets an Intent with that
     * action resolve to the component.
     */
    private fun addScreen(action: String) {
        val component = ComponentName("com.android.tv.settings", action)
        shadowOf(packages).addActivityIfNotPresent(component)
        shadowOf(packages).addIntentFilterForActivity(component, IntentFilter(action))
    }

    private fun capabilities() = TvSettings.capabilities(packages).let { json -> TvShortcut.entries.map { json.getString(it.command) } }

    @Test fun shortcutsOpenTheirScreenFallBackToAllSettingsOrAreUnavailable() {
        assertNull(TvSettings.resolve(TvShortcut.SOUND_SETTINGS, packages))
        assertEquals(listOf("unavailable", "unavailable", "unavailable"), capabilities())
        addScreen(Settings.ACTION_SETTINGS)
        assertEquals(listOf("direct", "fallback", "fallback"), capabilities())
        val fallback = TvSettings.resolve(TvShortcut.SOUND_SETTINGS, packages)!!
        // A fallback keeps the shortcut's own label but carries the general ACTION_SETTINGS
        // intent.
        assertEquals(Intent(Settings.ACTION_SETTINGS).action to "Sound settings", fallback.intent.action to fallback.label)
        addScreen(Settings.ACTION_SOUND_SETTINGS)
        assertEquals(listOf("direct", "direct", "fallback"), capabilities())
    }
}
