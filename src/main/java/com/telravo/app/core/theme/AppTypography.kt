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
    // Each file is tagged with its weight so the family can map Normal, Medium and Bold to the
    // matching face.
    val regular = Font(Res.font.noto_sans_sc_regular, FontWeight.Normal)
    val medium = Font(Res.font.noto_sans_sc_medium, FontWeight.Medium)
    val bold = Font(Res.font.noto_sans_sc_bold, FontWeight.Bold)
    // Rebuilds the Typography only when one of the three fonts changes.
    return remember(regular, medium, bold) {
        Typography(
            FontFamily(regular, medium, bold)
        )
    }
}
