/*
 * Maps a list index to a lazy-list key by applying the key function to items[index].
 */
package com.obleria.tv

import com.obleria.audio.CalibrationMeasurement

class LabScreenItemKey(
    private val key: (CalibrationMeasurement) -> Any,
    private val items: List<CalibrationMeasurement>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
