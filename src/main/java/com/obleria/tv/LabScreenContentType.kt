/*
 * Maps a list index to a content type by applying the given function to items[index].
 */
package com.obleria.tv

import com.obleria.audio.CalibrationMeasurement

class LabScreenContentType(
    private val contentType: (CalibrationMeasurement) -> Any?,
    private val items: List<CalibrationMeasurement>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
