/*
 * Draws the app logo cropped to a circle at a size the caller chooses, loading the PNG through a
 * resource descriptor built by hand from a fixed path.
 */
package com.telravo.app.core.ui.guest

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.painterResource

/**
 * 登录页 Logo —— 直接按路径引用 ic_app_logo.png，裁剪成圆形。
 */

private const val RES_PREFIX = "composeResources/paopao.composeapp.generated.resources/drawable"

/**
 * A single ResourceItem with no qualifiers serves every configuration, so the path must match
 * where the packaged PNG really sits.
 */
@OptIn(InternalResourceApi::class)
private val AppLogo = DrawableResource(
    "drawable:ic_app_logo",
    setOf(ResourceItem(setOf(), "$RES_PREFIX/ic_app_logo.png", -1, -1)),
)

@Composable
fun GuestBrandLogo(size: Dp, modifier: Modifier = Modifier) {
    // Crop fills the square box before the circular clip, so a non-square logo gets cut rather
    // than letterboxed.
    Image(
        painter = painterResource(AppLogo),
        contentDescription = "荟音",
        modifier = modifier.size(size).clip(CircleShape),
        contentScale = ContentScale.Crop,
    )
}
