/*
 * Renders the merchant form for creating or editing one group-buy deal, as a Voyager screen backed
 * by GroupBuyMerchantDealEditScreenModel. The model owns all form data and exposes it as a state
 * flow. Each field reads from state.form and writes back through an update method on the model, so
 * the UI keeps no copy of its own. Saving is started from either the top-bar action or the bottom
 * button, and both call screenModel.save. A one-shot event stream reports success, which pops this
 * screen off the navigator. Sections shown depend on form values such as dealType, expiryType and
 * bookingEnabled.
 */
package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import com.telravo.app.features.merchant.components.MerchantField
import kotlinx.coroutines.flow.collectLatest

/**
 * Holds only the two identifiers handed to the screen model; both default to empty strings, and
 * all other form data lives in the model's state.
 */
class GroupBuyMerchantDealEditScreen(
    private val dealId: String = "",
    private val shopId: String = "",
) : Screen {
    /**
     * Builds the whole page on each recomposition from the latest model state; the opt-in covers
     * the experimental Material 3 APIs used in this composable.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun Content() {
        // currentOrThrow throws if no Voyager Navigator is provided above this screen, so the
        // screen must be shown inside one.
        val navigator = LocalNavigator.currentOrThrow
        // rememberScreenModel builds the model once for this screen and returns the same instance
        // on later recompositions, so form edits survive recomposition.
        val screenModel = rememberScreenModel { GroupBuyMerchantDealEditScreenModel(dealId, shopId) }
        // Each new state emitted by the model triggers a recomposition that reads every field
        // again from form.
        val state by screenModel.state.collectAsState()
        // Taken from the state read on this pass, so every field below shows the same form
        // snapshot.
        val form = state.form

        // Keyed on Unit, so the collector starts once when the screen enters composition and is
        // cancelled when it leaves, not restarted on each recomposition.
        LaunchedEffect(Unit) {
            // collectLatest cancels handling of an earlier event when a newer one arrives; here
            // handling is a single pop call, so each success event closes the screen.
            screenModel.events.collectLatest { event ->
                when (event) {
                    is GroupBuyMerchantDealEditInteraction.SaveSucceeded -> {
                        // Leaving the screen only after the model confirms the save means a failed
                        // save keeps the user on the form, where state.error is shown.
                        navigator.pop()
                    }
                }
            }
        }

        // Wraps the top bar and body in the merchant list gradient taken from GroupBuyColors.
        GbGradientScreen(colors = GroupBuyColors.merchantListGradient) {
            // The title is chosen from form.id rather than from dealId, so it switches from the
            // new-deal title to the edit title once the form carries an id.
            GbTopBar(
                title = if (form.id.isBlank()) "新建团购" else "编辑团购",
                onBack = { navigator.pop() },
                trailing = {
                    GbTopBarActionText(
                        text = if (state.saving) "中…" else "完成",
                        enabled = !state.loading && !state.saving,
                        onClick = screenModel::save,
                    )
                },
            )

            // The outer column splits the height between the scrolling form and the bottom bar,
            // keeping the save button visible while the form scrolls.
            Column(Modifier.fillMaxSize()) {
                // weight(1f) gives this column all height left after the bottom bar.
                // verticalScroll comes before padding, so the padding scrolls with the content.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // ── 基本信息 ──
                    GbEditSection(title = "基本信息") {
                        // The trailing asterisk in the label marks the title as required; this
                        // screen does not check it, and any check would happen in the model.
                        MerchantField(
                            value = form.title,
                            onValueChange = screenModel::updateTitle,
                            label = "团购标题 *",
                        )
                        // Writes the chosen number (1, 2 or 3) to form.dealType. That value
                        // decides which hint text and which extra SKU fields appear below.
                        PillSelector(
                            label = "团购类型",
                            selected = form.dealType,
                            options = listOf(
                                1 to "套餐",
                                2 to "代金券",
                                3 to "次卡",
                            ),
                            onSelect = screenModel::updateDealType,
                        )
                        // Types 1 and 3 each get their own hint here, while type 2 gets its hint
                        // from the separate check below. Because the values differ, at most one
                        // hint shows, and any other dealType shows none.
                        if (form.dealType == 1) {
                            Text(
                                text = "套餐：到店使用 / 消费后由您回填抵用金额结算，适合统一外卖·配送模式的线下团购。",
                                color = GroupBuyColors.hintText,
                                fontSize = 11.sp,
                            )
                        } else if (form.dealType == 3) {
                            Text(
                                text = "次卡：每份可用 N 次，按餐计价。顾客购买后获得 N 次使用码，每次到店核销一次，用完为止。",
                                color = GroupBuyColors.hintText,
                                fontSize = 11.sp,
                            )
                        }
                        // Shows the voucher hint only for dealType 2.
                        if (form.dealType == 2) {
                            Text(
                                text = "代金券：顾客购券后直接抵扣券面额（不看订单金额），由您做核销/对账。",
                                color = GroupBuyColors.hintText,
                                fontSize = 11.sp,
                            )
                        }
                        // Start and end times are free-text fields whose labels give the expected
                        // date-time pattern; this screen does not parse or validate them.
                        DateField(
                            value = form.startTime,
                            onValueChange = screenModel::updateStartTime,
                            label = "活动开始时间（格式 2026-01-15 10:00:00，可留空）",
                        )
                        DateField(
                            value = form.endTime,
                            onValueChange = screenModel::updateEndTime,
                            label = "活动结束时间（格式 2026-01-22 22:00:00，可留空=同步）",
                        )
                    }

                    // ── 商品图集 ──
                    GbEditSection(title = "商品图集") {
                        // maxCount caps the gallery at 9 images, and per the label the first URL
                        // in form.images is used as the cover. The whole updated list goes back
                        // through updateImages.
                        GroupBuyGalleryField(
                            urls = form.images,
                            onChange = screenModel::updateImages,
                            label = "图集（商品主图，第一张即封面，最多9张）",
                            maxCount = 9,
                            ownerPrefix = "gb-deal",
                            spanFull = true,
                        )
                    }

                    // ── 规格与库存 ──
                    GbEditSection(title = "规格与库存") {
                        // withIndex provides the position i that every callback in this block
                        // passes to the model. Edits and deletes therefore address a SKU by its
                        // current index in form.skus, not by its id.
                        for ((i, gs) in form.skus.withIndex()) {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(GroupBuyColors.searchBg, RoundedCornerShape(10.dp))
                                    .padding(10.dp),
                                verticalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(
                                        "规格 ${i + 1}",
                                        color = GroupBuyColors.titleText,
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.Medium,
                                    )
                                    // A non-blank id marks a SKU that already exists on the
                                    // server, so a small tag is shown next to the heading.
                                    if (gs.id.isNotBlank()) {
                                        Spacer(Modifier.width(6.dp))
                                        Text("已创建", color = GroupBuyColors.hintText, fontSize = 10.sp)
                                    }
                                    Spacer(Modifier.weight(1f))
                                    // The delete link appears only when there are at least two
                                    // SKUs, so this UI cannot remove the last one. For example,
                                    // with skus of size 1, only the add button changes the count.
                                    if (form.skus.size > 1) {
                                        Text(
                                            text = "删除",
                                            color = GroupBuyColors.accent,
                                            fontSize = 12.sp,
                                            modifier = Modifier.groupBuyClickable { screenModel.removeSku(i) },
                                        )
                                    }
                                }
                                // updateSku receives a function that copies the SKU at index i
                                // with one field replaced. Each keystroke therefore changes only
                                // specName and leaves the other SKU fields as they were.
                                MerchantField(
                                    value = gs.specName,
                                    onValueChange = { v ->
                                        screenModel.updateSku(i) { it.copy(specName = v) }
                                    },
                                    label = "规格名称，如：双人餐",
                                )
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    // Price, stock and limit values are kept as raw strings in the
                                    // form. KeyboardType only picks the on-screen keyboard and
                                    // does not stop other text from being entered or pasted.
                                    GbMiniField(
                                        value = gs.saleYuan,
                                        placeholder = "销售价(元)",
                                        modifier = Modifier.weight(1f),
                                        keyboardType = KeyboardType.Decimal,
                                        onValueChange = { v ->
                                            screenModel.updateSku(i) { it.copy(saleYuan = v) }
                                        },
                                    )
                                    GbMiniField(
                                        value = gs.originalYuan,
                                        placeholder = "门市价(元)",
                                        modifier = Modifier.weight(1f),
                                        keyboardType = KeyboardType.Decimal,
                                        onValueChange = { v ->
                                            screenModel.updateSku(i) { it.copy(originalYuan = v) }
                                        },
                                    )
                                }
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    // Stock and per-user limit use the number keyboard, while
                                    // prices use the decimal one, which suggests whole-number
                                    // input for these two.
                                    GbMiniField(
                                        value = gs.stock,
                                        placeholder = "库存",
                                        modifier = Modifier.weight(1f),
                                        keyboardType = KeyboardType.Number,
                                        onValueChange = { v ->
                                            screenModel.updateSku(i) { it.copy(stock = v) }
                                        },
                                    )
                                    GbMiniField(
                                        value = gs.limitPerUser,
                                        placeholder = "每人限购",
                                        modifier = Modifier.weight(1f),
                                        keyboardType = KeyboardType.Number,
                                        onValueChange = { v ->
                                            screenModel.updateSku(i) { it.copy(limitPerUser = v) }
                                        },
                                    )
                                    // The uses-count field is added to this row only for dealType
                                    // 3, so the row holds three equal-width fields then and two
                                    // otherwise. Switching type hides the field, but this UI does
                                    // not clear totalUses.
                                    if (form.dealType == 3) {
                                        GbMiniField(
                                            value = gs.totalUses,
                                            placeholder = "可用次数",
                                            modifier = Modifier.weight(1f),
                                            keyboardType = KeyboardType.Number,
                                            onValueChange = { v ->
                                                screenModel.updateSku(i) { it.copy(totalUses = v) }
                                            },
                                        )
                                    }
                                }
                                // Face value and threshold appear only for dealType 2. As with
                                // totalUses, hiding them leaves their stored strings in the SKU.
                                if (form.dealType == 2) {
                                    Row(
                                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                                        verticalAlignment = Alignment.Top,
                                    ) {
                                        GbMiniField(
                                            value = gs.faceValueYuan,
                                            placeholder = "券面值(元)",
                                            modifier = Modifier.weight(1f),
                                            keyboardType = KeyboardType.Decimal,
                                            onValueChange = { v ->
                                                screenModel.updateSku(i) { it.copy(faceValueYuan = v) }
                                            },
                                        )
                                        GbMiniField(
                                            value = gs.thresholdYuan,
                                            placeholder = "使用门槛(元)",
                                            modifier = Modifier.weight(1f),
                                            keyboardType = KeyboardType.Decimal,
                                            onValueChange = { v ->
                                                screenModel.updateSku(i) { it.copy(thresholdYuan = v) }
                                            },
                                        )
                                    }
                                }
                            }
                        }
                        // Adding a SKU is done entirely by the model; the new entry shows up here
                        // on the next state emission as another loop pass.
                        GbSmallButton(text = "＋ 添加规格", onClick = screenModel::addSku)
                        Text(
                            text = "上架后库存和价格仍可在「库存 / 价格」里单独调整。",
                            color = GroupBuyColors.hintText,
                            fontSize = 11.sp,
                        )
                    }

                    // ── 使用规则 ──
                    GbEditSection(title = "使用规则") {
                        // Writes 1 for a fixed end date or 2 for a number of days after purchase
                        // into form.expiryType.
                        PillSelector(
                            label = "到期类型",
                            selected = form.expiryType,
                            options = listOf(
                                1 to "固定日期",
                                2 to "相对天数",
                            ),
                            onSelect = screenModel::updateExpiryType,
                        )
                        // Only expiryType 1 shows the date field; every other value, including 2,
                        // falls through to the days input in the else branch.
                        if (form.expiryType == 1) {
                            DateField(
                                value = form.expiryEndAt,
                                onValueChange = screenModel::updateExpiryEndAt,
                                label = "固定到期日（格式 YYYY-MM-DD，不填=不限期）",
                            )
                        } else {
                            // The days input sits in an 80 dp box between two labels. According to
                            // the trailing label, 0 means the deal never expires.
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                Text("购买后有效 ", color = GroupBuyColors.titleText, fontSize = 12.sp)
                                InsetBox(Modifier.width(80.dp)) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        // validDays is kept as a string and sent to
                                        // updateValidDays without any parsing here.
                                        GbLabeledInput(
                                            value = form.validDays,
                                            placeholder = "天数",
                                            modifier = Modifier.widthIn(min = 0.dp),
                                            keyboardType = KeyboardType.Number,
                                            onValueChange = screenModel::updateValidDays,
                                        )
                                    }
                                }
                                Text(" 天 (0=长期有效)", color = GroupBuyColors.hintText, fontSize = 11.sp)
                            }
                        }
                        // The note says the days setting and the fixed end date are alternatives.
                        // The UI enforces this only by showing one of the two inputs at a time,
                        // and does not clear the hidden value.
                        Text(
                            text = "add_days / expiry_end_at 二选一。",
                            color = GroupBuyColors.hintText,
                            fontSize = 11.sp,
                        )

                        val dealTypeOptions = listOf(
                            1 to "套餐",
                            2 to "代金券",
                            3 to "次卡",
                        )
                        // Uses the same three numbered options as the deal-type selector above,
                        // but reads and writes form.applyType through updateApplyType, so the two
                        // values are stored separately.
                        PillSelector(
                            label = "团购类型",
                            selected = form.applyType,
                            options = dealTypeOptions,
                            onSelect = screenModel::updateApplyType,
                        )

                        // The placeholder marks the usage notes as required, but this screen saves
                        // without checking them.
                        InsetBox {
                            GbTextArea(
                                value = form.usageNotes,
                                placeholder = "使用说明（必需，填写如：到店出示核销码，自取无需排队）",
                                onValueChange = screenModel::updateUsageNotes,
                                minHeight = 120.dp,
                            )
                        }

                        // ── 预约开关 ──
                        InsetBox {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                Text("支持预约", color = GroupBuyColors.titleText, fontSize = 13.sp)
                                // Only the checked thumb and track colours are overridden; the
                                // unchecked look uses the Material 3 defaults.
                                Switch(
                                    checked = form.bookingEnabled,
                                    onCheckedChange = screenModel::updateBookingEnabled,
                                    colors = SwitchDefaults.colors(
                                        checkedThumbColor = Color.White,
                                        checkedTrackColor = GroupBuyColors.accent,
                                    ),
                                )
                                Text(
                                    text = if (form.bookingEnabled) "开启" else "关闭",
                                    color = GroupBuyColors.hintText,
                                    fontSize = 11.sp,
                                )
                            }
                        }
                        // The advance-booking choice shows only while booking is on. Turning
                        // booking off hides it without resetting form.bookingAdvanceDays.
                        if (form.bookingEnabled) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                Text("提前可预约天数：", color = GroupBuyColors.titleText, fontSize = 13.sp)
                                // The label is empty because the row's own text already names the
                                // field. Choosing an option writes its day count (7, 14, 30 or 60)
                                // to the form, and a stored value outside these options shows no
                                // pill as selected.
                                PillSelector(
                                    label = "",
                                    selected = form.bookingAdvanceDays,
                                    options = listOf(7 to "7天", 14 to "14天", 30 to "30天", 60 to "60天"),
                                    onSelect = screenModel::updateBookingAdvanceDays,
                                )
                            }
                        }
                    }

                    // ── 上架设置 ──
                    GbEditSection(title = "上架设置") {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Sort order is entered as a string with the number keyboard; by the
                            // placeholder, larger values place the deal nearer the front.
                            GbMiniField(
                                value = form.sort,
                                placeholder = "展示排序（越大越靠前）",
                                modifier = Modifier.weight(1f),
                                keyboardType = KeyboardType.Number,
                                onValueChange = screenModel::updateSort,
                            )
                            Row(
                                modifier = Modifier.weight(1f),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                Text("首页", color = GroupBuyColors.titleText, fontSize = 13.sp)
                                // homeShowing is an Int, and the switch is on only when it equals
                                // 1. Toggling writes 1 or 0, so a stored value such as 2 shows as
                                // off and becomes 1 once switched on.
                                Switch(
                                    checked = form.homeShowing == 1,
                                    onCheckedChange = { checked ->
                                        screenModel.updateHomeShowing(if (checked) 1 else 0)
                                    },
                                    colors = SwitchDefaults.colors(
                                        checkedThumbColor = Color.White,
                                        checkedTrackColor = GroupBuyColors.accent,
                                    ),
                                )
                                Text(
                                    text = if (form.homeShowing == 1) "显示" else "隐藏",
                                    color = GroupBuyColors.hintText,
                                    fontSize = 11.sp,
                                )
                            }
                        }
                    }

                    // The error sits at the end of the scrolling content, so on a long form the
                    // user may need to scroll down to see why a save failed.
                    state.error?.let { error ->
                        Text(error, color = GroupBuyColors.danger, fontSize = 12.sp)
                    }
                }

                // ── 底部 保存 ──
                GbBottomBar {
                    // This button calls the same save as the top-bar action but stays outside the
                    // scroll area. It receives the saving flag, and its label switches to the
                    // in-progress text while a save runs.
                    GbSaveButton(
                        text = if (state.saving) "保存中…" else "保存",
                        onClick = screenModel::save,
                        saving = state.saving,
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                    )
                }
            }
        }
    }
}
