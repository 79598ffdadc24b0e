/*
 * Turns a key function on strings into a key function on indices over the same list.
 */
package com.obleria.tv

private class LogScreenItemsKey(private val key: (String) -> Any, private val items: List<String>) :
    (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
