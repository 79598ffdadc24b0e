package com.obleria.audio

/**
 * How a relative correction is played: a positive correction delays the Bluetooth tone, a negative
 * one the internal tone. Neither delay is negative, and the correction is held to -500..500 ms.
 */
data class DelayPlan(val correctionMs: Int, val internalMs: Int, val bluetoothMs: Int) {
    companion object {
        fun from(ms: Int): DelayPlan {
            val correction = ms.coerceIn(-500, 500)
            return DelayPlan(correction, maxOf(0, -correction), maxOf(0, correction))
        }
    }
}
