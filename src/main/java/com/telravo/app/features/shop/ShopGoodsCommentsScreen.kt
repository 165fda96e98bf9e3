package com.telravo.app.features.shop

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.telravo.app.api.model.ShopComment
import com.telravo.app.features.shop.components.ShopCommentItem

/**
 * The empty key means all ratings. Keys must stay unique because lookup takes the first match.
 */
internal val ShopCommentRatingTabs = listOf(
    ShopTradeTab("", "全部"),
    ShopTradeTab("good", "好评"),
    ShopTradeTab("mid", "中评"),
    ShopTradeTab("bad", "差评"),
)

/**
 * An unknown key is returned as its own label.
 */
internal fun shopCommentRatingLabel(key: String): String =
    ShopCommentRatingTabs.firstOrNull { it.key == key }?.label ?: key

@Composable
internal fun ShopCommentCard(comment: ShopComment, onOpenReplies: (ShopComment) -> Unit) {
    ShopTradeCard {
        ShopCommentItem(
            comment = comment,
            contentPadding = PaddingValues(vertical = 4.dp),
            onOpenReplies = onOpenReplies,
        )
    }
}
