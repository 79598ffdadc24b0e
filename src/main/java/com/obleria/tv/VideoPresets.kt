package com.obleria.tv

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.unit.dp
import com.obleria.model.VideoPreset

@Composable
internal fun MainActivity.VideoPresets(preview: VideoTintController.State) {
    Panel("Colour-wash presets") {
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            VideoPreset.entries.forEach { preset ->
                // The TV's buttons take the same path as the phone's commands.
                TvButton({ runCatching { execute(preset.command) }.onFailure { record(it.message ?: "Tint unavailable") } }) {
                    val name = if (preset.previewOnly) "${preset.label} (sample only)" else preset.label
                    Text(if (preset == preview.active) "✓ $name" else name)
                }
            }
        }
    }
}

/** The overlay-settings button's label. */
fun TvButtonContent(activity: MainActivity): @Composable RowScope.() -> Unit = {
    Text(if (activity.overlayAllowed) "Overlay permission allowed" else "Open overlay permission settings")
}
