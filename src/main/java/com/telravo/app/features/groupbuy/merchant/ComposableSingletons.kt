/*
 * Holds fixed composable lambdas that the merchant store-switching list places as single items.
 * Each value is a LazyItemScope extension stored once on this object, so every use receives the
 * same lambda instance. Only currentMerchantLabel reads state, querying GroupBuyMerchantSession
 * when it composes, and only inviteMerchantCard reacts to taps. The remaining items are section
 * titles and hint texts styled with GroupBuyColors.
 */
package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.groupBuyClickable

/**
 * Static `item { ... }` contents of the merchant store switch list.
 */
internal object ComposableSingletons {
    /**
     * The active session is read whenever this item composes; with no active session, the label
     * shows "-".
     */
    val currentMerchantLabel: @Composable (LazyItemScope.() -> Unit) = {
        val active = GroupBuyMerchantSession.activeSession()?.displayName ?: "-"
        Text(
            "当前商家：$active",
            color = GroupBuyColors.subText,
            fontSize = 13.sp
        )
    }

    /**
     * The modifier order puts the tinted background and click target before the padding, so the
     * 14dp inset stays inside the tappable, colored area.
     */
    val inviteMerchantCard: @Composable (LazyItemScope.() -> Unit) = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(GroupBuyColors.accentSoft, RoundedCornerShape(12.dp))
                .groupBuyClickable {
                    // Each tap pushes a new store-link screen instance.
                    AppNavigator.push(GroupBuyMerchantStoreLinkScreen())
                }
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(
                "邀请商铺（连锁通用券）",
                color = GroupBuyColors.accent,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
            // The body text says that the other account must accept before the two stores become a
            // chain that shares coupons.
            Text(
                "输入另一个荟音账号（手机号 / 荟音号）并填写店铺名称。对方接受后两家商铺即成为连锁，团购券可在连锁商铺通用。",
                color = GroupBuyColors.subText,
                fontSize = 12.sp,
                lineHeight = 18.sp
            )
        }
    }

    /**
     * This title gets 4dp of top spacing, while the bound-stores title below gets 6dp.
     */
    val myStoresTitle: @Composable (LazyItemScope.() -> Unit) = {
        GbMerchantSectionTitle(title = "我的商铺与已绑定的连锁商铺", modifier = Modifier.padding(top = 4.dp))
    }

    /**
     * This text is shown when the device has no saved merchant login.
     */
    val noLocalLoginText: @Composable (LazyItemScope.() -> Unit) = {
        Text("本机暂无保存的商家登录态", color = GroupBuyColors.hintText, fontSize = 12.sp)
    }

    val boundStoresTitle: @Composable (LazyItemScope.() -> Unit) = {
        GbMerchantSectionTitle(title = "已绑定、未切换过的商铺", modifier = Modifier.padding(top = 6.dp))
    }

    /**
     * This hint is the empty state for the bound-but-never-switched section and points users to
     * the invite card.
     */
    val boundStoresEmptyHint: @Composable (LazyItemScope.() -> Unit) = {
        Text(
            "没有已绑定但未切换过的商铺。点上方「邀请商铺」发起邀请，对方店主接受后即成为连锁商铺并出现在这里。",
            color = GroupBuyColors.hintText,
            fontSize = 12.sp,
            lineHeight = 18.sp
        )
    }

    /**
     * The note states that orders, funds and settlement stay with each store, and that unbinding
     * ends that store's login at once.
     */
    val linkedStoresNote: @Composable (LazyItemScope.() -> Unit) = {
        Text(
            "已绑定的商铺即与当前商铺连锁，团购券可在连锁商铺通用；订单、资金、结算与提现仍分别归各家商铺。解除绑定后，该商铺的登录态会立即失效。",
            modifier = Modifier.padding(top = 6.dp, bottom = 10.dp),
            color = GroupBuyColors.hintText,
            fontSize = 11.sp,
            lineHeight = 17.sp
        )
    }
}
