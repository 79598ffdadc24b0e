package com.obleria.tv

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
fun LogHeader() {
    Text("Activity log · newest first, last 60 entries", fontSize = 15.sp, fontWeight = FontWeight.Bold)
}
