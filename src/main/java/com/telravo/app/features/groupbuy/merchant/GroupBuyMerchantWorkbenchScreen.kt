package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.core.model.rememberScreenModel

import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.util.LocalIsTopScreen
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.merchant.components.MerchantNoticeBlock
import com.telravo.app.features.merchant.components.MerchantPrimaryButton
import com.telravo.app.features.merchant.components.MerchantSecondaryButton
import com.telravo.app.features.miniprogram.MiniProgramMenuAction
import com.telravo.app.features.miniprogram.MiniProgramMenuActions
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.text.style.TextOverflow
import com.telravo.app.api.model.GroupBuyMerchantDashboard
import com.telravo.app.api.model.GroupBuyMerchantFunnel
import com.telravo.app.api.model.GroupBuyMerchantMe
import com.telravo.app.api.model.GroupBuyMerchantTodo
import com.telravo.app.api.model.GroupBuyMerchantVerifyRecord
import com.telravo.app.features.groupbuy.components.groupBuyCardShape
import com.telravo.app.features.groupbuy.components.groupBuyClickable

/**
 * 团购商家端工作台，按角色裁剪入口与数据。
 * 屏内刷新与退出动作由小程序胶囊菜单（[MiniProgramMenuActions]）提供。
 */
class GroupBuyMerchantWorkbenchScreen : Screen {

    /**
     * Reads every model flow with collectAsState, so any emission recomposes the whole screen, and
     * the role checks and entry list below are recomputed on each pass.
     */
    @Composable
    override fun Content() {
        // rememberScreenModel keeps one model per screen instance across recompositions, so the
        // flows and any loaded data survive until the screen leaves the navigator.
        val model = rememberScreenModel { GroupBuyMerchantWorkbenchScreenModel() }
        val loading by model.loading.collectAsState()
        val me by model.me.collectAsState()
        val dashboard by model.dashboard.collectAsState()
        val pendingRefunds by model.pendingRefunds.collectAsState()
        val todayRecords by model.todayRecords.collectAsState()
        val todayRecordTotal by model.todayRecordTotal.collectAsState()
        val needApply by model.needApply.collectAsState()
        val errorText by model.loadError.collectAsState()
        val expired by model.expired.collectAsState()

        // Keyed on expired, so the effect reruns only when the flag flips; replace rather than
        // push means back does not return to a workbench whose session has lapsed.
        LaunchedEffect(expired) {
            if (expired) AppNavigator.replace(GroupBuyMerchantLoginScreen())
        }

        // LocalIsTopScreen tells whether this screen is currently the top of the stack; keying the
        // effect on it runs onBecomeTop each time the value turns true, including on first display
        // and after a pushed child pops.
        val onTop = LocalIsTopScreen.current
        LaunchedEffect(onTop) {
            if (onTop) model.onBecomeTop()
        }

        // Prefers the role from the loaded account and falls back to the session's stored role, so
        // permissions apply before the first load finishes. A role string in none of the sets, or
        // a blank one, turns every flag below false.
        val role = me?.account?.role ?: GroupBuyMerchantSession.role()
        // Only the exact string "owner" passes, while the set checks below let other roles
        // through. For example, "manager" gets dashboard, verify and manage, "finance" gets
        // dashboard and finance, and "verifier" gets verify only.
        val canOwner = role == "owner"
        val canDashboard = role in DASHBOARD_ROLES
        val canVerify = role in VERIFY_ROLES
        val canManage = role in MANAGE_ROLES
        val canFinance = role in FINANCE_ROLES

        // 商家中心入口，按角色裁剪
        val centerEntries = buildList {
            // Manage roles get three entries, owners get three more, and finance roles get two. An
            // owner therefore sees eight entries in four full rows, a manager three, and a
            // verifier none, which hides the whole 商家中心 section.
            if (canManage) {
                add(MerchantCenterEntry("商品管理", "套餐 / 库存 / 价格") {
                    AppNavigator.push(GroupBuyMerchantDealsScreen())
                })
                add(MerchantCenterEntry("店铺管理", "门店 / 营业状态") {
                    AppNavigator.push(GroupBuyMerchantStoresScreen())
                })
                add(MerchantCenterEntry("切换店铺", "多商家会话 / 邀请商铺（连锁通用券）") {
                    AppNavigator.push(GroupBuyMerchantStoreSwitchScreen())
                })
            }
            if (canOwner) {
                add(MerchantCenterEntry("入驻资质", "证照材料") {
                    AppNavigator.push(GroupBuyMerchantQualificationScreen())
                })
                add(MerchantCenterEntry("服务商绑定", "使用邀请码 / 查看归属") {
                    AppNavigator.push(GroupBuyMerchantProviderBindingScreen())
                })
                add(MerchantCenterEntry("代提确认", "服务商代提入驻确认") {
                    AppNavigator.push(GroupBuyMerchantProviderDraftClaimScreen())
                })
            }
            if (canFinance) {
                add(MerchantCenterEntry("结算管理", "账单 / 结算") {
                    AppNavigator.push(GroupBuyMerchantSettlementsScreen())
                })
                add(MerchantCenterEntry("提现管理", "余额提现") {
                    AppNavigator.push(GroupBuyMerchantWithdrawalsScreen())
                })
            }
        }

        // 刷新与退出收进小程序胶囊菜单
        MiniProgramMenuActions(
            MiniProgramMenuAction("刷新", onClick = { model.load() }),
            MiniProgramMenuAction("退出商家端", onClick = { model.logout() }, danger = true),
        )

        // Fills the page: the top bar stays fixed, and each branch of the when takes the remaining
        // height through weight(1f) and scrolls on its own.
        Column(
            modifier = Modifier.fillMaxSize().background(GroupBuyColors.pageBg),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            GroupBuyTopBar("团购商家", { AppNavigator.pop() })
            // Branch order matters. The spinner shows only while loading with no account yet, so a
            // refresh with data on screen falls through and keeps the current content. needApply
            // is checked before the workbench so an unapproved merchant never sees it.
            when {
                // 首次加载且尚无数据时转圈；刷新已有数据时保留当前内容（下方工作台照常渲染）
                loading && me == null -> GroupBuyLoading(Modifier.weight(1f))
                // 尚需入驻时只展示入驻状态与资料入口
                needApply -> {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .verticalScroll(rememberScrollState())
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp)
                    ) {
                        // Takes the merchant's own audit status first, then the top-level one, and
                        // treats both missing as 0; only 10 switches the fallback message to the
                        // under-review text.
                        val audit = me?.merchant?.auditStatus ?: me?.auditStatus ?: 0
                        // The reject reason comes from the top-level field first, and the blank
                        // check runs after that choice. A blank top-level reason therefore hides
                        // the merchant-level one and the fixed fallback text is shown instead.
                        MerchantNoticeBlock(
                            title = "入驻状态：${gbMerchantAuditText(audit)}",
                            body = (me?.rejectReason ?: me?.merchant?.rejectReason)
                                ?.takeIf { it.isNotBlank() }
                                ?: if (audit == 10) "资料正在审核中，通过后即可进入工作台。" else "请先完成团购商家入驻资料并等待审核。"
                        )
                        // replace drops the workbench from the stack, so leaving the apply screen
                        // does not land back on this notice.
                        MerchantPrimaryButton("查看入驻资料", onClick = {
                            AppNavigator.replace(GroupBuyMerchantApplyScreen())
                        })
                    }
                }
                else -> Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    // canFinance is passed as showWallet, so only owner and finance roles see
                    // balances; other roles see the merchant number line instead.
                    MerchantHeader(me, role, canFinance)
                    // TodayStats returns Unit, so the let is null only when dashboard is null. The
                    // error line therefore appears only when there is no dashboard and errorText
                    // is non-blank; otherwise the Unit branch draws nothing.
                    dashboard?.let { d ->
                        TodayStats(
                            d, pendingRefunds, canDashboard, canVerify,
                            onVerify = { AppNavigator.push(GroupBuyMerchantVerifyScreen()) },
                            onOrders = { AppNavigator.push(GroupBuyMerchantOrdersScreen()) }
                        )
                    } ?: if (!errorText.isNullOrBlank()) MerchantErrorLine(errorText) else Unit
                    if (dashboard != null && canDashboard) {
                        val todo = dashboard?.todo
                        if (todo != null) {
                            // The refund cell always navigates. The review and expiring cells
                            // navigate only with manage rights, so a finance account sees their
                            // counts but a tap does nothing.
                            TodoCard(
                                todo = todo,
                                onRefunds = { AppNavigator.push(GroupBuyMerchantRefundsScreen()) },
                                onReviews = {
                                    if (canManage) AppNavigator.push(GroupBuyMerchantReviewsScreen())
                                },
                                onExpiring = {
                                    if (canManage) AppNavigator.push(GroupBuyMerchantDealsScreen())
                                }
                            )
                        }
                        val funnel = dashboard?.funnel
                        if (funnel != null) FunnelCard(funnel)
                    }
                    // 今日核销：最近记录 + 查看全部
                    if (canVerify) {
                        // Receives the model's separate today-record list and total rather than
                        // dashboard data, so it renders even when the dashboard failed to load.
                        TodayVerifySection(
                            records = todayRecords,
                            total = todayRecordTotal,
                            onAll = { AppNavigator.push(GroupBuyMerchantVerifyRecordsScreen()) }
                        )
                    }
                    // Pairs with the error line above: a reload button appears only when loading
                    // produced an error and left no dashboard to show.
                    if (!errorText.isNullOrBlank() && dashboard == null) {
                        MerchantSecondaryButton("重新加载") { model.load() }
                    }
                    Text(
                        "经营管理",
                        color = GroupBuyColors.titleText,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // The verification-record cell shows for every role, even without verify
                    // rights. Without dashboard rights a weighted Spacer takes the refund cell's
                    // slot, so the record cell keeps half the row width.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        GbMerchantEntryCell(
                            label = "核销记录",
                            hint = "今日 / 历史",
                            onClick = { AppNavigator.push(GroupBuyMerchantVerifyRecordsScreen()) },
                            modifier = Modifier.weight(1f)
                        )
                        if (canDashboard) {
                            // The hint shows the model's pendingRefunds count when it is above
                            // zero, e.g. 3 gives "3 笔待处理"; zero or negative falls back to the
                            // generic after-sales text.
                            GbMerchantEntryCell(
                                label = "退款审核",
                                hint = if (pendingRefunds > 0) "$pendingRefunds 笔待处理" else "售后处理",
                                onClick = { AppNavigator.push(GroupBuyMerchantRefundsScreen()) },
                                modifier = Modifier.weight(1f)
                            )
                        } else {
                            Spacer(modifier = Modifier.weight(1f))
                        }
                    }
                    // Both cells in this row need manage rights, so the row is omitted whole
                    // rather than padded.
                    if (canManage) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            GbMerchantEntryCell(
                                label = "评价管理",
                                hint = "查看 / 申诉",
                                onClick = { AppNavigator.push(GroupBuyMerchantReviewsScreen()) },
                                modifier = Modifier.weight(1f)
                            )
                            GbMerchantEntryCell(
                                label = "撤销申请",
                                hint = "核销撤销审核",
                                onClick = { AppNavigator.push(GroupBuyMerchantRevokeAppliesScreen()) },
                                modifier = Modifier.weight(1f)
                            )
                        }
                    }
                    if (centerEntries.isNotEmpty()) {
                        Text(
                            "商家中心",
                            modifier = Modifier.padding(top = 4.dp),
                            color = GroupBuyColors.titleText,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        // chunked(2) splits the role-filtered entries into rows of at most two;
                        // with three entries the rows are [2, 1], and the last row gets the spacer
                        // below.
                        centerEntries.chunked(2).forEach { rowItems ->
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                rowItems.forEach { e ->
                                    GbMerchantEntryCell(
                                        label = e.label,
                                        hint = e.hint,
                                        onClick = e.onClick,
                                        modifier = Modifier.weight(1f)
                                    )
                                }
                                // 单个入口时补位，保持两列宽度
                                if (rowItems.size == 1) {
                                    // A weighted Spacer takes the missing cell's share, so a lone
                                    // entry keeps half width instead of stretching across the row.
                                    Spacer(modifier = Modifier.weight(1f))
                                }
                            }
                        }
                    }
                    Text(
                        "店铺由当前登录的星禾账号决定；切换星禾账号后重新进入即可看到对应店铺。",
                        modifier = Modifier.padding(top = 10.dp),
                        color = GroupBuyColors.hintText,
                        fontSize = 11.sp,
                        lineHeight = 17.sp
                    )
                }
            }
        }
    }
}

/** 可查看经营看板的角色。 */
internal val DASHBOARD_ROLES = setOf("owner", "manager", "finance")

/** 可核销的角色。 */
internal val VERIFY_ROLES = setOf("owner", "manager", "verifier")

/** 具有管理权限的角色。 */
internal val MANAGE_ROLES = setOf("owner", "manager")

/** 财务相关角色。 */
internal val FINANCE_ROLES = setOf("owner", "finance")

/** 商家头部卡：商家名、角色、钱包摘要/编号、可选的抽成提示。 */
@Composable
internal fun MerchantHeader(me: GroupBuyMerchantMe?, role: String, showWallet: Boolean) {
    // The name falls back from the loaded merchant's display name to the session's stored name,
    // then to a fixed label; blank strings count as missing at each step.
    val merchantName = me?.merchant?.displayName?.takeIf { it.isNotBlank() }
        ?: GroupBuyMerchantSession.merchantName().takeIf { it.isNotBlank() }
        ?: "团购商家"
    // Prefers the freshly loaded role over the caller's, so the pill reflects the account even if
    // the caller passed the session fallback.
    val currentRole = me?.account?.role ?: role

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.cardBg, groupBuyCardShape)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = merchantName,
                color = GroupBuyColors.titleText,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            GbMerchantStatusPill(gbMerchantRoleText(currentRole), GroupBuyColors.accent)
        }

        // 钱包摘要（有钱包数据且允许展示）/ 商家编号
        val wallet = me?.wallet
        // The wallet row needs both wallet data and permission; if either is missing the merchant
        // number is shown, or "-" when no merchant is loaded.
        if (wallet != null && showWallet) {
            Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                HeaderMetric(label = "可提现", value = gbMerchantCents(wallet.availableCents))
                HeaderMetric(label = "待结算", value = gbMerchantCents(wallet.pendingCents))
            }
        } else {
            Text(
                text = "商家编号：${me?.merchant?.merchantNo ?: "-"}",
                color = GroupBuyColors.hintText,
                fontSize = 12.sp
            )
        }

        // 平台抽成提示
        if (me != null && me.commissionRateSource.isNotBlank()) {
            // Only the exact value "merchant" counts as a per-merchant setting; any other
            // non-blank source is labelled as the platform default.
            val sourceText = if (me.commissionRateSource == "merchant") "平台单独设置" else "平台默认"
            // Zero or a negative rate is shown as commission-free instead of being formatted, e.g.
            // 0 prints "免佣" and the formatter sees only positive values.
            val rateText = if (me.commissionRateBp <= 0) "免佣" else gbMerchantBpPercentText(me.commissionRateBp)
            Text(
                text = "平台抽成 $rateText（$sourceText）",
                color = GroupBuyColors.hintText,
                fontSize = 12.sp
            )
        }
    }
}

/**
 * Stacks a small label above a bold value for the two wallet figures in the header row.
 */
@Composable
private fun HeaderMetric(label: String, value: String) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(text = label, color = GroupBuyColors.hintText, fontSize = 11.sp)
        Text(
            text = value,
            color = GroupBuyColors.titleText,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/** 今日数据卡：今日核销 / 订单 / 待处理退款 / 实收 / 核销金额 / 在售商品与门店。需要看板权限。 */
@Composable
internal fun TodayStats(
    dashboard: GroupBuyMerchantDashboard,
    pendingRefunds: Long,
    showDashboard: Boolean,
    canVerify: Boolean,
    onVerify: () -> Unit,
    onOrders: () -> Unit
) {
    // Without dashboard rights the notice and quick actions are drawn and the function returns
    // early, so none of the stat rows are built and dashboard is unused on this path.
    if (!showDashboard) {
        // 无看板权限：仅提示并提供快捷入口。
        MerchantNoticeBlock(
            title = "当前账号无经营看板权限",
            body = "核销员账号仅可处理核销与查看订单。"
        )
        TodayQuickActions(canVerify = canVerify, onVerify = onVerify, onOrders = onOrders)
        return
    }

    // The counts, amounts and deal/store totals come from dashboard.today and the dashboard, but
    // the pending-refund count comes from the separate pendingRefunds argument.
    Text(
        text = "今日经营",
        color = GroupBuyColors.titleText,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold
    )
    TodayQuickActions(canVerify = canVerify, onVerify = onVerify, onOrders = onOrders)
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Three rows of two weighted StatCells keep every cell the same width regardless of value
        // length.
        StatCell(label = "今日核销", value = dashboard.today.verifyCount.toString(), modifier = Modifier.weight(1f))
        StatCell(label = "今日订单", value = dashboard.today.payCount.toString(), modifier = Modifier.weight(1f))
    }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        StatCell(label = "待处理退款", value = pendingRefunds.toString(), modifier = Modifier.weight(1f))
        StatCell(label = "今日实收", value = gbMerchantCents(dashboard.today.settleAmountCents), modifier = Modifier.weight(1f))
    }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        StatCell(label = "今日核销金额", value = gbMerchantCents(dashboard.today.verifyAmountCents), modifier = Modifier.weight(1f))
        StatCell(
            label = "在售商品 / 门店",
            value = "${dashboard.dealCount} / ${dashboard.storeCount}",
            modifier = Modifier.weight(1f)
        )
    }
}

/** 工作台常驻快捷入口：扫码核销 / 订单管理。 */
@Composable
private fun TodayQuickActions(canVerify: Boolean, onVerify: () -> Unit, onOrders: () -> Unit) {
    // The verify cell needs verify rights and the orders cell always shows; alone, the orders
    // cell's weight(1f) makes it fill the whole row.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        if (canVerify) {
            GbMerchantEntryCell(
                label = "扫码核销",
                hint = "扫码 / 券码",
                onClick = onVerify,
                modifier = Modifier.weight(1f)
            )
        }
        GbMerchantEntryCell(
            label = "订单管理",
            hint = "订单与券码",
            onClick = onOrders,
            modifier = Modifier.weight(1f)
        )
    }
}

/**
 * maxLines = 1 keeps long amounts on one line so paired cells in a row stay level.
 */
@Composable
private fun StatCell(label: String, value: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .background(GroupBuyColors.cardBg, groupBuyCardShape)
            .padding(horizontal = 14.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(text = label, color = GroupBuyColors.subText, fontSize = 12.sp)
        Text(
            text = value,
            color = GroupBuyColors.titleText,
            fontSize = 19.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}

/** 待办事项卡（角标数 -> 各对应模块的管理入口）。 */
@Composable
internal fun TodoCard(
    todo: GroupBuyMerchantTodo,
    onRefunds: () -> Unit,
    onReviews: () -> Unit,
    onExpiring: () -> Unit
) {
    GbMerchantCard {
        GbMerchantSectionTitle("待办事项")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TodoCell(label = "待处理退款", count = todo.pendingRefundCount, onClick = onRefunds, modifier = Modifier.weight(1f))
            TodoCell(label = "待审核评价", count = todo.pendingReviewCount, onClick = onReviews, modifier = Modifier.weight(1f))
            TodoCell(label = "即将过期券", count = todo.expiringVoucherCount, onClick = onExpiring, modifier = Modifier.weight(1f))
        }
    }
}

/**
 * A positive count switches to the accent colour, so only cells with outstanding work stand out;
 * zero uses the normal title colour.
 */
@Composable
private fun TodoCell(label: String, count: Long, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .background(GroupBuyColors.tagBg, RoundedCornerShape(10.dp))
            .groupBuyClickable(onClick)
            .padding(horizontal = 10.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(
            text = count.toString(),
            color = if (count > 0) GroupBuyColors.accent else GroupBuyColors.titleText,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
        Text(text = label, color = GroupBuyColors.subText, fontSize = 11.sp)
    }
}

/** 转化漏斗卡：曝光/点击/下单/支付/核销/退款，转化率。 */
@Composable
internal fun FunnelCard(funnel: GroupBuyMerchantFunnel) {
    // The six raw counts are shown in two rows of three, then the five rates taken from the funnel
    // object are formatted by gbMerchantRateText. No rate is computed here, so a rate mismatching
    // its counts is shown as given.
    GbMerchantCard {
        GbMerchantSectionTitle("转化漏斗")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FunnelCount(label = "曝光", value = funnel.exposure, modifier = Modifier.weight(1f))
            FunnelCount(label = "点击", value = funnel.click, modifier = Modifier.weight(1f))
            FunnelCount(label = "下单", value = funnel.orderCount, modifier = Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FunnelCount(label = "支付", value = funnel.payCount, modifier = Modifier.weight(1f))
            FunnelCount(label = "核销", value = funnel.verifyCount, modifier = Modifier.weight(1f))
            FunnelCount(label = "退款", value = funnel.refundCount, modifier = Modifier.weight(1f))
        }
        GbMerchantDivider()
        FunnelRateRow("曝光 → 点击", funnel.exposureClickRate)
        FunnelRateRow("点击 → 下单", funnel.clickOrderRate)
        FunnelRateRow("下单 → 支付", funnel.orderPayRate)
        FunnelRateRow("支付 → 核销", funnel.payVerifyRate)
        FunnelRateRow("支付 → 退款", funnel.payRefundRate)
    }
}

/**
 * Prints the raw Long count with its label below; no formatting or abbreviation is applied.
 */
@Composable
private fun FunnelCount(label: String, value: Long, modifier: Modifier = Modifier) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            text = value.toString(),
            color = GroupBuyColors.titleText,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
        Text(text = label, color = GroupBuyColors.hintText, fontSize = 11.sp)
    }
}

/**
 * The label takes the free width through weight(1f), keeping every rate right-aligned in one
 * column.
 */
@Composable
private fun FunnelRateRow(label: String, rate: Double) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = label,
            color = GroupBuyColors.subText,
            fontSize = 12.sp,
            modifier = Modifier.weight(1f)
        )
        Text(
            text = gbMerchantRateText(rate),
            color = GroupBuyColors.titleText,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

/** 今日核销明细卡（前几条 + 查看全部）。 */
@Composable
internal fun TodayVerifySection(records: List<GroupBuyMerchantVerifyRecord>, total: Long, onAll: () -> Unit) {
    // The header's "查看全部" link is always shown, even when there are no records, so the full list
    // stays reachable.
    GbMerchantCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "今日核销明细",
                color = GroupBuyColors.titleText,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f)
            )
            Text(
                text = "查看全部",
                color = GroupBuyColors.accent,
                fontSize = 12.sp,
                modifier = Modifier.groupBuyClickable(onAll)
            )
        }
        // An empty list shows a placeholder and skips the total line entirely, even if total is
        // non-zero.
        if (records.isEmpty()) {
            Text(text = "今日暂无核销记录", color = GroupBuyColors.hintText, fontSize = 12.sp,
                modifier = Modifier.padding(vertical = 8.dp))
        } else {
            // At most five records are drawn however many are passed in.
            records.take(5).forEach { record ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // Falls back to the voucher id when the code is blank, so the row never
                        // shows an empty title.
                        Text(
                            text = record.voucherCode.ifBlank { record.voucherId },
                            color = GroupBuyColors.titleText,
                            fontSize = 13.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Text(
                            text = gbMerchantTimeText(record.verifyTime) + " · " + record.displayStaff,
                            color = GroupBuyColors.hintText,
                            fontSize = 11.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    Text(
                        text = gbMerchantCents(record.verifyAmountCents),
                        color = GroupBuyColors.accent,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
            // The total line appears when the server total exceeds the list or the list was cut to
            // five. Example: 3 records with total 3 shows nothing, 5 with total 12 shows "共 12 条",
            // and 8 with total 8 shows it because only five are drawn.
            if (total > records.size || records.size > 5) {
                Text(
                    text = "共 $total 条今日核销",
                    color = GroupBuyColors.hintText,
                    fontSize = 11.sp
                )
            }
        }
    }
}
