/*
 * Shows a bottom sheet for sharing one group-buy store. AppBottomSheet hosts a preview card built
 * from the GroupBuyStore, a row of four StoreShareAction buttons and a one-line hint. Every button
 * first calls the `close` lambda the sheet hands to its content, and only then runs its own
 * action. The friend and group buttons defer to caller lambdas, while the other two show a toast.
 * No state is kept: the preview reads the store's cover, name, rating, deal count, minimum price
 * and address on each composition.
 */
package com.telravo.app.features.groupbuy.share

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.api.model.GroupBuyStore
import com.telravo.app.core.ui.AppBottomSheet
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.groupbuy.groupBuyPrice
import com.telravo.app.features.groupbuy.groupBuyRatingText
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.people
import io.github.rabehx.iconsax.outline.shop
import io.github.rabehx.iconsax.outline.user

/**
 * onDismiss goes straight to AppBottomSheet. onSendToFriend and onSendToGroup are called only from
 * their buttons, each right after the sheet's `close` lambda.
 */
@Composable
fun GroupBuyStoreShareSheet(
    store: GroupBuyStore,
    onDismiss: () -> Unit,
    onSendToFriend: () -> Unit,
    onSendToGroup: () -> Unit
) {
    // The content lambda receives `close` from AppBottomSheet, and every action below calls it
    // before doing anything else.
    AppBottomSheet(
        title = "分享门店",
        onDismiss = onDismiss
    ) { close ->
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            StoreSharePreview(store)
            Spacer(Modifier.height(20.dp))

            // Each action has a fixed width of 58dp, so SpaceBetween pins the first and last
            // actions to the edges and splits the leftover width into three equal gaps.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // The order is close() and then the caller's callback, so the callback runs only
                // after the sheet has been asked to close.
                StoreShareAction(
                    label = "好友",
                    background = GroupBuyColors.accent,
                    onClick = {
                        close()
                        onSendToFriend()
                    }
                ) {
                    // Icons are sized by the caller because StoreShareAction only centres whatever
                    // it is given inside its 46dp circle.
                    Icon(Iconsax.Outline.user, contentDescription = null, tint = Color.White, modifier = Modifier.size(24.dp))
                }
                StoreShareAction(
                    label = "群聊",
                    background = GroupBuyColors.accent,
                    onClick = {
                        close()
                        onSendToGroup()
                    }
                ) {
                    Icon(Iconsax.Outline.people, contentDescription = null, tint = Color.White, modifier = Modifier.size(24.dp))
                }
                StoreShareAction(
                    label = "微信",
                    background = Color(0xFF07C160),
                    onClick = {
                        close()
                        AppToast.show("正在开发中")
                    }
                ) {
                    Text("微", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
                StoreShareAction(
                    label = "QQ",
                    background = Color(0xFF12B7F5),
                    onClick = {
                        close()
                        AppToast.show("正在开发中")
                    }
                ) {
                    Text("Q", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            Spacer(Modifier.height(16.dp))
            Text(
                text = "站内好友 / 群聊可在荟音里直接看到门店信息；微信 / QQ 分享即将上线",
                color = GroupBuyColors.hintText,
                fontSize = 11.sp,
                lineHeight = 16.sp
            )
        }
    }
}

/**
 * Lays out a fixed 52dp thumbnail, a 10dp gap and a weighted text column inside a rounded, padded
 * row.
 */
@Composable
private fun StoreSharePreview(store: GroupBuyStore) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(GroupBuyColors.searchBg)
            .padding(10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(52.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(GroupBuyColors.tagBg),
            contentAlignment = Alignment.Center
        ) {
            // Only a non-blank cover is given to AsyncImage, so an empty or whitespace-only URL
            // shows the shop icon instead of starting a load.
            if (store.cover.isNotBlank()) {
                AsyncImage(
                    model = store.cover,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                Icon(
                    Iconsax.Outline.shop,
                    contentDescription = null,
                    tint = GroupBuyColors.hintText,
                    modifier = Modifier.size(24.dp)
                )
            }
        }

        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text column whatever width is left after the thumbnail and spacer,
        // so long lines end in an ellipsis instead of pushing the row wider.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = store.name.ifBlank { "团购门店" },
                color = GroupBuyColors.titleText,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(3.dp))
            // Falls back to the address when no rating, deal count or price is available
            val meta = buildList {
                // Each part is added only when its value is above zero. For example, rating 4.5,
                // dealCount 0 and minPriceCents 1990 give two entries joined by " · ", with the
                // deal count left out. When all three are zero or less and the address is blank
                // too, `meta` is an empty string.
                if (store.rating > 0) add("评分 ${groupBuyRatingText(store.rating)}")
                if (store.dealCount > 0) add("${store.dealCount} 个团购套餐")
                if (store.minPriceCents > 0) add("低至 ${groupBuyPrice(store.minPriceCents)}")
            }.joinToString(" · ").ifBlank { store.address }
            Text(
                text = meta,
                color = GroupBuyColors.subText,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The address gets its own line whenever it is not blank. When `meta` has fallen back
            // to the address, the same text therefore appears on two lines.
            if (store.address.isNotBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = store.address,
                    color = GroupBuyColors.hintText,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/**
 * Builds one share button as a 58dp column holding a coloured circle over a single-line label. The
 * clip comes before groupBuyClickable and the padding comes after it, so the clickable area is the
 * whole rounded column, padding included.
 */
@Composable
internal fun StoreShareAction(
    label: String,
    background: Color,
    onClick: () -> Unit,
    icon: @Composable () -> Unit
) {
    Column(
        modifier = Modifier
            .width(58.dp)
            .clip(RoundedCornerShape(10.dp))
            .groupBuyClickable(onClick = onClick)
            .padding(vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The circle's colour comes from the caller, and the icon slot is centred in it, whether
        // it holds an Icon or a single letter of Text.
        Box(
            modifier = Modifier
                .size(46.dp)
                .clip(CircleShape)
                .background(background),
            contentAlignment = Alignment.Center
        ) {
            icon()
        }
        Spacer(Modifier.height(7.dp))
        // maxLines is 1 and no overflow is set, so a label too long for 58dp is cut off instead of
        // ending in an ellipsis.
        Text(
            text = label,
            color = GroupBuyColors.titleText,
            fontSize = 11.sp,
            maxLines = 1
        )
    }
}
