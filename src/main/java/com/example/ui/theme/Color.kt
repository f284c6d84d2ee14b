/*
 * Defines the app's fixed ARGB palette as Compose Color constants, then binds each to a second
 * name so that both names refer to the same values. Theme.kt builds its light and dark schemes
 * only from the second set of names.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

val VitanoXPrimary = Color(0xFFA53600)
val VitanoXPrimaryContainer = Color(0xFFCC490E)
val VitanoXBackground = Color(0xFFFFF8F6)
val VitanoXOnBackground = Color(0xFF261814)
val VitanoXSurface = Color(0xFFFFFFFF)
/**
 * OnSurface uses the same value as OnBackground, so text looks the same on the background and on
 * surfaces.
 */
val VitanoXOnSurface = Color(0xFF261814)
val VitanoXSecondary = Color(0xFF5D5E5F)
val VitanoXTertiary = Color(0xFF006192)
val VitanoXSurfaceVariant = Color(0xFFF7DDD5)

// HealthBlend color aliases
val HealthBlendPrimary = VitanoXPrimary
val HealthBlendPrimaryContainer = VitanoXPrimaryContainer
val HealthBlendBackground = VitanoXBackground
val HealthBlendOnBackground = VitanoXOnBackground
val HealthBlendSurface = VitanoXSurface
val HealthBlendOnSurface = VitanoXOnSurface
val HealthBlendSecondary = VitanoXSecondary
val HealthBlendTertiary = VitanoXTertiary
val HealthBlendSurfaceVariant = VitanoXSurfaceVariant
