/*
 * Holds two composable icon lambdas, an add icon at 26 dp and a left arrow at 22 dp, each with a
 * fixed tint and description. They are stored once as properties of a singleton object, so every
 * read returns the same lambda instance.
 */
package com.telravo.app.features.profile.mycircleposts

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.Add
import io.github.rabehx.iconsax.outline.ArrowLeft2

internal object ComposableSingletonsMyCirclePostsScreenKt {
    /**
     * The content description is the text accessibility services announce for this icon.
     */
    val publishIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Iconsax.Outline.Add,
            contentDescription = "发布动态",
            modifier = Modifier.size(26.dp),
            tint = Color(0xFFE92817),
        )
    }
    /**
     * Size and tint are fixed inside the lambda, so a caller can't restyle the icon.
     */
    val backIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Iconsax.Outline.ArrowLeft2,
            contentDescription = "返回",
            modifier = Modifier.size(22.dp),
            tint = Color(0xFF1F2937),
        )
    }
}
