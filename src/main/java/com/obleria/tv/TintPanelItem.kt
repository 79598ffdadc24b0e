/*
 * Renders a panel in a lazy list item that explains color tints and the overlay permission they
 * need, with a button that opens the system overlay-permission settings. The body text changes
 * depending on whether the activity reports overlay permission as already allowed.
 */
package com.obleria.tv

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class TintPanelItem(private val activity: MainActivity) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        activity.Panel("Enable TV tints") {
            Text(
                if (activity.overlayAllowed) "TV overlay permission is enabled. Tints remain off until you explicitly apply one." else "Allow ObleRia TV Companion to display over other apps on this TV to try a color tint. Some TV firmware does not offer this permission."
            )

            // The button is enabled only while permission is still missing and activity.video
            // reports the permission screen exists, so it is disabled once permission is granted.
            val settingsAvailable = !activity.overlayAllowed && activity.video.permissionScreenAvailable()
            activity.TvButton(
                onClick = {
                    try {
                        activity.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION))
                    } catch (_: Throwable) {
                        activity.record("This TV does not expose overlay permission settings.")
                    }
                },
                enabled = settingsAvailable,
                content = TvButtonContent(activity),
            )

            Text(
                "Each trial stops after 10 minutes, screen off, or companion destruction. No startup tint is saved. Some apps or protected video hide overlays. This is a transparent color wash, not a TV picture-mode or HDR adjustment.",
                fontSize = 14.sp,
            )
            Text(
                "The secure phone session closes when you leave this app. To change or stop a running trial from the phone, reopen the companion and authorise a new session, or use Stop tint here.",
                fontSize = 14.sp,
            )
        }
    }
}
