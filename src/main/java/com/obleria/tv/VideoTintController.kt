package com.obleria.tv

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import androidx.core.content.ContextCompat
import com.obleria.model.VideoPreset
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lays a preset's transparent colour wash over other apps in an application overlay window, for a
 * trial of at most 10 minutes that screen off ends early. [state] holds the preset that the sample
 * and the header show; a preview-only preset changes only that.
 */
class VideoTintController(private val activity: Activity, private val onChange: () -> Unit) {
    class State(val active: VideoPreset, val overlay: VideoPreset?)

    private val context = activity.applicationContext
    private val windows = context.getSystemService(WindowManager::class.java)
    private val handler = Handler(Looper.getMainLooper())
    private val trialEnd = Runnable { stop() }
    private val screenOff = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = stop()
    }
    private var wash: View? = null
    private val current = MutableStateFlow(State(VideoPreset.OFF, null))
    val state: StateFlow<State> = current

    fun permissionGranted(): Boolean = Settings.canDrawOverlays(activity)

    fun permissionScreenAvailable(): Boolean =
        activity.packageManager.resolveActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION), 0) != null

    fun apply(preset: VideoPreset): String {
        if (!permissionGranted()) {
            throw IllegalStateException("Overlay permission is off. Allow display over other apps in Video to apply ${preset.label}.")
        }
        removeWash()
        wash = View(context).apply { setBackgroundColor(preset.wash) }.also {
            windows.addView(it, WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT,
            ))
        }
        ContextCompat.registerReceiver(context, screenOff, IntentFilter(Intent.ACTION_SCREEN_OFF), ContextCompat.RECEIVER_NOT_EXPORTED)
        handler.postDelayed(trialEnd, TRIAL_MS)
        update(State(preset, preset))
        return "${preset.label} tint applied over other apps for up to 10 minutes."
    }

    /** Changes the in-app sample only; OFF also removes a running wash. */
    fun selectPreview(preset: VideoPreset) {
        if (preset == VideoPreset.OFF) stop() else update(State(preset, current.value.overlay))
    }

    fun stop() {
        removeWash()
        update(State(VideoPreset.OFF, null))
    }

    fun close() = stop()

    fun info(): JSONObject = JSONObject()
        .put("overlayPermission", permissionGranted())
        .put("active", current.value.active.command)
        .put("overlay", current.value.overlay?.command ?: JSONObject.NULL)
        .put("trialMinutes", TRIAL_MS / 60_000)
        .put("presets", JSONArray().also { array ->
            VideoPreset.entries.forEach {
                array.put(JSONObject().put("command", it.command).put("label", it.label).put("previewOnly", it.previewOnly))
            }
        })

    private fun removeWash() {
        val view = wash ?: return
        wash = null
        handler.removeCallbacks(trialEnd)
        runCatching { context.unregisterReceiver(screenOff) }
        runCatching { windows.removeView(view) }
    }

    private fun update(next: State) {
        current.value = next
        onChange()
    }

    companion object {
        const val TRIAL_MS = 10 * 60_000L
    }
}
