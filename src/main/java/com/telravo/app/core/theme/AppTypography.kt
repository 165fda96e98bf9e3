/*
 * Builds the app's Material 3 Typography with the fifteen standard text styles switched to a Noto
 * Sans SC family of regular, medium and bold weights from Compose resources. The fonts are looked
 * up on each composition, and remember rebuilds the Typography only when one of the three Font
 * values changes, so recompositions reuse the same instance.
 */
package com.telravo.app.core.theme

import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

import org.jetbrains.compose.resources.Font

import paopao.composeapp.generated.resources.Res
import paopao.composeapp.generated.resources.noto_sans_sc_bold
import paopao.composeapp.generated.resources.noto_sans_sc_medium
import paopao.composeapp.generated.resources.noto_sans_sc_regular

@Composable
fun appTypography(): Typography {
    // Font is a composable resource lookup, so it has to run outside the remember block, and its
    // results then serve as the remember keys.
    val regular = Font(Res.font.noto_sans_sc_regular, FontWeight.Normal)
    val medium = Font(Res.font.noto_sans_sc_medium, FontWeight.Medium)
    val bold = Font(Res.font.noto_sans_sc_bold, FontWeight.Bold)
    return remember(regular, medium, bold) {
        // The Typography(FontFamily) constructor is internal in material3, so each default
        // style is copied with the family instead.
        val family = FontFamily(regular, medium, bold)
        // Starting from the default Typography keeps each style's size, weight, line height and
        // spacing; only fontFamily is replaced, and text rendering picks the face whose weight
        // matches the style's FontWeight.
        Typography().run {
            copy(
                displayLarge = displayLarge.copy(fontFamily = family),
                displayMedium = displayMedium.copy(fontFamily = family),
                displaySmall = displaySmall.copy(fontFamily = family),
                headlineLarge = headlineLarge.copy(fontFamily = family),
                headlineMedium = headlineMedium.copy(fontFamily = family),
                headlineSmall = headlineSmall.copy(fontFamily = family),
                titleLarge = titleLarge.copy(fontFamily = family),
                titleMedium = titleMedium.copy(fontFamily = family),
                titleSmall = titleSmall.copy(fontFamily = family),
                bodyLarge = bodyLarge.copy(fontFamily = family),
                bodyMedium = bodyMedium.copy(fontFamily = family),
                bodySmall = bodySmall.copy(fontFamily = family),
                labelLarge = labelLarge.copy(fontFamily = family),
                labelMedium = labelMedium.copy(fontFamily = family),
                labelSmall = labelSmall.copy(fontFamily = family),
            )
        }
    }
}
