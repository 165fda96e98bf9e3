/*
 * Declares three payment-channel logo drawables by hand. Each one builds a DrawableResource
 * directly from a resource ID and a single ResourceItem path. Constructing these objects requires
 * the internal resources API, so the whole file opts in to it. Screens read the icons as fields of
 * the PayIcons object.
 */
@file:OptIn(InternalResourceApi::class)

package com.telravo.app.features.profile.settings

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * 支付方式渠道 logo。
 */
internal object PayIcons {
    /**
     * An empty qualifier set makes this single PNG serve every locale, theme and density.
     */
    val alipay: DrawableResource = DrawableResource(
        "drawable:ic_pay_alipay",
        setOf(
            ResourceItem(
                emptySet(),
                "composeResources/paopao.composeapp.generated.resources/drawable/ic_pay_alipay.png",
                -1L,
                -1L,
            ),
        ),
    )
    val wechat: DrawableResource = DrawableResource(
        "drawable:ic_pay_wechat",
        setOf(
            ResourceItem(
                emptySet(),
                "composeResources/paopao.composeapp.generated.resources/drawable/ic_pay_wechat.png",
                -1L,
                -1L,
            ),
        ),
    )
    val douyin: DrawableResource = DrawableResource(
        "drawable:ic_pay_douyin",
        setOf(
            ResourceItem(
                emptySet(),
                "composeResources/paopao.composeapp.generated.resources/drawable/ic_pay_douyin.png",
                -1L,
                -1L,
            ),
        ),
    )
}
