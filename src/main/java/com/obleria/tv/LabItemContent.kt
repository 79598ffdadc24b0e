/*
 * Wraps the correction controls in a titled panel built by the activity, and passes the shared
 * correction state straight through to PanelContent inside a lazy list item.
 */
package com.obleria.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

@Composable
fun LazyItemScope.LabItemContent(
    activity: MainActivity,
    correction: MutableIntState,
    correctionText: MutableState<String>,
) {
    activity.Panel("Desired relative correction · app test only") {
        PanelContent(activity, correction, correctionText)
    }
}
