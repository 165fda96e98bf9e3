/*
 * Supplies fixed LazyItemScope lambdas for the store link list. Two of them are empty-state
 * messages drawn through EmptyHint, and one is a rules note styled directly with Text. Because
 * each is held once as an object field, the list can add it as an item without creating a new
 * lambda each time.
 */
package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.features.groupbuy.components.GroupBuyColors

// Shared list items for the store link screen: empty hints and the explanation text.
internal object `ComposableSingletons_GroupBuyMerchantStoreLinkScreenKt` {
    /**
     * EmptyHint has no import here, so it must be declared in this same package. The LazyItemScope
     * receiver means this lambda is meant to be used as a lazy list item.
     */
    internal val noPendingInvitesHint: @Composable LazyItemScope.() -> Unit = {
        EmptyHint("\u6682\u65e0\u5f85\u786e\u8ba4\u7684\u9080\u8bf7\u3002\u5bf9\u65b9\u53d1\u8d77\u540e\uff0c\u4f60\u53ef\u4ee5\u5728\u5e97\u4e3b\u8d26\u53f7\u4e0b\u63a5\u53d7\u3002")
    }

    internal val noSentInvitesHint: @Composable LazyItemScope.() -> Unit = {
        EmptyHint("\u6682\u65e0\u53d1\u51fa\u7684\u9080\u8bf7\u3002\u56de\u5230\u672c\u9875\u65f6\u4f1a\u81ea\u52a8\u5237\u65b0\u3002")
    }

    /**
     * This note is styled inline rather than through EmptyHint. Its 11.sp text with a 17.sp line
     * height keeps wrapped lines apart, and the 6.dp top and 10.dp bottom padding separates it
     * from the items next to it.
     */
    internal val chainRulesNote: @Composable LazyItemScope.() -> Unit = {
        Text(
            "\u63a5\u53d7\u9080\u8bf7\u540e\u4e24\u5bb6\u5546\u94fa\u5373\u6210\u4e3a\u8fde\u9501\uff0c\u56e2\u8d2d\u5238\u53ef\u5728\u8fde\u9501\u5546\u94fa\u901a\u7528\uff1b\u5bf9\u65b9\u4ee3\u7ba1\u65f6\u53ea\u80fd\u7ecf\u8425\u8fd9\u4e00\u5bb6\u5546\u94fa\uff0c\u8ba2\u5355\u3001\u8d44\u91d1\u3001\u7ed3\u7b97\u4e0e\u63d0\u73b0\u4ecd\u5f52\u672c\u5546\u5bb6\u3002",
            modifier = Modifier.padding(top = 6.dp, bottom = 10.dp),
            color = GroupBuyColors.hintText,
            fontSize = 11.sp,
            lineHeight = 17.sp
        )
    }
}
