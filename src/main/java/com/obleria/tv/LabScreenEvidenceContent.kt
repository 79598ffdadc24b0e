/*
 * Renders a microphone-evidence panel whose three buttons start a capture, export the recording or
 * delete it, all through state held on MainActivity. Every button's enabled flag reads
 * activity.recording and activity.recordingFile, so the controls follow that shared state.
 */
package com.obleria.tv

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

class LabScreenEvidenceContent(
    private val activity: MainActivity,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        activity.Panel("Optional microphone evidence") {
            Text("Record 8 seconds of room audio with explicit microphone permission. Stay here while recording. The WAV remains local until you export it. Some TV remotes expose a microphone only to the system voice assistant.")
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                activity.TvButton({
                    // Starts capture directly only when RECORD_AUDIO is already granted; otherwise
                    // this press only launches the permission request through
                    // activity.microphonePermission.
                    if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) activity.capture() else activity.microphonePermission.launch(Manifest.permission.RECORD_AUDIO)
                }, enabled = !activity.recording) { Text(if (activity.recording) "Recording…" else "Record 8 seconds") }
                activity.TvButton({
                    // Launching export with a suggested file name can throw when no document
                    // picker handles it; runCatching turns that failure into a message passed to
                    // activity.record instead of a crash.
                    runCatching { activity.exportRecording.launch("obleria-room-audio.wav") }.onFailure { activity.record("This TV has no compatible document picker for WAV export.") }
                }, enabled = activity.recordingFile != null && !activity.recording) { Text("Export WAV") }
                // Deletes the file and clears the reference, which disables Export and Delete; the
                // safe call skips deletion when no file is held.
                activity.TvButton({ activity.recordingFile?.delete(); activity.recordingFile = null; activity.record("Local microphone recording deleted.") }, enabled = activity.recordingFile != null && !activity.recording) { Text("Delete") }
            }
        }
    }
}
