/*
 * Holds four composable text lambdas for the delete-emoji confirmation dialog: a red "删除" label, a
 * "取消" label, a title and a confirmation message. Each is a stored val, so the same lambda
 * instance is reused on every use rather than being built anew. The title and message use
 * Color.Unspecified, so their color comes from the surrounding text style.
 */
package com.telravo.app.features.chat.emoji

import androidx.compose.ui.unit.sp

/**
 * Text content of the delete-emoji confirmation dialog in EmojiBottomSheet.
 */
internal object ComposableSingletonsEmojiBottomSheetKt {
    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so this and
     * cancelTextLambda can be passed straight in as button content.
     */
    internal val deleteTextLambda: @androidx.compose.runtime.Composable androidx.compose.foundation.layout.RowScope.() -> kotlin.Unit = {
        androidx.compose.material3.Text(
            color = androidx.compose.ui.graphics.Color(0xFFE53935),
            fontSize = 14.sp,
            text = "删除"
        )
    }

    internal val cancelTextLambda: @androidx.compose.runtime.Composable androidx.compose.foundation.layout.RowScope.() -> kotlin.Unit = {
        androidx.compose.material3.Text(
            text = "取消",
            color = com.telravo.app.core.theme.ChatTheme.GiftSheet.secondaryText,
            fontSize = 14.sp
        )
    }

    internal val deleteEmojiTitleLambda: @androidx.compose.runtime.Composable () -> kotlin.Unit = {
        androidx.compose.material3.Text(
            text = "删除表情",
            color = androidx.compose.ui.graphics.Color.Unspecified,
            fontSize = 16.sp,
            fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold
        )
    }

    internal val deleteConfirmTextLambda: @androidx.compose.runtime.Composable () -> kotlin.Unit = {
        androidx.compose.material3.Text(
            text = "确定删除这个收藏表情吗？",
            color = androidx.compose.ui.graphics.Color.Unspecified,
            fontSize = 14.sp
        )
    }
}
