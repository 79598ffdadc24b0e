package com.obleria.audio

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/** Records room audio from the microphone into a WAV file in the app's own storage. */
object MicrophoneCapture {
    private const val RATE = 16_000
    private const val SECONDS = 8

    /** Needs RECORD_AUDIO. Stops, and keeps no file, when the calling coroutine is cancelled. */
    suspend fun recordEightSeconds(context: Context): File = withContext(Dispatchers.IO) {
        val minimum = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (minimum <= 0) throw IllegalStateException("This TV offers no 16 kHz mono microphone input.")
        val recorder = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            maxOf(minimum, RATE / 5 * 2),
        )
        val pcm = ByteArray(RATE * SECONDS * 2)
        try {
            if (recorder.state != AudioRecord.STATE_INITIALIZED) throw IllegalStateException("The microphone could not be opened.")
            recorder.startRecording()
            var filled = 0
            while (filled < pcm.size) {
                ensureActive()
                val count = recorder.read(pcm, filled, minOf(minimum, pcm.size - filled))
                if (count < 0) throw IllegalStateException("The microphone stopped delivering audio ($count).")
                filled += count
            }
        } finally {
            runCatching { recorder.stop() }
            recorder.release()
        }
        File(context.filesDir, "room-audio.wav").apply { writeBytes(wav(pcm)) }
    }

    /** A 44-byte RIFF/WAVE header for 16-bit mono PCM at [RATE], followed by the samples. */
    private fun wav(pcm: ByteArray): ByteArray = ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVE".toByteArray())
        .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(RATE).putInt(RATE * 2).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(pcm.size).put(pcm)
        .array()
}
