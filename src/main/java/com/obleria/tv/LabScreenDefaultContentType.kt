/*
 * Content-type function that ignores its item and always returns null.
 */
package com.obleria.tv

object LabScreenDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
