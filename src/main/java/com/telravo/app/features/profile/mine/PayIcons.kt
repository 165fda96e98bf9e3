/*
 * Gives each payment channel an image for its icon. Each DrawableResource is built by hand from a
 * resource id and one ResourceItem with no qualifiers that points at a PNG path. That internal
 * resource API is why the object opts in to InternalResourceApi.
 */
package com.telravo.app.features.profile.mine

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/** 各支付通道的图标资源。 */
@OptIn(InternalResourceApi::class)
object PayIcons {
    /**
     * Each entry uses the same pattern, only the id and file name change.
     */
    val alipay: DrawableResource = DrawableResource("drawable:ic_pay_alipay", setOf(ResourceItem(setOf(), "composeResources/paopao.composeapp.generated.resources/drawable/ic_pay_alipay.png", -1, -1)))
    val wechat: DrawableResource = DrawableResource("drawable:ic_pay_wechat", setOf(ResourceItem(setOf(), "composeResources/paopao.composeapp.generated.resources/drawable/ic_pay_wechat.png", -1, -1)))
    val douyin: DrawableResource = DrawableResource("drawable:ic_pay_douyin", setOf(ResourceItem(setOf(), "composeResources/paopao.composeapp.generated.resources/drawable/ic_pay_douyin.png", -1, -1)))
}
