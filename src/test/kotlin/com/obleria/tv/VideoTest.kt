/*
 * Tests the colour-wash tints, where a wash is a TYPE_APPLICATION_OVERLAY view added through the
 * application context's window manager. Without overlay permission a tint only sets a status. Once
 * permission is allowed, a single wash stays until it is stopped, the trial time passes, or the
 * screen turns off. A preview changes only the sample colour.
 */
package com.obleria.tv

import android.content.Intent
import android.view.WindowManager
import com.obleria.model.VideoPreset
import com.obleria.tv.host.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

class VideoTest : AppTest() {
    /**
     * Keeps only overlay-type views from the shadow window manager, so the activity's own windows
     * don't count as washes.
     */
    private fun washes() = Shadow.extract<ShadowWindowManagerImpl>(activity.applicationContext.getSystemService(WindowManager::class.java)).views
        .filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

    @Test fun tintsNeedOverlayPermissionThenWashUntilStopped() {
        click("Video")
        click("Warm")
        assertEquals("Overlay permission is off. Allow display over other apps in Video to apply Warm.", status())
        assertTrue(washes().isEmpty())
        click("Open overlay permission settings")
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, org.robolectric.Shadows.shadowOf(activity).nextStartedActivity.action)
        ShadowSettings.setCanDrawOverlays(true)
        // Pausing and then resuming makes the activity read the permission again after
        // ShadowSettings changed it.
        controller.pause().resume()
        click("Cool")
        assertTrue(shows("Stop Cool") && shows("✓ Cool"))
        assertEquals(1, washes().size)
        click("Stop Cool")
        assertTrue(washes().isEmpty() && shows("LOCAL • PRIVATE • UNOFFICIAL"))
    }

    /**
     * After Warm and then Vivid there is still one wash and its overlay stays Warm, though the
     * screen offers to stop Vivid; OFF removes the wash.
     */
    @Test fun previewOnlyRecolorsTheSampleAndLeavesTheWashAlone() {
        ShadowSettings.setCanDrawOverlays(true)
        activity.execute(VideoPreset.WARM.command)
        activity.execute(VideoPreset.VIVID.command)
        Screen.advance()
        assertTrue(shows("Colour-wash presets") && shows("Stop Vivid HDR look"))
        assertEquals(1, washes().size)
        assertEquals(VideoPreset.WARM, activity.video.state.value.overlay)
        activity.execute(VideoPreset.OFF.command)
        assertTrue(washes().isEmpty())
        assertEquals(0x123456, VideoPreset.OFF.previewRgb(0x123456))
        val warm = VideoPreset.WARM.previewRgb(0x808080)
        // Shifting right by 16 and masking with 0xFF gives red, and masking alone gives blue: Warm
        // on mid grey 0x808080 must raise red above 0x80 and lower blue below it.
        assertTrue(warm shr 16 and 0xFF > 0x80 && warm and 0xFF < 0x80)
    }

    @Test fun theTrialEndsAfterTenMinutesOrAtScreenOff() {
        ShadowSettings.setCanDrawOverlays(true)
        activity.execute(VideoPreset.NIGHT.command)
        // Screen.advance moves in 16 ms steps, so a second on each side of TRIAL_MS puts the check
        // clearly before and after the limit.
        Screen.advance(VideoTintController.TRIAL_MS - 1_000)
        assertEquals(1, washes().size)
        Screen.advance(2_000)
        assertTrue(washes().isEmpty())
        activity.execute(VideoPreset.DIM.command)
        // A screen-off broadcast must end the Dim wash and reset the active preset to OFF.
        activity.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        Screen.advance()
        assertTrue(washes().isEmpty() && activity.video.state.value.active == VideoPreset.OFF)
    }
}
