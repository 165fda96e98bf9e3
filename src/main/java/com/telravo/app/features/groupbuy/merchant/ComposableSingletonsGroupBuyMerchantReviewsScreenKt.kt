/*
 * Keeps the cancel label and title lambdas for the review appeal dialog as single shared object
 * fields.
 */
package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.telravo.app.features.groupbuy.components.GroupBuyColors

// Shared composable lambdas used by the review appeal dialog.
internal object `ComposableSingletons_GroupBuyMerchantReviewsScreenKt` {
    internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88", color = GroupBuyColors.subText)
    }

    /**
     * Uses the same 17.sp SemiBold styling as the refund dialog titles, so the dialogs look alike.
     */
    internal val reviewAppealTitle: @Composable () -> Unit = {
        Text("\u8bc4\u4ef7\u7533\u8bc9", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }
}
