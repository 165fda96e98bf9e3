/*
 * Declares the commonMain drawables as lazy extension properties on Res.drawable and registers
 * them by name. Each resource is built once, on first access, with a single ResourceItem pointing
 * at a PNG under the MD prefix. _collectCommonMainDrawable0Resources fills a map the caller
 * supplies, so a lookup by plain name such as "ic_pay_wechat" returns the same lazily created
 * instance as the property.
 */
@file:OptIn(InternalResourceApi::class)

package paopao.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Every path is MD plus a relative part, so drawable/ic_app_logo.png resolves to
 * composeResources/paopao.composeapp.generated.resources/drawable/ic_app_logo.png.
 */
private const val MD: String = "composeResources/paopao.composeapp.generated.resources/"

internal val Res.drawable.ic_app_logo: DrawableResource by lazy {
      // The empty qualifier set gives the resource one unqualified file that serves every
      // configuration.
      DrawableResource("drawable:ic_app_logo", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_app_logo.png", -1, -1),
      ))
    }

internal val Res.drawable.ic_pay_alipay: DrawableResource by lazy {
      DrawableResource("drawable:ic_pay_alipay", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_pay_alipay.png", -1, -1),
      ))
    }

internal val Res.drawable.ic_pay_douyin: DrawableResource by lazy {
      DrawableResource("drawable:ic_pay_douyin", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_pay_douyin.png", -1, -1),
      ))
    }

internal val Res.drawable.ic_pay_wechat: DrawableResource by lazy {
      DrawableResource("drawable:ic_pay_wechat", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_pay_wechat.png", -1, -1),
      ))
    }

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // The keys are the property names without the "drawable:" id prefix, and put replaces any entry
  // already stored under the same key.
  map.put("ic_app_logo", Res.drawable.ic_app_logo)
  map.put("ic_pay_alipay", Res.drawable.ic_pay_alipay)
  map.put("ic_pay_douyin", Res.drawable.ic_pay_douyin)
  map.put("ic_pay_wechat", Res.drawable.ic_pay_wechat)
}
