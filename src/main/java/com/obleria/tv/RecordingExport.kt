/*
 * Copies a source file to a content URI on the IO dispatcher and records success or failure
 * through the activity's record method.
 */
package com.obleria.tv

import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RecordingExport(
    private val activity: MainActivity,
    private val uri: Uri,
    private val source: File,
) {
    suspend fun export() {
        runCatching {
            withContext(Dispatchers.IO) {
                // A null stream from the resolver becomes an exception so it reaches onFailure and
                // is recorded, instead of the copy being silently skipped.
                val out = activity.contentResolver.openOutputStream(uri)
                    ?: throw IllegalStateException("Cannot open export destination")
                out.use {
                    source.inputStream().use { input ->
                        input.copyTo(it)
                    }
                }
            }
        }
            .onSuccess { activity.record("WAV recording exported.") }
            .onFailure { activity.record("Recording export failed: ${it.message}") }
    }
}
