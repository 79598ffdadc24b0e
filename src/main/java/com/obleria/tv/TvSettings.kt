package com.obleria.tv

import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import com.obleria.model.TvShortcut
import org.json.JSONObject

/** Maps the settings shortcuts to the system screens that this TV actually has. */
object TvSettings {
    class Target(val intent: Intent, val direct: Boolean, val label: String)

    private fun screen(shortcut: TvShortcut): Pair<String, String> = when (shortcut) {
        TvShortcut.SETTINGS -> Settings.ACTION_SETTINGS to "TV settings"
        TvShortcut.SOUND_SETTINGS -> Settings.ACTION_SOUND_SETTINGS to "Sound settings"
        TvShortcut.BLUETOOTH_SETTINGS -> Settings.ACTION_BLUETOOTH_SETTINGS to "Bluetooth settings"
    }

    /** The shortcut's own screen, else all settings (direct = false), else null. */
    fun resolve(shortcut: TvShortcut, packageManager: PackageManager): Target? {
        val (action, label) = screen(shortcut)
        return listOf(action, Settings.ACTION_SETTINGS).map(::Intent)
            .firstOrNull { packageManager.resolveActivity(it, 0) != null }
            ?.let { Target(it, it.action == action, label) }
    }

    /** For each shortcut's command: "direct", "fallback" (all settings) or "unavailable". */
    fun capabilities(packageManager: PackageManager): JSONObject = JSONObject().also { json ->
        TvShortcut.entries.forEach {
            val target = resolve(it, packageManager)
            json.put(it.command, if (target == null) "unavailable" else if (target.direct) "direct" else "fallback")
        }
    }
}
