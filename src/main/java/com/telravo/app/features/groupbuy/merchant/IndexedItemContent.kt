/*
 * Draws one image URL as a 72dp thumbnail tile with a remove icon in its top-right corner. The URL
 * is read from items by index i. Tapping the icon asks the edit screen model to rewrite its form
 * without position i of its images, unless an upload is in progress.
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
import androidx.compose.runtime.State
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

internal class IndexedItemContent(
    private val items: List<String>,
    private val uploading: State<Boolean>,
    private val model: GroupBuyMerchantStoreEditScreenModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // items[i] throws if i is outside the list.
        val url = items[i]
        Box(modifier = Modifier.size(72.dp), contentAlignment = Alignment.TopStart) {
            // Crop fills the square tile and trims any overflow, and the rounded tag-colour
            // background shows behind it until the image draws.
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().background(GroupBuyColors.tagBg, RoundedCornerShape(10.dp)),
                contentScale = ContentScale.Crop,
            )
            Icon(
                imageVector = Iconsax.Outline.CloseCircle,
                contentDescription = "移除",
                modifier = Modifier.size(18.dp).align(androidx.compose.ui.Alignment.TopEnd).groupBuyClickable {
                    // 上传中不允许移除图片
                    if (!uploading.value) model.editForm {
                        // Removal is by position: images [a, b, c] with i = 1 keep indices 0 and
                        // 2, giving [a, c]. A duplicate URL at another index stays.
                        it.copy(images = it.images.filterIndexed { idx, _ -> idx != i })
                    }
                },
                tint = Color(0xCC000000),
            )
        }
    }
}
