/*
 * Defines the built-in mini program catalog and turns it into the visible list and into
 * navigation. resolveMiniPrograms filters the catalog by the mall and merchant-notice flags. When
 * config is loaded, it keeps only entries enabled there, orders them by the configured sort and
 * overlays name and icon URL via withConfig. openMiniProgram either runs an entry's shortcut or
 * hands its destination to enterMiniProgram, which records the session and pushes the
 * MiniProgramScreen shell. findMiniProgram looks up catalog entries by id without any filtering.
 */
package com.telravo.app.features.miniprogram

import androidx.compose.ui.graphics.Color

import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.api.model.MiniProgramConfigItem
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.features.groupbuy.merchant.GroupBuyMerchantEntryScreen
import com.telravo.app.features.groupbuy.provider.GroupBuyProviderEntryScreen
import com.telravo.app.features.merchant.MerchantNoticeManager
import com.telravo.app.features.merchant.ShopMerchantEntryScreen
import com.telravo.app.features.merchant.notice.MerchantNoticeListScreen
import com.telravo.app.features.shop.ShopCartScreen
import com.telravo.app.features.shop.ShopOrderListScreen

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.filled.Notification
import io.github.rabehx.iconsax.outline.People
import io.github.rabehx.iconsax.outline.ReceiptItem
import io.github.rabehx.iconsax.outline.Shop
import io.github.rabehx.iconsax.outline.ShoppingBag
import io.github.rabehx.iconsax.outline.ShoppingCart
import io.github.rabehx.iconsax.outline.Ticket

/**
 * Each hue comes as a tint plus a lighter background, used together as iconTint and iconBg.
 */
private val PanelAmberBg = Color(0xFFFFFBEB)
private val PanelAmber = Color(0xFFF59E0B)
private val PanelBlueBg = Color(0xFFEFF6FF)
private val PanelBlue = Color(0xFF3B82F6)
private val PanelGreenBg = Color(0xFFECFDF5)
private val PanelGreen = Color(0xFF10B981)
private val PanelPurpleBg = Color(0xFFF5F3FF)
private val PanelPurple = Color(0xFF8B5CF6)
private val PanelOrangeBg = Color(0xFFFFEDD5)
private val PanelOrange = Color(0xFFF97316)
private val PanelVioletBg = Color(0xFFF3E8FF)
private val PanelViolet = Color(0xFF7C3AED)

/** 内置小程序目录（单一数据源）。 */
val miniProgramEntries: List<MiniProgramEntry> = listOf(
    MiniProgramEntry(
        id = "shop_merchant",
        name = "商城商家",
        icon = Iconsax.Outline.Shop,
        iconTint = PanelAmber, iconBg = PanelAmberBg,
        destination = { ShopMerchantEntryScreen() },
    ),
    MiniProgramEntry(
        id = "groupbuy_merchant",
        name = "团购商家",
        icon = Iconsax.Outline.Ticket,
        iconTint = PanelOrange, iconBg = PanelOrangeBg,
        destination = { GroupBuyMerchantEntryScreen() },
    ),
    MiniProgramEntry(
        id = "groupbuy_provider",
        name = "团购服务商",
        icon = Iconsax.Outline.People,
        iconTint = PanelViolet, iconBg = PanelVioletBg,
        destination = { GroupBuyProviderEntryScreen() },
    ),
    MiniProgramEntry(
        id = "merchant_notice", name = "商家通知",
        icon = Iconsax.Filled.Notification,
        iconTint = PanelPurple, iconBg = PanelPurpleBg,
        badgeFlow = MerchantNoticeManager.badgeCount,
        requiresMerchantNotice = true,
        destination = { MerchantNoticeListScreen() },
    ),
    MiniProgramEntry(
        id = "mall",
        name = "荟音商城",
        icon = Iconsax.Outline.ShoppingBag,
        iconTint = PanelBlue, iconBg = PanelBlueBg,
        requiresMall = true,
        shortcut = { MiniProgramShortcut.requestMall() },
    ),
    MiniProgramEntry(
        id = "shop_orders",
        name = "我的订单",
        icon = Iconsax.Outline.ReceiptItem,
        iconTint = PanelGreen, iconBg = PanelGreenBg,
        requiresMall = true,
        destination = { ShopOrderListScreen() },
    ),
    MiniProgramEntry(
        id = "shop_cart",
        name = "购物车",
        icon = Iconsax.Outline.ShoppingCart,
        iconTint = PanelAmber, iconBg = PanelAmberBg,
        requiresMall = true,
        destination = { ShopCartScreen() },
    ),
)

/** 按 id 取小程序定义（内置目录）。 */
fun findMiniProgram(id: String): MiniProgramEntry? = miniProgramEntries.firstOrNull { it.id == id }

/**
 * 按已加载的开关解析最终可展示的小程序列表：
 * - 需开通商城者仅商城开通时展示；需商家通知者仅商家通知可见时展示。
 * - 有配置时按 code 匹配，未启用 (status != 1) 或无配置的项剔除，按 sort 排序，并用配置的 name 与 iconUrl 覆盖。
 * - 配置缺失（[config] 为 null）→ 返回过滤后的默认顺序（无 iconUrl）。
 */
fun resolveMiniPrograms(
    config: List<MiniProgramConfigItem>?,
    mallEnabled: Boolean,
    merchantNoticeVisible: Boolean,
): List<MiniProgramEntry> {
    // 需开通商城者仅商城开通时显示；需商家通知者仅商家通知可见时显示
    val base = miniProgramEntries.filter {
        // An entry is kept unless it needs a flag that is off; entries needing neither flag always
        // pass. E.g. with mallEnabled false, the mall, shop_orders and shop_cart entries are
        // removed.
        !(it.requiresMall && !mallEnabled) && !(it.requiresMerchantNotice && !merchantNoticeVisible)
    }
    // Without config the filtered catalog order is returned as is and no withConfig overlay is
    // applied.
    if (config == null) return base
    // Config codes are matched against entry ids; if a code repeats, associateBy keeps the last
    // item.
    val byCode = config.associateBy { it.code }
    // Catalog entries with no matching config item are dropped, so config decides what is shown,
    // while config items without a catalog entry are ignored.
    return base.mapNotNull { entry ->
        val item = byCode[entry.id] ?: return@mapNotNull null
        if (item.status != 1) return@mapNotNull null // status != 1 → 剔除
        // sortedBy is stable, so entries with equal sort keep catalog order; e.g. sorts mall=2 and
        // shop_cart=1 put shop_cart first.
        item.sort to entry.withConfig(item)
    }.sortedBy { it.first }.map { it.second }
}

/** 用配置覆盖展示字段：name 非空白时用配置的；iconUrl 取配置的。 */
private fun MiniProgramEntry.withConfig(cfg: MiniProgramConfigItem): MiniProgramEntry =
    MiniProgramEntry(
        id = id,
        name = cfg.name.ifBlank { name },
        icon = icon,
        iconTint = iconTint,
        iconBg = iconBg,
        badgeFlow = badgeFlow,
        requiresMall = requiresMall,
        requiresMerchantNotice = requiresMerchantNotice,
        destination = destination,
        shortcut = shortcut,
        iconUrl = cfg.iconUrl,
    )

/**
 * 打开一个小程序：
 * - [MiniProgramEntry.shortcut] 非空 → 直接调用它，不进壳子；
 * - 否则构造 [MiniProgramEntry.destination] 页面，经 [enterMiniProgram] 进入小程序壳子。
 */
fun openMiniProgram(entry: MiniProgramEntry) {
    // The elvis falls through to destination only when shortcut is null or its call returns null;
    // an entry with neither does nothing.
    entry.shortcut?.invoke()
        ?: entry.destination?.invoke()?.let { enterMiniProgram(entry, it) }
}

/** 设当前小程序身份 + 入壳子。 */
fun enterMiniProgram(entry: MiniProgramEntry, destination: Screen) {
    // The session identity is set before the shell screen is pushed, so it is already in place
    // when the screen enters the stack.
    MiniProgramSession.enter(entry) // 设当前小程序身份
    // MiniProgramScreen receives both the entry and the destination, so the shell has the
    // program's identity as well as its content screen.
    AppNavigator.push(MiniProgramScreen(entry, destination))
}
