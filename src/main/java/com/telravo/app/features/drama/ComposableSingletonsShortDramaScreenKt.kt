/*
 * Holds fixed composable text slots for the clear-watch-history confirmation dialog. They are
 * defined once as vals, so the same lambda instances are reused on every recomposition.
 */
package com.telravo.app.features.drama

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 清空观看历史确认对话框的文字内容。 */
internal object ComposableSingletonsShortDramaScreenKt {
    /**
     * The RowScope receiver fits a Row-scoped button content slot, and the confirm label is tinted
     * with DramaColors.accent.
     */
    val clearButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "\u6E05\u7A7A", color = DramaColors.accent)
    }

    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "\u53D6\u6D88")
    }

    val clearHistoryMessage: @Composable () -> Unit = {
        Text(text = "\u6E05\u7A7A\u540E\u65E0\u6CD5\u6062\u590D\uFF0C\u5DF2\u89E3\u9501\u7684\u5267\u96C6\u4E0D\u53D7\u5F71\u54CD\u3002")
    }

    val clearHistoryTitle: @Composable () -> Unit = {
        Text(text = "\u6E05\u7A7A\u89C2\u770B\u5386\u53F2")
    }
}
