/*
 * Holds the Compose lambdas for the approve-refund and reject-refund dialogs, with each side
 * supplying a title, a confirm label and a cancel label. Confirm text uses GroupBuyColors.accent
 * and cancel text uses GroupBuyColors.subText. Each lambda lives once in an object field, so
 * callers get the same instance on every use instead of building a new one.
 */
package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.telravo.app.features.groupbuy.components.GroupBuyColors

// Shared composable lambdas used by the refund detail dialogs.
internal object `ComposableSingletons_GroupBuyMerchantRefundDetailScreenKt` {
    /**
     * The RowScope receiver lets this be passed straight into a button's row-scoped content slot.
     */
    internal val confirmApproveLabel: @Composable RowScope.() -> Unit = {
        Text("\u786e\u8ba4\u540c\u610f", color = GroupBuyColors.accent)
    }

    internal val approveCancelLabel: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88", color = GroupBuyColors.subText)
    }

    /**
     * The title has no receiver, so it fits a plain composable slot, and it shares the 17.sp
     * SemiBold style with rejectRefundTitle.
     */
    internal val approveRefundTitle: @Composable () -> Unit = {
        Text("\u540c\u610f\u9000\u6b3e", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }

    internal val confirmRejectLabel: @Composable RowScope.() -> Unit = {
        Text("\u786e\u8ba4\u62d2\u7edd", color = GroupBuyColors.accent)
    }

    internal val rejectCancelLabel: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88", color = GroupBuyColors.subText)
    }

    internal val rejectRefundTitle: @Composable () -> Unit = {
        Text("\u62d2\u7edd\u9000\u6b3e", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }
}
