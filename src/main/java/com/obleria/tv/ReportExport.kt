/*
 * Writes the activity's exportText as UTF-8 bytes to a content URI on the IO dispatcher, then
 * records whether it succeeded.
 */
package com.obleria.tv

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ReportExport(
    private val activity: MainActivity,
    private val uri: Uri,
) {
    suspend fun export() {
        runCatching {
            withContext(Dispatchers.IO) {
                // The elvis branch fires only when openOutputStream returns null, since use
                // returns Unit, so that case is recorded as a failure.
                activity.contentResolver.openOutputStream(uri)
                    ?.use { it.write(activity.exportText.toByteArray(Charsets.UTF_8)) }
                    ?: throw IllegalStateException("Cannot open export destination")
            }
        }
            .onSuccess { activity.record("Diagnostic report exported.") }
            .onFailure { activity.record("Report export failed: ${it.message}") }
    }
}
