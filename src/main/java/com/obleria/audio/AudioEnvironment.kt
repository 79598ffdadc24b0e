package com.obleria.audio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject

/** What Android reports about this TV's audio: the device, its media volume and its outputs. */
data class AudioEnvironment(
    val device: String,
    val android: String,
    val build: String,
    val mediaVolume: Int,
    val maxMediaVolume: Int,
    val outputs: List<Output>,
) {
    data class Output(val id: Int, val type: String, val name: String)

    fun json(): JSONObject = JSONObject()
        .put("device", device)
        .put("android", android)
        .put("build", build)
        .put("mediaVolume", mediaVolume)
        .put("maxMediaVolume", maxMediaVolume)
        .put("outputs", JSONArray().also { array ->
            outputs.forEach { array.put(JSONObject().put("id", it.id).put("type", it.type).put("name", it.name)) }
        })

    companion object {
        fun read(context: Context): AudioEnvironment {
            val audio = context.getSystemService(AudioManager::class.java)
            return AudioEnvironment(
                "${Build.MANUFACTURER} ${Build.MODEL}",
                "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
                Build.DISPLAY,
                audio.getStreamVolume(AudioManager.STREAM_MUSIC),
                audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).map {
                    Output(it.id, typeName(it.type), it.productName?.toString().orEmpty())
                },
            )
        }

        fun typeName(type: Int): String = when (type) {
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "Built-in speaker"
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "Bluetooth A2DP"
            AudioDeviceInfo.TYPE_BLE_SPEAKER -> "Bluetooth LE speaker"
            AudioDeviceInfo.TYPE_BLE_HEADSET -> "Bluetooth LE headset"
            AudioDeviceInfo.TYPE_HDMI -> "HDMI"
            AudioDeviceInfo.TYPE_HDMI_ARC -> "HDMI ARC"
            AudioDeviceInfo.TYPE_HDMI_EARC -> "HDMI eARC"
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_WIRED_HEADSET -> "Wired headphones"
            AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_HEADSET -> "USB audio"
            AudioDeviceInfo.TYPE_TELEPHONY -> "Telephony"
            else -> "Other output ($type)"
        }
    }
}
