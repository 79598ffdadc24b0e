/*
 * Stand-in for the TV's audio service mute key: Robolectric's AudioManager raises and lowers the
 * stored stream volume but ignores ADJUST_TOGGLE_MUTE. Here the toggle mutes (the stream reads 0,
 * as on a device) and restores the level it had.
 */
package com.obleria.tv.host

import android.media.AudioManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioManager

@Implements(AudioManager::class)
class ShadowTvAudioManager : ShadowAudioManager() {
    private val mutedAt = mutableMapOf<Int, Int>()

    @Implementation
    override fun adjustStreamVolume(streamType: Int, direction: Int, flags: Int) {
        val unmuted = mutedAt.remove(streamType)
        if (unmuted != null) setStreamVolume(streamType, unmuted, flags)
        when {
            direction != AudioManager.ADJUST_TOGGLE_MUTE -> super.adjustStreamVolume(streamType, direction, flags)
            unmuted == null -> {
                mutedAt[streamType] = getStreamVolume(streamType)
                setStreamVolume(streamType, 0, flags)
            }
        }
    }
}
