/*
 * Builds the app's Material 3 theme. SNSTheme picks a color scheme from the dark-mode flag and the
 * dynamic-color option, then passes it with the shared Typography to MaterialTheme around the
 * content. The two static schemes share the orange primary, secondary and tertiary colors and
 * differ in background, surface and on-colors.
 */
package com.example.sns.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

private val DarkColorScheme = darkColorScheme(
    primary = OrangePrimary,
    onPrimary = Color.White,
    secondary = OrangeSecondary,
    onSecondary = Color.Black,
    tertiary = OrangeAccent,
    background = DarkBackground,
    onBackground = Color(0xFFEEEEEE),
    surface = DarkSurface,
    onSurface = Color.White
)

/**
 * Unlike the dark scheme, onSecondary is white here rather than black.
 */
private val LightColorScheme = lightColorScheme(
    primary = OrangePrimary,
    onPrimary = Color.White,
    secondary = OrangeSecondary,
    onSecondary = Color.White,
    tertiary = OrangeAccent,
    background = LightBackground,
    onBackground = Color(0xFF1C1B1F),
    surface = LightSurface,
    onSurface = Color(0xFF1C1B1F)
)

@Composable
fun SNSTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // Wallpaper-based dynamic schemes exist only on Android 12 (API S) and later, so on older
        // devices the flag is ignored and the static schemes below apply. Because dynamicColor
        // defaults to false, callers get the orange schemes unless they opt in.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
