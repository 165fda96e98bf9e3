/*
 * Draws one removable image thumbnail for a lazy list. The URL at the given index loads into a
 * 72dp square, and a close icon in its top-right corner edits the screen model's form to drop the
 * image at that same position. Removal goes by position in the form's images, so items and those
 * images must be in the same order.
 */
package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage

import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.groupBuyClickable

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.CloseCircle

class ItemContent(
    private val items: List<String>,
    private val model: GroupBuyMerchantDealEditScreenModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items.
        val url = items[index]
        Box(
            modifier = Modifier.size(72.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The rounded tag-coloured background shows under the picture, for example before it
            // loads.
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier =
                    Modifier.fillMaxSize()
                        .background(
                            GroupBuyColors.tagBg,
                            RoundedCornerShape(10.dp),
                        ),
                contentScale = ContentScale.Crop,
            )
            // Aligned TopEnd over the box's TopStart default and drawn after the image, so it sits
            // on top. The click lambda is remembered per model and index, so it always removes its
            // own position; for example, tapping index 1 of images [a, b, c] leaves [a, c].
            Icon(
                imageVector = Iconsax.Outline.CloseCircle,
                contentDescription = "移除",
                tint = Color(0xCC000000),
                modifier =
                    Modifier.size(18.dp)
                        .align(Alignment.TopEnd)
                        .groupBuyClickable(
                            remember(model, index) {
                                { model.editForm { f -> f.copy(images = f.images.filterIndexed { i, _ -> i != index }) } }
                            },
                        ),
            )
        }
    }
}
