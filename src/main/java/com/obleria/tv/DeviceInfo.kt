package com.obleria.tv

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.obleria.audio.AudioEnvironment

@Composable
internal fun MainActivity.DeviceInfo(env: AudioEnvironment) {
    Panel("This TV") {
        Text("Device: ${env.device}")
        Text("Android ${env.android} · build ${env.build}")
        Text("Media volume: ${env.mediaVolume}/${env.maxMediaVolume}")
    }
}

@Composable
fun AudioOutputsContent(env: AudioEnvironment) {
    if (env.outputs.isEmpty()) Text("Android reports no audio outputs.")
    env.outputs.forEach { Text("${it.type}${if (it.name.isBlank()) "" else " · ${it.name}"}") }
}
