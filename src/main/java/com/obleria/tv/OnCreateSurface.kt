/*
 * Draws the activity's CompanionScreen on a full-screen Material 3 Surface painted with Backdrop.
 */
package com.obleria.tv

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class OnCreateSurface(private val activity: MainActivity) {
    @Composable
    operator fun invoke() {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = Backdrop,
        ) {
            activity.CompanionScreen()
        }
    }
}
