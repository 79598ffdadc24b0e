/*
 * Shows a mode label inside a row, reading the shared flag so the text recomposes and switches
 * between the two wordings whenever that state changes.
 */
package com.obleria.tv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class LabScreenModeText(private val independent: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(if (independent.value) "Mode: two outputs" else "Mode: A/V default output")
    }
}
