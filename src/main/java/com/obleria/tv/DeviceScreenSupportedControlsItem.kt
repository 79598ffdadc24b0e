/*
 * Renders one list entry as a titled panel: a row of three actions, a disabled button and two
 * explanatory texts. Each action hands a fixed command string to the activity, so the screen
 * itself opens nothing directly.
 */
package com.obleria.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

internal class DeviceScreenSupportedControlsItem(private val activity: MainActivity) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        activity.Panel("Supported controls and limits") {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top) {
                // Each action passes only a command name, and what happens on click depends
                // entirely on how the activity's execute handles that string.
                activity.Action("TV settings") { activity.execute("SETTINGS") }
                activity.Action("Sound settings") { activity.execute("SOUND_SETTINGS") }
                activity.Action("Bluetooth settings") {
                    activity.execute("BLUETOOTH_SETTINGS")
                }
            }
            // Informational button only; clicking it does nothing.
            activity.TvButton({ }, false) {
                Text("Delay controls locked")
            }
            Text("MODIFY_AUDIO_ROUTING is privileged. This APK cannot alter Netflix, YouTube, " +
                "Bluetooth codec latency or Motorola's protected delay controls.")
            Text("Home, Back and D-pad are provided by the phone's HID / TV Remote Service " +
                "transport. This companion does not inject system input.")
        }
    }
}
