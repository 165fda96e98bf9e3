/*
 * Renders the merchant's store list for group buying and the building blocks of its store form.
 * Content reads every list value from GroupBuyMerchantStoresScreenModel's state flows and sends
 * refresh, paging, status toggle and delete back to it. Each store becomes a StoreCard, whose
 * status labels come from the private code-to-text and code-to-color mappers below. toGbStoreForm
 * converts a GroupBuyMerchantStore into a GbStoreForm for editing, and the GbStore* composables
 * are the shared form controls.
 */
package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.api.model.GroupBuyMerchantStore
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.util.LocalIsTopScreen
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyEmptyView
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.miniprogram.MiniProgramMenuAction
import com.telravo.app.features.miniprogram.MiniProgramMenuActions
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import com.telravo.app.core.ui.registerImeTapRegion

/**
 * 商家端团购 · 店铺管理页：门店列表、营业状态切换、分页加载与删除确认。
 */
class GroupBuyMerchantStoresScreen : Screen {
    @Composable
    override fun Content() {
        // rememberScreenModel keeps one model instance across recompositions, so the flows
        // collected below and the actions called from the list and dialog all target the same
        // state.
        val model = rememberScreenModel { GroupBuyMerchantStoresScreenModel() }
        val stores by model.stores.collectAsState()
        val total by model.total.collectAsState()
        val loading by model.loading.collectAsState()
        val loadingMore by model.loadingMore.collectAsState()
        val hasMore by model.hasMore.collectAsState()
        val error by model.error.collectAsState()
        val expired by model.expired.collectAsState()
        // acting is one flag for the whole screen. While any toggle or delete runs, every card's
        // buttons and both dialog buttons are disabled, not just those of the store being acted
        // on.
        val acting by model.acting.collectAsState()

        // 删除确认弹窗的待删店铺（null=未弹）。
        var pendingDelete by remember { mutableStateOf<GroupBuyMerchantStore?>(null) }

        // Keyed on expired, so the effect re-runs when the flag flips. Once it turns true, the
        // navigator's replace call swaps to the merchant login screen. A false value does nothing.
        LaunchedEffect(expired) {
            if (expired) AppNavigator.replace(GroupBuyMerchantLoginScreen())
        }
        val isTop = LocalIsTopScreen.current
        // Keyed on isTop, so refresh runs on first display and again each time this screen becomes
        // the top one, for example after popping back from the edit or switch screens. It does not
        // run while another screen covers it.
        LaunchedEffect(isTop) { if (isTop) model.refresh() }
        val listState = rememberLazyListState()
        MiniProgramMenuActions(
            MiniProgramMenuAction(
                label = "刷新",
                onClick = { model.refresh() },
            ),
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(GroupBuyColors.pageBg),
        ) {
            GroupBuyTopBar(
                title = "店铺管理",
                onBack = { AppNavigator.pop() },
            )

            // The spinner shows only when nothing has been loaded yet. A refresh with stores
            // already present keeps the current list on screen.
            if (loading && stores.isEmpty()) {
                GroupBuyLoading(modifier = Modifier.weight(1f))
            } else if (stores.isEmpty()) {
                Box(Modifier.weight(1f)) {
                    GroupBuyEmptyView(
                        message = error.ifBlank { "还没有门店" },
                        actionText = "去切换店铺",
                        onAction = { AppNavigator.push(GroupBuyMerchantStoreSwitchScreen()) },
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    state = listState,
                    contentPadding = PaddingValues(14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    item {
                        Text(
                            text = "共 $total 家门店 · 审核通过后才能营业 / 绑定套餐",
                            color = GroupBuyColors.hintText,
                            fontSize = 11.sp,
                        )
                    }
                    // The store id is the item key, so rows keep their identity when a refresh or
                    // toggle replaces the list. Compose's LazyColumn rejects duplicate keys, so
                    // ids must be unique within stores.
                    items(stores, key = { it.id }) { store ->
                        StoreCard(
                            store = store,
                            acting = acting,
                            onEdit = { AppNavigator.push(GroupBuyMerchantStoreEditScreen(store.id)) },
                            onToggleStatus = { model.toggleBusinessStatus(store) },
                            onDelete = { pendingDelete = store },
                        )
                    }
                    item {
                        // 列表末分页：hasMore → "加载更多"手动按钮；已加载完给淡灰"没有更多了"。
                        if (hasMore) {
                            Box(
                                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    text = if (loadingMore) "加载中…" else "加载更多",
                                    modifier = Modifier
                                        .background(GroupBuyColors.tagBg, RoundedCornerShape(14.dp))
                                        .groupBuyClickable { if (!loadingMore) model.loadMore() }
                                        .padding(horizontal = 16.dp, vertical = 7.dp),
                                    color = GroupBuyColors.subText,
                                    fontSize = 12.sp,
                                )
                            }
                        } else {
                            Box(
                                modifier = Modifier.fillMaxWidth().height(36.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(text = "没有更多了", color = GroupBuyColors.hintText, fontSize = 11.sp)
                            }
                        }
                    }
                }
            }

            // Shown only when stores exist, because with an empty list the error is already shown
            // in the empty view above. Otherwise it would appear twice.
            if (error.isNotBlank() && stores.isNotEmpty()) {
                MerchantErrorLine(
                    text = error,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
                )
            }
        }

        // 删除确认弹窗：处理中按钮 disabled 且不可点外取消。
        pendingDelete?.let { target ->
            AlertDialog(
                onDismissRequest = { if (!acting) pendingDelete = null },
                title = { Text("删除这家门店？") },
                text = {
                    Text(
                        text = "确定删除「${target.name.ifBlank { "未命名门店" }}」吗？删除后不可恢复。\n" +
                            "门店还有未核销团购券或未结算订单时，服务端会拒绝删除。",
                        color = GroupBuyColors.subText,
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                    )
                },
                confirmButton = {
                    // confirm 传执行结束后关弹窗的回调。
                    TextButton(
                        enabled = !acting,
                        onClick = { model.deleteStore(target) { pendingDelete = null } },
                    ) {
                        Text(
                            text = if (acting) "处理中…" else "删除",
                            color = GroupBuyColors.accent,
                        )
                    }
                },
                dismissButton = {
                    TextButton(
                        enabled = !acting,
                        onClick = { pendingDelete = null },
                    ) { Text("取消") }
                },
            )
        }
    }
}

/**
 * Store audit status codes, compared against GroupBuyMerchantStore.auditStatus. Codes not listed
 * fall through to the else branches of the mappers below.
 */
private const val GB_STORE_AUDIT_APPROVED = 30
private const val GB_STORE_AUDIT_NONE = 0
private const val GB_STORE_AUDIT_PENDING = 10
private const val GB_STORE_AUDIT_REJECTED = 20
/**
 * Business status codes. Only these two get their own label. The toggle and toGbStoreForm treat
 * every code other than OPEN as not open.
 */
private const val GB_STORE_BUSINESS_OPEN = 1
private const val GB_STORE_BUSINESS_PAUSED = 2

/**
 * Accepts only two-digit 24-hour times from 00:00 to 23:59. For example "09:30" matches, while
 * "9:30" and "24:00" do not.
 */
internal val GB_STORE_TIME_REGEX = Regex("^([01]\\d|2[0-3]):[0-5]\\d$")

/** 门店卡片 */
@Composable
internal fun StoreCard(
    store: GroupBuyMerchantStore,
    acting: Boolean,
    onEdit: () -> Unit,
    onToggleStatus: () -> Unit,
    onDelete: () -> Unit,
) {
    // All action buttons take !acting, so the card can be tapped again only after the model clears
    // acting.
    GbMerchantCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                store.name.ifBlank { "未命名门店" },
                color = GroupBuyColors.titleText, fontSize = 16.sp, fontWeight = FontWeight.Medium,
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(6.dp))
            GbMerchantStatusPill(
                gbStoreBusinessStatusText(store.businessStatus),
                gbStoreBusinessStatusColor(store.businessStatus),
            )
        }
        // Non-blank region parts are concatenated with no separator and the street address is
        // appended. For example province "", city "Hangzhou", district "Xihu" and address "1 Road"
        // give "HangzhouXihu1 Road".
        GbMerchantInfoRow(
            "地址",
            listOf(store.province, store.city, store.district).filter { it.isNotBlank() }
                .joinToString("") + store.address,
        )
        GbMerchantInfoRow("电话", store.phone)
        // Slots with both ends blank are dropped, and the rest are joined with "、". A slot with
        // only a start, such as "09:00", shows as "09:00 - ".
        GbMerchantInfoRow(
            "营业时间",
            store.businessHours
                .filter { it.start.isNotBlank() || it.end.isNotBlank() }
                .joinToString("、") { "${it.start} - ${it.end}" },
        )

        // 审核状态行
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("审核状态", color = GroupBuyColors.subText, fontSize = 13.sp, modifier = Modifier.weight(1f))
            GbMerchantStatusPill(
                gbStoreAuditStatusText(store.auditStatus),
                gbStoreAuditStatusColor(store.auditStatus),
            )
        }
        // The reason box needs both conditions. A rejected store with a blank reason shows only
        // the pill, and a reason left on a store in any other audit state is hidden.
        if (store.auditStatus == GB_STORE_AUDIT_REJECTED && store.rejectReason.isNotBlank()) {
            Text(
                "驳回原因：${store.rejectReason}",
                color = GroupBuyColors.accent,
                fontSize = 11.sp,
                lineHeight = 16.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(GroupBuyColors.accentSoft, RoundedCornerShape(8.dp))
                    .padding(horizontal = 10.dp, vertical = 7.dp),
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            GbStoreActionText("编辑", !acting, onClick = onEdit)
            // Only OPEN offers "暂停营业" (pause). Paused and any other code, including the "停用"
            // state, show "恢复营业" (resume). What the toggle sends for each case is decided by
            // toggleBusinessStatus.
            GbStoreActionText(
                if (store.businessStatus == GB_STORE_BUSINESS_OPEN) "暂停营业" else "恢复营业",
                !acting,
                onClick = onToggleStatus,
            )
            GbStoreActionText("删除", !acting, danger = true, onClick = onDelete)
        }

        Text(
            "门店需平台审核通过后才能营业 / 绑定套餐。",
            color = GroupBuyColors.hintText, fontSize = 11.sp,
        )
    }
}

@Composable
internal fun GbStoreSmallButton(text: String, danger: Boolean = false, onClick: () -> Unit) {
    Text(
        text,
        modifier = Modifier
            .background(if (danger) GroupBuyColors.accentSoft else GroupBuyColors.tagBg, RoundedCornerShape(14.dp))
            .groupBuyClickable(onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        color = if (danger) GroupBuyColors.accent else GroupBuyColors.titleText,
        fontSize = 12.sp,
    )
}

@Composable
private fun GbStoreActionText(
    text: String,
    enabled: Boolean,
    danger: Boolean = false,
    onClick: () -> Unit,
) {
    // The modifier order puts the padding inside the clickable area, so the whole pill responds to
    // taps. When disabled, no click modifier is attached at all, not merely ignored.
    Text(
        text,
        modifier = Modifier
            .background(GroupBuyColors.tagBg, RoundedCornerShape(14.dp))
            .then(if (enabled) Modifier.groupBuyClickable(onClick) else Modifier)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = when {
            // The disabled check comes first, so a danger button such as delete turns grey while
            // acting instead of keeping its accent color.
            !enabled -> GroupBuyColors.hintText
            danger -> GroupBuyColors.accent
            else -> GroupBuyColors.titleText
        },
        fontSize = 12.sp,
    )
}

/**
 * Any code other than 1 or 2 reads as "停用", so unknown values also appear as that state.
 */
private fun gbStoreBusinessStatusText(status: Int): String =
    when (status) {
        GB_STORE_BUSINESS_OPEN -> "营业中"
        GB_STORE_BUSINESS_PAUSED -> "暂停营业"
        else -> "停用"
    }

/**
 * OPEN uses the same fixed color as the approved audit status. Codes outside 1 and 2 fall back to
 * the hint color.
 */
private fun gbStoreBusinessStatusColor(status: Int): Color =
    when (status) {
        GB_STORE_BUSINESS_OPEN -> Color(0xFF16A34A)
        GB_STORE_BUSINESS_PAUSED -> GroupBuyColors.accent
        else -> GroupBuyColors.hintText
    }

/**
 * Each defined audit code has its own label, and any other value shows "未知状态" rather than failing.
 */
private fun gbStoreAuditStatusText(status: Int): String =
    when (status) {
        GB_STORE_AUDIT_PENDING -> "待审核"
        GB_STORE_AUDIT_APPROVED -> "已通过"
        GB_STORE_AUDIT_REJECTED -> "驳回"
        GB_STORE_AUDIT_NONE -> "未提交"
        else -> "未知状态"
    }

/**
 * Only approved and rejected get distinct colors. Pending, none and unknown codes all share
 * subText.
 */
private fun gbStoreAuditStatusColor(status: Int): Color =
    when (status) {
        GB_STORE_AUDIT_APPROVED -> Color(0xFF16A34A)
        GB_STORE_AUDIT_REJECTED -> GroupBuyColors.accent
        else -> GroupBuyColors.subText
    }

/**
 * Numeric coordinates become editable text through gbStoreNumberText, and tags are joined with
 * ",". An empty hours list is replaced by one blank GbStoreHourForm so the form starts with at
 * least one time row. Any business status other than OPEN is stored as PAUSED, so the form only
 * ever holds 1 or 2.
 */
internal fun GroupBuyMerchantStore.toGbStoreForm(): GbStoreForm =
    GbStoreForm(
        name = name,
        phone = phone,
        province = province,
        city = city,
        district = district,
        address = address,
        lat = gbStoreNumberText(lat),
        lng = gbStoreNumberText(lng),
        hours = businessHours
            .map { GbStoreHourForm(start = it.start, end = it.end) }
            .ifEmpty { listOf(GbStoreHourForm()) },
        tags = tags.joinToString(","),
        parkingInfo = parkingInfo,
        businessStatus = if (businessStatus == GB_STORE_BUSINESS_OPEN)
            GB_STORE_BUSINESS_OPEN
        else
            GB_STORE_BUSINESS_PAUSED,
        coverUrl = coverUrl,
        images = images,
        cityCode = cityCode,
        districtCode = districtCode,
        poiId = poiId,
        poiName = poiName,
    )

// 0 或非有限值显示为空；整数值不带小数部分
private fun gbStoreNumberText(value: Double): String =
    if (value == 0.0 || value.isNaN() || value.isInfinite()) "" else value.toLong()
        .let { if (value == it.toDouble()) it.toString() else value.toString() }

/**
 * Single-line input whose decoration box stacks the hint and the inner text field in one Box. The
 * hint sits under the text and appears only while value is empty.
 */
@Composable
internal fun GbStoreField(
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth().registerImeTapRegion(),
        textStyle = TextStyle(color = GroupBuyColors.titleText, fontSize = 15.sp),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
        cursorBrush = SolidColor(GroupBuyColors.accent),
        decorationBox = { inner ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(GroupBuyColors.tagBg, RoundedCornerShape(10.dp))
                    .padding(horizontal = 14.dp, vertical = 12.dp),
            ) {
                if (value.isEmpty()) Text(hint, color = GroupBuyColors.hintText, fontSize = 15.sp)
                inner()
            }
        },
    )
}

/**
 * Lays out a rounded card with the title first, then the caller's content. All children share the
 * 8dp vertical spacing.
 */
@Composable
internal fun GbStoreSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.cardBg, RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(title, color = GroupBuyColors.titleText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        content()
    }
}

/**
 * When required is true, an accent-colored " *" is placed right after the label text in the same
 * row.
 */
@Composable
internal fun GbStoreLabel(text: String, required: Boolean = false) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(text, color = GroupBuyColors.subText, fontSize = 13.sp)
        if (required) Text(" *", color = GroupBuyColors.accent, fontSize = 13.sp)
    }
}

/**
 * The selected state only changes colors. The caller owns the selection and must update it in
 * onClick for the highlight to move.
 */
@Composable
internal fun GbStoreChoice(text: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        text,
        modifier = Modifier
            .background(if (selected) GroupBuyColors.accentSoft else GroupBuyColors.tagBg, RoundedCornerShape(14.dp))
            .groupBuyClickable(onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = if (selected) GroupBuyColors.accent else GroupBuyColors.subText,
        fontSize = 13.sp,
    )
}
