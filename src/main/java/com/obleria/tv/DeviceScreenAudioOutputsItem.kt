/*
 * Renders one list entry: a titled panel from the activity whose body lists the outputs of the
 * given audio environment.
 */
package com.obleria.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.obleria.audio.AudioEnvironment

internal class DeviceScreenAudioOutputsItem(private val activity: MainActivity, private val device: AudioEnvironment) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        activity.Panel("Audio outputs reported by Android") { AudioOutputsContent(device) }
    }
}
