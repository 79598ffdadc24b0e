/*
 * Draws the pairing panel: a notice plus two buttons that open and close the companion server
 * session held on the activity. The start button sets the shared starting flag and starts the
 * server on the IO dispatcher. It then stores the returned pairing only if the activity is still
 * resumed, and otherwise closes the server again. The starting flag and activity.pairing together
 * gate both buttons, so start and close are never enabled at the same time.
 */
package com.obleria.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PairingPanelContent(
    private val activity: MainActivity,
    private val scope: CoroutineScope,
    private val starting: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Pairing panel and session buttons
        Text("Enable grants paired phones access to diagnostics, apps, volume, settings and video tints you have permitted on this TV. Leaving the app revokes the session. An applied tint can remain for its 10-minute trial; reopen Video to stop it locally.")
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            activity.TvButton(
                onClick = { starting.value = true
                    scope.launch {
                        try {
                            // Server start runs on the IO dispatcher; the code after it resumes in
                            // the scope's context before it touches activity state.
                            val pairing = withContext(Dispatchers.IO) {
                                activity.server.start()
                            }
                            // The activity may have left the foreground while the server was starting
                            if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                                activity.pairing = pairing
                            } else {
                                // Closing here keeps the server from running with no pairing
                                // recorded, since close is only enabled while pairing is non-null.
                                activity.server.close()
                            }

                        } catch (failure: Exception) {
                            // Closes any partly started server so a retry begins from a closed
                            // state; the failure message is passed to record.
                            activity.server.close()
                            activity.record("Could not start secure companion: ${failure.message}")
                        } finally {
                            // Runs on success, failure or cancellation. Start stays disabled
                            // afterwards only if a pairing was stored.
                            starting.value = false
                        }
                    }
                },
                enabled = !starting.value && activity.pairing == null
            ) {
                Text(if (starting.value) "Starting…" else "Enable secure session")
            }
            activity.TvButton(
                onClick = {
                    activity.server.close(); activity.pairing = null; activity.video.stop()
                    activity.record("Session closed, token revoked and video tint stopped.")
                },
                enabled = activity.pairing != null
            ) {
                Text("Close session")
            }
        }
    }
}
