/*
 * A function object that gives every list item a null content type.
 */
package com.obleria.tv

object LogScreenDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
