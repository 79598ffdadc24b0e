/*
 * Stand-in for the TV around the app, for the start host and the tests: its audio hardware (a
 * built-in speaker, a Bluetooth A2DP output, a microphone), two other launcher apps, some system
 * settings screens (TV and Sound settings, not Bluetooth, so both the direct and the fallback path
 * show), the overlay-permission screen, the permission dialog and the document picker. Nothing of
 * a real TV runs here; Robolectric's shadows hold the state.
 */
package com.obleria.tv.host

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.provider.Settings
import java.io.File
import java.io.FileOutputStream
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowSettings

object TvStandIn {
    /** Where the document picker puts exported files. */
    val outputDir = File(System.getProperty("host.output", "target/host-output"))

    private val settingsScreens = listOf(Settings.ACTION_SETTINGS, Settings.ACTION_SOUND_SETTINGS, Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
    private val launcherApps = listOf("com.obleria.demo.player" to "Demo Player", "com.obleria.demo.news" to "Demo News")

    /** Sets up the hardware, the apps and the system screens; call before the activity starts. */
    fun install() {
        FakeAndroidKeyStoreProvider.install()
        val app = RuntimeEnvironment.getApplication()
        val speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()
        app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        val audio = shadowOf(app.getSystemService(AudioManager::class.java))
        audio.setOutputDevices(listOf(speaker, AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build()))
        audio.setInputDevices(listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_MIC).build()))
        ShadowAudioTrack.setRoutedDevice(speaker)
        // The microphone hears a quiet 440 Hz hum.
        var phase = 0L
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                for (i in 0 until size / 2) {
                    val sample = (sin(2 * PI * 440 * phase++ / 16_000) * 3_000).toInt()
                    data[offset + 2 * i] = sample.toByte()
                    data[offset + 2 * i + 1] = (sample shr 8).toByte()
                }
                return size / 2 * 2
            }
        })
        val packages = shadowOf(app.packageManager)
        launcherApps.forEach { (name, label) ->
            val info = ApplicationInfo().apply { packageName = name; nonLocalizedLabel = label; enabled = true }
            packages.installPackage(PackageInfo().apply { packageName = name; applicationInfo = info })
            val component = ComponentName(name, "$name.MainActivity")
            packages.addOrUpdateActivity(ActivityInfo().apply {
                packageName = name; this.name = component.className; applicationInfo = info
                nonLocalizedLabel = label; exported = true; enabled = true
            })
            packages.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER) })
        }
        settingsScreens.forEach { action ->
            val component = ComponentName("com.android.tv.settings", "com.android.tv.settings.${action.substringAfterLast('.')}")
            packages.addActivityIfNotPresent(component)
            packages.addIntentFilterForActivity(component, IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
    }

    /**
     * Plays the system's part for what the app asked of it since the last call: the permission
     * dialog and the overlay screen allow, the document picker answers with a file in [outputDir],
     * and other screens open and are left with Back. Returns what happened, one line each.
     */
    fun answer(controller: ActivityController<out Activity>): List<String> {
        val activity = controller.get()
        val shadow = shadowOf(activity)
        val done = mutableListOf<String>()
        while (true) {
            val intent = shadow.nextStartedActivity ?: break
            when (intent.action) {
                PackageManager.ACTION_REQUEST_PERMISSIONS -> {
                    // The dialog pauses the app; the answer arrives before it resumes.
                    val request = shadow.lastRequestedPermission
                    controller.pause()
                    shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
                    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
                    controller.resume()
                    done += "permission dialog: the user allowed ${request.requestedPermissions.joinToString()}"
                }
                Intent.ACTION_CREATE_DOCUMENT -> {
                    val file = File(outputDir, intent.getStringExtra(Intent.EXTRA_TITLE) ?: "export").also { outputDir.mkdirs() }
                    val uri = Uri.fromFile(file)
                    shadowOf(activity.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(file) }
                    controller.pause()
                    shadow.receiveResult(intent, Activity.RESULT_OK, Intent().setData(uri))
                    controller.resume()
                    done += "document picker: saved to ${file.path}"
                }
                else -> {
                    if (intent.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION) ShadowSettings.setCanDrawOverlays(true)
                    val screen = if (intent.action == Intent.ACTION_MAIN) "app ${intent.`package` ?: intent.component?.packageName}" else intent.action
                    done += "system opened $screen" +
                        (if (intent.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION) ", the user allowed the overlay" else "") +
                        ", then Back"
                    controller.pause().resume()
                }
            }
        }
        return done
    }
}
