package com.obleria.model

/** System settings screens that the TV buttons and the phone's commands can open. */
enum class TvShortcut(val command: String) {
    SETTINGS("SETTINGS"),
    SOUND_SETTINGS("SOUND_SETTINGS"),
    BLUETOOTH_SETTINGS("BLUETOOTH_SETTINGS"),
}
