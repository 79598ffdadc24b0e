package com.obleria.tv

import androidx.compose.ui.graphics.Color

private val Mint = Color(0xFF75E4CA)

private val Backdrop = Color(0xFF08111E)
