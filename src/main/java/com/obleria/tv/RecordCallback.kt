/*
 * Function object that forwards each message string to the activity's record method.
 */
package com.obleria.tv

private class RecordCallback(
    private val activity: MainActivity,
) : (String) -> Unit {
    override fun invoke(message: String) {
        activity.record(message)
    }
}
