/*
 * Defines the fixed orange brand colors and the dark and light background and surface colors that
 * the static schemes in Theme.kt reuse.
 */
package com.example.sns.theme

import androidx.compose.ui.graphics.Color

val OrangePrimary = Color(0xFFFF6F00)
val OrangeSecondary = Color(0xFFFF9100)
val OrangeLight = Color(0xFFFFE5D9)
val OrangeAccent = Color(0xFFFF3D00)

val DarkBackground = Color(0xFF121212)
val DarkSurface = Color(0xFF1E1E1E)
val LightBackground = Color(0xFFF9F9F9)
val LightSurface = Color(0xFFFFFFFF)
