package com.obleria.model

/**
 * Colour-wash presets. [wash] is the ARGB colour laid over other apps; its alpha is how strongly
 * it tints. Preview-only presets have no wash and change only the in-app sample.
 */
enum class VideoPreset(val label: String, val command: String, val wash: Int, val previewOnly: Boolean = false) {
    OFF("Off", "VIDEO_OFF", 0),
    WARM("Warm", "VIDEO_WARM", 0x33FF8A3D),
    COOL("Cool", "VIDEO_COOL", 0x333D8AFF),
    NIGHT("Night amber", "VIDEO_NIGHT", 0x4DFF9F1C),
    DIM("Dim", "VIDEO_DIM", 0x4D000000),
    VIVID("Vivid HDR look", "VIDEO_VIVID_PREVIEW", 0, previewOnly = true),
    ;

    /** The colour that the in-app sample shows for [rgb] under this preset, without alpha. */
    fun previewRgb(rgb: Int): Int {
        val channels = intArrayOf(rgb shr 16 and 0xFF, rgb shr 8 and 0xFF, rgb and 0xFF)
        val shown = if (previewOnly) {
            // Stretches contrast around mid-grey and pushes each channel away from the pixel's mean.
            val mean = channels.average()
            channels.map { ((it - 128) * 1.25 + 128 + (it - mean) * 0.35).toInt() }
        } else {
            // Alpha-blends the wash over the source, as the overlay window does on screen.
            val alpha = (wash ushr 24) / 255.0
            val tint = intArrayOf(wash shr 16 and 0xFF, wash shr 8 and 0xFF, wash and 0xFF)
            channels.mapIndexed { i, c -> (c * (1 - alpha) + tint[i] * alpha).toInt() }
        }
        return shown.fold(0) { color, c -> color shl 8 or c.coerceIn(0, 255) }
    }

    companion object {
        fun fromCommand(command: String): VideoPreset? = entries.firstOrNull { it.command == command }
    }
}
