/*
 * Renders one entry of a fixed string list as 16sp text, looking it up by the lazy list's item
 * index.
 */
package com.obleria.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

class LogScreenItemContent(private val items: List<String>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if the index falls outside the list, so the lazy item count must match the list
        // size.
        val item = items[index]
        Text(item, fontSize = 16.sp)
    }
}
