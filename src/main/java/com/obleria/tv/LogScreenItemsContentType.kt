/*
 * Turns a content-type function on strings into one on indices by looking each index up in the
 * list.
 */
package com.obleria.tv

class LogScreenItemsContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int) =
        contentType(items[index])
}
