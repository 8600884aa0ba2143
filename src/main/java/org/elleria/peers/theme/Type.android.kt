/*
 * Builds a Material 3 type scale whose font sizes and line heights are multiplied by a factor
 * chosen from the window width class. It can be read through a composable function or an
 * equivalent composable property. isPlatformIOS answers false here.
 */
package org.elleria.peers.theme

import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle

internal fun isPlatformIOS(): Boolean {
    return false
}

/**
 * Material 3 type scale, its sizes grown by a step for the Medium and Expanded width classes.
 */
@Composable
fun getResponsiveTypography(): Typography {
    // The when needs no else branch because it covers all three enum values.
    val scale = when (getWindowSizeClass()) {
        MWindowWidthSizeClass.Compact -> 1f
        MWindowWidthSizeClass.Medium -> 1.15f
        MWindowWidthSizeClass.Expanded -> 1.3f
    }
    val base = Typography()
    // For Compact the default Typography is returned as is, and no styles are copied.
    if (scale == 1f) return base
    // Font size and line height are scaled together so that line spacing keeps its ratio. For
    // example, at Medium a 16sp body with a 24sp line height becomes 18.4sp on 27.6sp.
    fun TextStyle.scaled() = copy(fontSize = fontSize * scale, lineHeight = lineHeight * scale)
    return base.copy(
        displayLarge = base.displayLarge.scaled(),
        displayMedium = base.displayMedium.scaled(),
        displaySmall = base.displaySmall.scaled(),
        headlineLarge = base.headlineLarge.scaled(),
        headlineMedium = base.headlineMedium.scaled(),
        headlineSmall = base.headlineSmall.scaled(),
        titleLarge = base.titleLarge.scaled(),
        titleMedium = base.titleMedium.scaled(),
        titleSmall = base.titleSmall.scaled(),
        bodyLarge = base.bodyLarge.scaled(),
        bodyMedium = base.bodyMedium.scaled(),
        bodySmall = base.bodySmall.scaled(),
        labelLarge = base.labelLarge.scaled(),
        labelMedium = base.labelMedium.scaled(),
        labelSmall = base.labelSmall.scaled(),
    )
}

val responsiveTypography: Typography
    /**
     * The JvmName is needed because this getter would otherwise compile to
     * getResponsiveTypography(), which clashes with the function of that name.
     */
    @JvmName("responsiveTypographyValue") @Composable get() = getResponsiveTypography()
