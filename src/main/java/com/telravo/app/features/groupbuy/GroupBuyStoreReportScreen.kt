/*
 * Shows a form for reporting one store and hands the filled-in report to
 * GroupBuyStoreReportScreenModel, which is keyed by the store id. The user picks up to 5 of the
 * fixed reasons, may write a description and a contact, may attach up to 6 images and must tick
 * the truthfulness pledge. Picked images are added to a list as Pending rows and each uploads in
 * its own coroutine; its row is then swapped for the upload result. The submit bar checks the
 * inputs in a fixed order and then calls model.submit with the trimmed text and only the images
 * that have a URL. The screen reacts to two streams from the model: submitting drives the button's
 * spinner, and once submitted turns true the screen shows a toast and pops itself.
 */
package com.telravo.app.features.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.ui.clearFocusOnTap
import com.telravo.app.core.ui.registerImeTapRegion
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.shop.components.ShopPickerHost
import com.telravo.app.features.shop.components.ShopUploadGrid
import com.telravo.app.features.shop.components.ShopUploadImage
import com.telravo.app.features.shop.components.shopUploadPickedImage
import kotlinx.coroutines.launch
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import coil3.compose.AsyncImage
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ShieldTick
import io.github.rabehx.iconsax.outline.Shop

/** 商家举报页. */
class GroupBuyStoreReportScreen(
    private val storeId: String,
    private val storeName: String = "",
    private val storeCover: String = "",
    private val storeAddress: String = "",
) : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws if this screen is composed outside a Voyager Navigator, so it must
        // always be pushed through one.
        val navigator = LocalNavigator.currentOrThrow
        // ScreenModel 按 storeId 区分.
        val model = rememberScreenModel(tag = "groupbuy_store_report:$storeId") {
            // The factory lambda runs only when no model is already held under this tag; later
            // recompositions reuse the same instance.
            GroupBuyStoreReportScreenModel(storeId)
        }
        // Both flags are read as Compose state, so the spinner and the auto-close effect update
        // whenever the model emits.
        val submitting by model.submitting.collectAsState()
        val submitted by model.submitted.collectAsState()
        val scope = rememberCoroutineScope()
        val focus = LocalFocusManager.current

        // A snapshot state list, so adding or removing a reason recomposes the chips and the
        // submit bar's enabled flag. Its insertion order is the order sent in reasons.
        val selectedReasons = remember { mutableStateListOf<String>() }
        // The form fields live only in remember, so they are kept across recompositions but are
        // lost once this Content leaves the composition.
        var description by remember { mutableStateOf("") }
        var contactInfo by remember { mutableStateOf("") }
        var agreed by remember { mutableStateOf(false) }

        // 上传图与选图 picker.
        var pickerVisible by remember { mutableStateOf(false) }
        // Each entry starts as ShopUploadImage.Pending and is later replaced in place by whatever
        // shopUploadPickedImage returns.
        val uploadImages = remember { mutableStateListOf<ShopUploadImage>() }

        // Recomputed on every recomposition. Rows whose urlOrNull is null are dropped, so only
        // rows that carry a URL reach submit.
        val uploadUrls = uploadImages.mapNotNull { it.urlOrNull }
        // True while any row is still Pending or Uploading. It dims the submit button and makes
        // onSubmit stop with a toast.
        val hasUploadingNow = uploadImages.any { it is ShopUploadImage.Pending || it is ShopUploadImage.Uploading }
        // Matches the literal last entry of ReportReasons, so renaming that option without
        // changing this string would silently turn off the required-description rule.
        val hasOtherSelected = selectedReasons.contains("其他")

        // submitted 变为 true 时弹 toast 并返回.
        LaunchedEffect(submitted) {
            // The effect is keyed on submitted, so it reruns each time the flag changes but acts
            // only on true. It shows the success toast and then pops exactly once per transition.
            if (submitted) {
                AppToast.show("举报已提交，平台会尽快核实")
                navigator.pop()
            }
        }

        // The Box stacks two layers: the form column below and ShopPickerHost above it, so the
        // picker can overlay the whole page.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(GroupBuyColors.PageBg),
            contentAlignment = Alignment.TopStart,
        ) {
            // imePadding and navigationBarsPadding keep the bottom submit bar above the soft
            // keyboard and the system navigation bar.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .imePadding()
                    .navigationBarsPadding(),
            ) {
                // 头部.
                GroupBuyTopBar(
                    title = "举报商家",
                    onBack = { navigator.pop() },
                )

                // weight(1f) gives this scrolling column whatever height the top bar and submit
                // bar leave over. The submit bar therefore stays pinned while the form scrolls.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp, vertical = 14.dp)
                        .clearFocusOnTap(focus),
                ) {
                    // 商家信息头部.
                    StoreReportHeader(
                        storeName = storeName,
                        storeCover = storeCover,
                        storeAddress = storeAddress,
                    )

                    Spacer(modifier = Modifier.height(12.dp))

                    // 举报类型多选.
                    ReportSection(title = "举报类型", subtitle = "可多选，最多 5 项") {
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // The chips follow the order of ReportReasons and wrap onto new lines
                            // inside FlowRow.
                            ReportReasons.forEach { reason ->
                                val checked = selectedReasons.contains(reason)
                                ReportReasonChip(
                                    label = reason,
                                    selected = checked,
                                    onClick = {
                                        if (selectedReasons.contains(reason)) {
                                            // Tapping a chip that is already selected always
                                            // deselects it, even when the limit is reached. For
                                            // example, with 5 selected, tapping one of them leaves
                                            // 4.
                                            selectedReasons.remove(reason)
                                        } else if (selectedReasons.size >= MAX_REASONS) {
                                            // At MAX_REASONS the tap only shows a toast and the
                                            // list stays unchanged. For example, with 5 selected,
                                            // tapping a sixth chip adds nothing.
                                            AppToast.show("最多选择 5 项")
                                        } else {
                                            selectedReasons.add(reason)
                                        }
                                    },
                                )
                            }
                        }
                    }

                    Spacer(modifier = Modifier.height(12.dp))

                    // 详细描述 (选填, 选"其他"必须填).
                    ReportSection(
                        title = "问题描述",
                        subtitle = if (hasOtherSelected) "选择「其他」时必须说明具体情况" else "补充时间、经过等细节，能帮助平台更快核实",
                    ) {
                        // onValueChange rejects the whole edit when the result would exceed
                        // MAX_DESCRIPTION rather than truncating it. Pasting 20 characters into
                        // 490 existing ones is ignored entirely, and the field stays at 490.
                        OutlinedTextField(
                            value = description,
                            onValueChange = { if (it.length <= MAX_DESCRIPTION) description = it },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(124.dp)
                                .registerImeTapRegion(),
                            textStyle = TextStyle(
                                color = GroupBuyColors.TitleText,
                                fontSize = 14.sp,
                            ),
                            placeholder = {
                                Text(
                                    text = "请描述具体情况",
                                    color = GroupBuyColors.HintText,
                                )
                            },
                            singleLine = false,
                            maxLines = 6,
                            shape = RoundedCornerShape(10.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedBorderColor = GroupBuyColors.Accent,
                                unfocusedBorderColor = GroupBuyColors.Divider,
                                focusedContainerColor = GroupBuyColors.PageBg,
                                unfocusedContainerColor = GroupBuyColors.PageBg,
                                cursorColor = GroupBuyColors.Accent,
                            ),
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        // The counter's "500" is a literal, so it has to be kept in step with
                        // MAX_DESCRIPTION by hand.
                        Text(
                            text = "${description.length}/500",
                            modifier = Modifier.align(Alignment.End),
                            color = GroupBuyColors.HintText,
                            fontSize = 11.sp,
                        )
                    }

                    Spacer(modifier = Modifier.height(12.dp))

                    // 上传凭证.
                    ReportSection(
                        title = "上传凭证",
                        subtitle = "选填，最多 6 张。消费记录、聊天截图、现场照片都可以",
                    ) {
                        // onRemove checks the index against the current list before removeAt, so a
                        // stale index from the grid does not throw.
                        ShopUploadGrid(
                            images = uploadImages,
                            maxCount = MAX_IMAGES,
                            onAdd = { pickerVisible = true },
                            onRemove = { idx ->
                                if (idx in uploadImages.indices) uploadImages.removeAt(idx)
                            },
                        )
                    }

                    Spacer(modifier = Modifier.height(12.dp))

                    // 联系方式 (选填).
                    ReportSection(title = "联系方式", subtitle = "选填。手机号或微信号，便于平台核实后回访") {
                        // Uses the same reject-whole-edit rule as the description, capped at
                        // MAX_CONTACT characters.
                        OutlinedTextField(
                            value = contactInfo,
                            onValueChange = { if (it.length <= MAX_CONTACT) contactInfo = it },
                            modifier = Modifier
                                .fillMaxWidth()
                                .registerImeTapRegion(),
                            textStyle = TextStyle(
                                color = GroupBuyColors.TitleText,
                                fontSize = 14.sp,
                            ),
                            placeholder = {
                                Text(
                                    text = "请输入联系方式",
                                    color = GroupBuyColors.HintText,
                                )
                            },
                            singleLine = true,
                            shape = RoundedCornerShape(10.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedBorderColor = GroupBuyColors.Accent,
                                unfocusedBorderColor = GroupBuyColors.Divider,
                                focusedContainerColor = GroupBuyColors.PageBg,
                                unfocusedContainerColor = GroupBuyColors.PageBg,
                                cursorColor = GroupBuyColors.Accent,
                            ),
                        )
                    }

                    Spacer(modifier = Modifier.height(14.dp))

                    // 真实性承诺.
                    ReportAgreement(
                        agreed = agreed,
                        onToggle = { agreed = !agreed },
                    )

                    Spacer(modifier = Modifier.height(10.dp))

                    // This notice is display text only; nothing on this screen counts how many
                    // reports were sent per day.
                    Text(
                        text = "平台会在 1-3 个工作日内核实处理。同一商家每天只能举报一次。",
                        color = GroupBuyColors.HintText,
                        fontSize = 11.sp,
                        lineHeight = 16.sp,
                    )

                    Spacer(modifier = Modifier.height(16.dp))
                }

                // 提交按钮 sticky 在底部.
                ReportSubmitBar(
                    enabled = selectedReasons.isNotEmpty() &&
                        agreed &&
                        !hasUploadingNow,
                    submitting = submitting,
                    onSubmit = {
                        if (submitting) return@ReportSubmitBar
                        if (selectedReasons.isEmpty()) {
                            // enabled only changes the button's alpha, and ReportSubmitBar still
                            // calls onSubmit when it is not enabled. These checks, in order
                            // (reasons, "其他" description, uploads, pledge), are what stop an
                            // incomplete report, and the first failing check gives its toast.
                            AppToast.show("请选择举报类型")
                            return@ReportSubmitBar
                        }
                        // 校验: 选了「其他」必须有描述
                        if (hasOtherSelected && description.isBlank()) {
                            // isBlank treats a description of only spaces as empty, which fits the
                            // trim applied when the report is submitted.
                            AppToast.show("选择「其他」时请补充举报说明")
                            return@ReportSubmitBar
                        }
                        if (hasUploadingNow) {
                            // Submitting now would send uploadUrls without the images still in
                            // flight, so submission waits until every row has settled.
                            AppToast.show("图片正在上传，请稍候")
                            return@ReportSubmitBar
                        }
                        if (!agreed) {
                            // Once this last check passes, focus is cleared to hide the keyboard,
                            // and the description and contact are trimmed before model.submit. The
                            // reasons are copied with toList so the request does not hold the live
                            // state list.
                            AppToast.show("请先勾选真实性承诺")
                            return@ReportSubmitBar
                        }
                        focus.clearFocus()
                        model.submit(
                            reasons = selectedReasons.toList(),
                            reasonText = description.trim(),
                            images = uploadUrls,
                            contact = contactInfo.trim(),
                        )
                    },
                )
            }

            // 图片选择器.
            ShopPickerHost(
                visible = pickerVisible,
                maxCount = (MAX_IMAGES - uploadImages.size).coerceAtLeast(1),
                onDismiss = { pickerVisible = false },
                onConfirm = { picked ->
                    pickerVisible = false
                    picked.forEach { item ->
                        val row = ShopUploadImage.Pending(item.id)
                        // The row is appended before its upload starts so the grid shows it at
                        // once. The picker's maxCount is the remaining slot count but at least 1,
                        // so with 4 images the picker allows 2 more.
                        uploadImages += row
                        // There is one coroutine per picked item in the composition's scope, so
                        // the uploads run concurrently and are cancelled if this Content leaves
                        // the composition.
                        scope.launch {
                            // This suspends until the upload ends and returns the row that will
                            // take the Pending placeholder's place.
                            val finalRow = shopUploadPickedImage(
                                photo = item,
                                folder = "groupbuy_report",
                                namePrefix = "store_report",
                            )
                            // The row is found by identity rather than by its original index
                            // because earlier rows may have been removed while this upload ran.
                            // For example, with [A, B] and B uploading, removing A moves B to
                            // index 0.
                            val idx = uploadImages.indexOfFirst { it === row }
                            // If the user removed the placeholder during the upload, idx is -1 and
                            // the result is discarded instead of re-adding the image.
                            if (idx >= 0) uploadImages[idx] = finalRow
                        }
                    }
                },
            )
        }
    }
}

// 举报原因选项。
private val ReportReasons = listOf(
    "到店无法使用",
    "商品与描述不符",
    "虚假宣传",
    "价格欺诈",
    "服务态度差",
    "食品安全问题",
    "无证经营",
    "其他"
)

// 描述 / 联系方式等最大输入长度。
private const val MAX_DESCRIPTION = 500
/**
 * The contact field rejects any edit whose result is longer than this, so the stored value never
 * passes 64 characters.
 */
private const val MAX_CONTACT = 64

// 图片凭证最大张数。
private const val MAX_IMAGES = 6

// 举报原因最多可选数量。
private const val MAX_REASONS = 5

/** 门店信息头：封面 + 门店名 + 地址，以及身份保护提示。 */
@Composable
private fun StoreReportHeader(storeName: String, storeCover: String, storeAddress: String) {
    // A rounded card with the cover, name and address of the store, followed by a divider and an
    // identity-protection note.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(GroupBuyColors.cardBg)
            .padding(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // 有封面则加载封面图，否则显示商店图标。
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(GroupBuyColors.tagBg),
                contentAlignment = Alignment.Center
            ) {
                // The default storeCover is "", which is blank, so the Shop icon shows unless a
                // cover was passed. The image is cropped to fill the 48dp rounded box.
                if (storeCover.isNotBlank()) {
                    AsyncImage(
                        model = storeCover,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Icon(
                        imageVector = Iconsax.Outline.Shop,
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = GroupBuyColors.hintText
                    )
                }
            }
            Spacer(modifier = Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                // A blank name falls back to a generic label, so the title line is never empty.
                Text(
                    text = if (storeName.isBlank()) "该门店" else storeName,
                    color = GroupBuyColors.titleText,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // A blank address drops both the text and its 3dp spacer, so the name sits alone
                // in the row.
                if (storeAddress.isNotBlank()) {
                    Spacer(modifier = Modifier.height(3.dp))
                    Text(
                        text = storeAddress,
                        color = GroupBuyColors.subText,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(12.dp))
        // This 0.5dp-high filled Box serves as a hairline divider between the store row and the
        // note.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(GroupBuyColors.divider)
        )
        Spacer(modifier = Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Iconsax.Outline.ShieldTick,
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = GroupBuyColors.accent
            )
            Spacer(modifier = Modifier.width(6.dp))
            Text(
                text = "举报信息仅平台可见，商家不会看到你的身份",
                color = GroupBuyColors.subText,
                fontSize = 11.sp,
                lineHeight = 16.sp
            )
        }
    }
}

/** 单个举报分组卡片：标题 + 可选副标题 + 内容。 */
@Composable
private fun ReportSection(
    title: String,
    subtitle: String = "",
    content: @Composable () -> Unit
) {
    // A rounded card with its title first, then an optional subtitle, then a 12dp gap before the
    // caller's content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(GroupBuyColors.cardBg)
            .padding(14.dp)
    ) {
        Text(
            text = title,
            color = GroupBuyColors.titleText,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
        // 副标题：补充本组的说明。
        if (!subtitle.isBlank()) {
            // A blank subtitle skips both the spacer and the text, so the content follows the
            // title after only the 12dp gap.
            Spacer(modifier = Modifier.height(3.dp))
            Text(
                text = subtitle,
                color = GroupBuyColors.hintText,
                fontSize = 11.sp,
                lineHeight = 16.sp
            )
        }
        Spacer(modifier = Modifier.height(12.dp))
        // The content is placed inside this Column, so children stack vertically below the header.
        content()
    }
}

/** 举报原因 chip：选中时用强调色描边与文字，未选为页面底色。 */
@Composable
private fun ReportReasonChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // The background, border and text color and weight all switch on selected. The clip and border
    // share the same 9dp shape so the ripple and the outline line up.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(9.dp))
            .background(if (selected) GroupBuyColors.accentSoft else GroupBuyColors.pageBg)
            .border(
                width = 1.dp,
                color = if (selected) GroupBuyColors.accent else GroupBuyColors.divider,
                shape = RoundedCornerShape(9.dp)
            )
            .groupBuyClickable(onClick)
            .padding(horizontal = 13.dp, vertical = 8.dp)
    ) {
        Text(
            text = label,
            color = if (selected) GroupBuyColors.accent else GroupBuyColors.subText,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal
        )
    }
}

/** 圆形勾选承诺行：点击切换"已承诺"状态。 */
@Composable
private fun ReportAgreement(agreed: Boolean, onToggle: () -> Unit) {
    // The whole row, including the text, is the tap target, and each tap calls onToggle.
    Row(
        verticalAlignment = Alignment.Top,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .groupBuyClickable(onToggle)
            .padding(vertical = 4.dp)
    ) {
        Box(
            modifier = Modifier
                .padding(top = 1.dp)
                .size(18.dp)
                .clip(CircleShape)
                .background(if (agreed) GroupBuyColors.accent else Color.Transparent)
                .border(
                    width = 1.dp,
                    color = if (agreed) GroupBuyColors.accent else GroupBuyColors.hintText,
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            // The check mark is drawn only when agreed is true; otherwise the circle shows just
            // its hint-colored border.
            if (agreed) {
                Text("✓", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "我承诺以上举报内容真实有效，如有虚假愿承担相应责任",
            color = GroupBuyColors.subText,
            fontSize = 12.sp,
            lineHeight = 18.sp,
            modifier = Modifier.weight(1f)
        )
    }
}

/** 底部提交栏：提交中显示进度圈并忽略点击；不可提交时按钮半透明。 */
@Composable
private fun ReportSubmitBar(submitting: Boolean, enabled: Boolean, onSubmit: () -> Unit) {
    // The bar sits outside the scrolling column, so it stays at the bottom of the screen.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.cardBg)
            .padding(horizontal = 16.dp, vertical = 10.dp)
    ) {
        // The button is dimmed to 45% alpha only when it is neither enabled nor submitting. While
        // submitting it keeps full color behind the spinner, and taps stay live whatever enabled
        // is.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(
                    if (!enabled && !submitting) GroupBuyColors.accent.copy(alpha = 0.45f)
                    else GroupBuyColors.accent
                )
                .groupBuyClickable(
                    remember(submitting, onSubmit) {
                        {
                            // The wrapper is remembered with submitting and onSubmit as keys, so
                            // it is rebuilt whenever either changes and never calls an outdated
                            // callback. While submitting it ignores taps, which with the caller's
                            // own check guards against a double submit.
                            if (!submitting) {
                                onSubmit()
                            }
                        }
                    }
                ),
            contentAlignment = Alignment.Center
        ) {
            // The spinner replaces the label for the whole time submitting is true.
            if (submitting) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = Color.White,
                    strokeWidth = 2.dp
                )
            } else {
                Text(
                    text = "提交举报",
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}
