package com.telravo.app.features.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.api.model.ShopMerchantBrief
import com.telravo.app.features.shop.components.ShopColors
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.shop

@Composable
fun ShopMerchantHeader(merchant: ShopMerchantBrief?, keyword: String = "") {
    // A null merchant renders nothing at all, including the heading below.
    if (merchant == null) return
    // The first padding sits outside the background, so it leaves an uncolored 4dp gap below the
    // card, while the second pads the content inside the card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 4.dp)
            .background(ShopColors.cardBg)
            .padding(horizontal = 14.dp, vertical = 14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A blank logo URL shows the same 46dp circle with a shop icon, so the text stays
            // aligned either way.
            if (merchant.shopLogo.isNotBlank()) {
                AsyncImage(
                    model = merchant.shopLogo,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .size(46.dp)
                        .background(ShopColors.tagBg, CircleShape)
                )
            } else {
                Box(
                    modifier = Modifier
                        .size(46.dp)
                        .background(ShopColors.tagBg, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Iconsax.Outline.shop,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = ShopColors.hintText
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            // The weight gives the text column only the width left after the logo and spacer, so
            // long names and descriptions ellipsize instead of pushing the row wider.
            Column(Modifier.weight(1f)) {
                Text(
                    text = merchant.shopName.ifBlank { "店铺" },
                    color = ShopColors.titleText,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The spacer sits inside the check so that a blank description leaves no gap under
                // the name.
                if (merchant.shopDesc.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = merchant.shopDesc,
                        color = ShopColors.subText,
                        fontSize = 12.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        lineHeight = 17.sp
                    )
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        // A keyword that is empty or only whitespace counts as no search and shows the
        // all-products heading.
        Text(
            text = if (keyword.isNotBlank()) "搜索结果" else "全部商品",
            color = ShopColors.titleText,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
