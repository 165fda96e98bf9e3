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

/**
 * 团购商家端工作台，按角色裁剪入口与数据。
 * 屏内刷新与退出动作由小程序胶囊菜单（[MiniProgramMenuActions]）提供。
 */
class GroupBuyMerchantWorkbenchScreen : Screen {

    @Composable
    override fun Content() {
        // rememberScreenModel keeps one model for the screen's lifetime, so recomposition does not
        // reset state or repeat loads.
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

        // Keyed on expired, so this runs once each time it turns true. Replace, rather than push,
        // drops the workbench from the stack so back cannot return to a dead session.
        LaunchedEffect(expired) {
            if (expired) AppNavigator.replace(GroupBuyMerchantLoginScreen())
        }

        val onTop = LocalIsTopScreen.current
        // Fires when the screen comes back on top, for example after a pushed child screen pops. A
        // false-to-true change re-keys the effect, so data changed elsewhere is reloaded.
        LaunchedEffect(onTop) {
            if (onTop) model.onBecomeTop()
        }

        // Before me has loaded, the session's role gates entries, so the role-based layout shows
        // at once instead of waiting for the first load.
        val role = me?.account?.role ?: GroupBuyMerchantSession.role()
        // Exact string match; other roles come from the role sets below.
        val canOwner = role == "owner"
        val canDashboard = role in DASHBOARD_ROLES
        val canVerify = role in VERIFY_ROLES
        val canManage = role in MANAGE_ROLES
        val canFinance = role in FINANCE_ROLES

        // 商家中心入口，按角色裁剪
        val centerEntries = buildList {
            // The list is rebuilt on every recomposition, so a role change takes effect without
            // extra state.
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
            // Settlement and withdrawal depend only on the finance role, not on owner or manage.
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
            MiniProgramMenuAction("刷新") { model.load() },
            MiniProgramMenuAction("退出商家端", onClick = { model.logout() }, danger = true),
        )

        Column(
            modifier = Modifier.fillMaxSize().background(GroupBuyColors.pageBg),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            GroupBuyTopBar("团购商家", { AppNavigator.pop() })
            // Order matters. The spinner takes over only while nothing has loaded. needApply must
            // be checked before the workbench so an unapproved merchant never sees business
            // entries.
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
                        // The merchant's status wins over the top-level one. With neither present
                        // it becomes 0.
                        val audit = me?.merchant?.auditStatus ?: me?.auditStatus ?: 0
                        // A non-blank reject reason replaces the default text. Otherwise 10 gets
                        // the "under review" wording and every other status gets the "complete
                        // your application" wording.
                        MerchantNoticeBlock(
                            title = "入驻状态：${gbMerchantAuditText(audit)}",
                            body = (me?.rejectReason ?: me?.merchant?.rejectReason)
                                ?.takeIf { it.isNotBlank() }
                                ?: if (audit == 10) "资料正在审核中，通过后即可进入工作台。" else "请先完成团购商家入驻资料并等待审核。"
                        )
                        // Replace keeps back from landing on this gated state again.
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
                    MerchantHeader(me, role, canFinance)
                    // With no dashboard, the error line appears only when there is error text.
                    // Unit keeps both branches of the elvis a valid expression.
                    dashboard?.let { d ->
                        TodayStats(
                            d, pendingRefunds, canDashboard, canVerify,
                            onVerifyClick = { AppNavigator.push(GroupBuyMerchantVerifyScreen()) },
                            onSalesClick = { AppNavigator.push(GroupBuyMerchantOrdersScreen()) }
                        )
                    } ?: if (!errorText.isNullOrBlank()) MerchantErrorLine(errorText) else Unit
                    if (dashboard != null && canDashboard) {
                        val todo = dashboard?.todo
                        if (todo != null) {
                            TodoCard(
                                todo = todo,
                                onRefundsClick = { AppNavigator.push(GroupBuyMerchantRefundsScreen()) },
                                onReviewsClick = {
                                    if (canManage) AppNavigator.push(GroupBuyMerchantReviewsScreen())
                                },
                                onLowStockClick = {
                                    if (canManage) AppNavigator.push(GroupBuyMerchantDealsScreen())
                                }
                            )
                        }
                        val funnel = dashboard?.funnel
                        if (funnel != null) FunnelCard(funnel)
                    }
                    // 今日核销：最近记录 + 查看全部
                    if (canVerify) {
                        TodayVerifySection(
                            records = todayRecords,
                            todayCount = todayRecordTotal,
                            onOpenAll = { AppNavigator.push(GroupBuyMerchantVerifyRecordsScreen()) }
                        )
                    }
                    // The reload button appears only when the dashboard failed. After a successful
                    // load, later errors show no button here, and refresh stays in the capsule
                    // menu.
                    if (!errorText.isNullOrBlank() && dashboard == null) {
                        MerchantSecondaryButton("重新加载") { model.load() }
                    }
                    Text(
                        "经营管理",
                        color = GroupBuyColors.titleText,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Shown to every role, unlike the verify section above, which needs
                        // canVerify.
                        GbMerchantEntryCell(
                            label = "核销记录",
                            hint = "今日 / 历史",
                            onClick = { AppNavigator.push(GroupBuyMerchantVerifyRecordsScreen()) },
                            modifier = Modifier.weight(1f)
                        )
                        if (canDashboard) {
                            GbMerchantEntryCell(
                                label = "退款审核",
                                hint = if (pendingRefunds > 0) "$pendingRefunds 笔待处理" else "售后处理",
                                onClick = { AppNavigator.push(GroupBuyMerchantRefundsScreen()) },
                                modifier = Modifier.weight(1f)
                            )
                        } else {
                            // Takes the second column's weight so the records cell stays half
                            // width instead of stretching across the row.
                            Spacer(modifier = Modifier.weight(1f))
                        }
                    }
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
                    // The heading is hidden when the role unlocks no centre entry, so an empty
                    // section never renders.
                    if (centerEntries.isNotEmpty()) {
                        Text(
                            "商家中心",
                            modifier = Modifier.padding(top = 4.dp),
                            color = GroupBuyColors.titleText,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        // Pairs the entries into two-column rows. Five entries give rows of 2, 2
                        // and 1, and the last row is padded below.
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
