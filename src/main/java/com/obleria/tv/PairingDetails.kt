package com.obleria.tv

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun MainActivity.PairingDetails(pairing: CompanionPairing) {
    Panel("Connect the phone") {
        Text("Endpoints:")
        if (pairing.endpoints.isEmpty()) Text("No local network address found. Connect the TV to the same network as the phone.")
        pairing.endpoints.forEach { Text(it, color = Mint) }
        Text("Certificate SHA-256 to pin:")
        Text(pairing.fingerprint, fontSize = 14.sp)
        Text("Session token (send as Authorization: Bearer <token>):")
        Text(pairing.token, color = Mint)
    }
}
