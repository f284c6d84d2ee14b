/*
 * Wraps composable content in MaterialTheme with one of two fixed color schemes, chosen by a
 * dark-mode flag. Both schemes draw on the same palette, and the dark one swaps the background and
 * foreground tones.
 */
package com.example.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * The light background tone becomes the foreground here, and the dark OnBackground tone fills both
 * background and surface. surfaceVariant is not set, so it keeps the library default.
 */
private val DarkColorScheme = darkColorScheme(
    primary = HealthBlendPrimary,
    onPrimary = HealthBlendSurface,
    secondary = HealthBlendSecondary,
    onSecondary = HealthBlendSurface,
    tertiary = HealthBlendTertiary,
    onTertiary = HealthBlendSurface,
    background = HealthBlendOnBackground,
    onBackground = HealthBlendBackground,
    surface = HealthBlendOnBackground,
    onSurface = HealthBlendBackground
)

private val LightColorScheme = lightColorScheme(
    primary = HealthBlendPrimary,
    onPrimary = HealthBlendSurface,
    secondary = HealthBlendSecondary,
    onSecondary = HealthBlendSurface,
    tertiary = HealthBlendTertiary,
    onTertiary = HealthBlendSurface,
    background = HealthBlendBackground,
    onBackground = HealthBlendOnBackground,
    surface = HealthBlendSurface,
    onSurface = HealthBlendOnBackground,
    surfaceVariant = HealthBlendSurfaceVariant
)

@Composable
fun MyApplicationTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    // darkTheme defaults to the system setting, so a device in dark mode gets DarkColorScheme
    // unless the caller passes false.
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
