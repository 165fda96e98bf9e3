/*
 * A Voyager screen where the user rates a group-buy voucher with stars, writes text, attaches
 * images and picks anonymity, then submits through a screen model keyed by the voucher id. All
 * form values live in remembered Compose state inside Content, and only the submission flag comes
 * from the screen model's flow. The images list is shared by the upload grid, the picker host and
 * the upload coroutines: a pick appends a Pending placeholder, and a coroutine is handed the list
 * and that entry's index. Submission sends only entries that expose a URL and is refused while any
 * entry is still Pending or Uploading. A non-null submit result shows a toast and pops the screen.
 */
package com.telravo.app.features.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import coil3.compose.AsyncImage
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.ui.registerImeTapRegion
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import com.telravo.app.features.shop.components.ShopPickerHost
import com.telravo.app.features.shop.components.ShopUploadGrid
import com.telravo.app.features.shop.components.ShopUploadImage
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.Star1
import kotlinx.coroutines.launch

/**
 * 发表团购评价页。
 *
 * 入参：[voucherId] 必传；[dealTitle] / [dealCover] 可空，两者均为空时不显示套餐卡。
 */
internal class GroupBuyReviewPublishScreen(
    internal val voucherId: String,
    private val dealTitle: String = "",
    private val dealCover: String = "",
) : Screen {

    /**
     * Everything is rebuilt on each recomposition: derived values such as uploadedUrls and
     * canSubmit are recomputed from the current state rather than stored.
     */
    @Composable
    override fun Content() {
        // currentOrThrow fails at once if this screen is composed outside a Voyager Navigator, so
        // the screen must always be pushed through one.
        val navigator = LocalNavigator.currentOrThrow
        // Tied to this composition, so submit and upload coroutines launched from it are cancelled
        // when the content leaves composition.
        val scope = rememberCoroutineScope()
        // The tag includes the voucher id, so two screens for different vouchers get separate
        // models, while re-entering composition for the same voucher reuses the existing one.
        val screenModel = rememberScreenModel(tag = "groupbuy_review_publish:$voucherId") {
            GroupBuyReviewPublishScreenModel(voucherId)
        }
        // Drives three things below: the button colour, the button label and the final guard that
        // stops a second submit while one is running.
        val submitting by screenModel.submitting.collectAsState()

        // Plain remember keeps these values across recompositions only; they are not saved state,
        // so they are lost if this composition is rebuilt from scratch.
        var rating by remember { mutableStateOf(0) }   // 0=未选；1..5=星数
        var content by remember { mutableStateOf("") }
        var isAnonymous by remember { mutableStateOf(false) }
        val images = remember { mutableStateListOf<ShopUploadImage>() }
        var showImagePicker by remember { mutableStateOf(false) }

        // Only entries whose urlOrNull is non-null reach the submit call, so an image counts
        // toward canSubmit only once it yields a URL.
        val uploadedUrls: List<String> = images.mapNotNull { it.urlOrNull }
        // Pending entries count as in flight too, so a photo whose upload coroutine has not
        // started yet still blocks submission.
        val hasUploading = images.any { it is ShopUploadImage.Uploading || it is ShopUploadImage.Pending }
        // 提交校验：评分必选 + (内容 || 图片任一)
        val canSubmit = rating > 0 && (content.isNotBlank() || uploadedUrls.isNotEmpty())

        // A Box root lets ShopPickerHost, declared after the Column, draw on top of the whole page
        // when visible.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(GroupBuyColors.pageBg),
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                // 1. 顶栏：返回即 pop 当前页。
                GroupBuyTopBar(title = "发表评价", onBack = { navigator.pop() })

                // weight(1f) gives the scrolling area whatever height is left under the top bar,
                // which verticalScroll needs because it cannot scroll content of unbounded height.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 10.dp, vertical = 10.dp),
                    // 卡片间间距 10dp
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // 2. 套餐卡：封面 + 标题，标题与封面均为空时不显示。
                    if (dealTitle.isNotBlank() || dealCover.isNotBlank()) {
                        // The card also shows when only one of title or cover is set; the missing
                        // half falls back to the tagBg box or the fixed title text.
                        GroupBuyTradeCard {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The tagBg background stays visible wherever the image does not
                                // draw, so a blank cover still leaves a 48dp placeholder square.
                                Box(
                                    modifier = Modifier
                                        .size(48.dp)
                                        .clip(RoundedCornerShape(6.dp))
                                        .background(GroupBuyColors.tagBg),
                                ) {
                                    AsyncImage(
                                        model = dealCover,
                                        contentDescription = null,
                                        contentScale = ContentScale.Crop,
                                        modifier = Modifier.fillMaxSize(),
                                    )
                                }
                                Spacer(Modifier.width(10.dp))
                                // weight(1f) lets a long title take the remaining row width and
                                // wrap to two lines instead of pushing the row wider.
                                Text(
                                    text = dealTitle.ifBlank { "团购套餐" },
                                    color = GroupBuyColors.titleText,
                                    fontSize = 13.sp,
                                    lineHeight = 18.sp,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.weight(1f),
                                )
                            }
                        }
                    }

                    // 3. 套餐评分卡
                    GroupBuyTradeCard {
                        Text(
                            text = "套餐评分",
                            color = GroupBuyColors.titleText,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                        )
                        Spacer(Modifier.height(10.dp))
                        // 星级行：5 颗星，点击设置评分，间距 6dp；
                        // 选中=star 高亮 / 未选=灰；右侧 [GroupBuyRatingText] 评语随得分变化。
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Stars are 1-based: for rating 3, positions 1 to 3 are tinted star
                            // and positions 4 and 5 starEmpty; for rating 0 none are active.
                            // Tapping an active star sets the rating to that position, so the
                            // score cannot be cleared back to 0.
                            repeat(5) { index ->
                                val position = index + 1
                                val active = position <= rating
                                Icon(
                                    imageVector = Iconsax.Outline.Star1,
                                    contentDescription = "$position 星",
                                    tint = if (active) GroupBuyColors.star else GroupBuyColors.starEmpty,
                                    modifier = Modifier
                                        .size(30.dp)
                                        .groupBuyClickable { rating = position },
                                )
                                // The spacer follows every star, including the fifth, so there is
                                // also a 6dp gap before the flexible spacer.
                                Spacer(Modifier.width(6.dp))
                            }
                            Spacer(Modifier.weight(1f))
                            // The label is looked up by the current rating, and when the lookup
                            // yields null, including the unselected rating 0 if it has no entry,
                            // the fallback text and hint colour are shown.
                            Text(
                                text = GroupBuyRatingText[rating] ?: "请选择",
                                color = if (rating > 0) GroupBuyColors.star else GroupBuyColors.hintText,
                                fontSize = 12.sp,
                            )
                        }
                    }

                    // 4. 评价内容卡：标题行带 n/1000 字数 + 多行输入框（灰底，min 高 110dp，最多 1000 字）
                    GroupBuyTradeCard {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                text = "评价内容",
                                color = GroupBuyColors.titleText,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium,
                                modifier = Modifier.weight(1f),
                            )
                            // The counter uses String.length, the same UTF-16 unit count that take
                            // uses when trimming input, so it never shows more than the limit.
                            Text(
                                text = "${content.length}/1000",
                                color = GroupBuyColors.hintText,
                                fontSize = 11.sp,
                            )
                        }
                        Spacer(Modifier.height(8.dp))
                        // Input longer than REVIEW_TEXT_MAX, such as a long paste, is cut to the
                        // first REVIEW_TEXT_MAX characters rather than rejected.
                        BasicTextField(
                            value = content,
                            onValueChange = { content = it.take(REVIEW_TEXT_MAX) },
                            textStyle = TextStyle(color = GroupBuyColors.titleText, fontSize = 13.sp),
                            cursorBrush = SolidColor(GroupBuyColors.accent),
                            decorationBox = { inner ->
                                if (content.isEmpty()) {
                                    // The hint appears only when content is empty, not merely
                                    // blank: a lone space hides it even though canSubmit still
                                    // treats the text as missing.
                                    Text(
                                        text = "这次团购体验怎么样？写下来帮助更多人",
                                        color = GroupBuyColors.hintText,
                                        fontSize = 13.sp,
                                    )
                                }
                                inner()
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 110.dp)
                                .background(GroupBuyColors.tagBg, RoundedCornerShape(8.dp))
                                .padding(10.dp)
                                .registerImeTapRegion(),
                        )
                    }

                    // 5. 上传卡（最多 9 张）：复用 ShopUploadGrid
                    GroupBuyTradeCard {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                text = "添加图片",
                                color = GroupBuyColors.titleText,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium,
                                modifier = Modifier.weight(1f),
                            )
                            Text(
                                text = "最多 9 张",
                                color = GroupBuyColors.hintText,
                                fontSize = 11.sp,
                            )
                        }
                        // The grid gets the same list the picker and upload coroutines write to,
                        // so placeholders and finished uploads appear in it as soon as they
                        // change.
                        Spacer(Modifier.height(8.dp))
                        // 点击添加后打开图片选择器。
                        ShopUploadGrid(
                            images = images,
                            maxCount = REVIEW_IMAGE_MAX,
                            onAdd = { showImagePicker = true },
                            onRemove = { removeIndex ->
                                // 仅删除有效索引
                                if (removeIndex in images.indices) images.removeAt(removeIndex)
                            },
                        )
                    }

                    // 6. 选项卡：匿名评价开关（默认关），标题靠左、Switch 靠右。
                    GroupBuyTradeCard {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.Top,
                            ) {
                                Text(
                                    text = "匿名评价",
                                    color = GroupBuyColors.titleText,
                                    fontSize = 13.sp,
                                )
                                Spacer(Modifier.height(2.dp))
                                Text(
                                    text = "开启后不展示你的昵称与头像",
                                    color = GroupBuyColors.hintText,
                                    fontSize = 11.sp,
                                )
                            }
                            Spacer(Modifier.width(12.dp))
                            // The switch value is only passed to submit; nothing else on this page
                            // reads it.
                            Switch(
                                checked = isAnonymous,
                                onCheckedChange = { isAnonymous = it },
                                colors = SwitchDefaults.colors(
                                    checkedThumbColor = Color.White,
                                    checkedTrackColor = GroupBuyColors.accent,
                                ),
                            )
                        }
                    }

                    // 7. 「提交评价」按钮（可提交时 accent 实色，否则灰；白字），圆角药丸 22dp。
                    // 前置校验走 toast：
                    //   a) 未选评分 → "请先给套餐评分"
                    //   b) 内容与已上传图片全空 → "写点内容或传张图吧"
                    //   c) 仍有 Uploading / Pending → "图片还在上传，请稍候"
                    // 通过且不在提交中时调用 [GroupBuyReviewPublishScreenModel.submit]。
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(44.dp)
                            .background(
                                if (canSubmit && !submitting) GroupBuyColors.accent else GroupBuyColors.starEmpty,
                                RoundedCornerShape(22.dp),
                            )
                            .groupBuyClickable {
                                // The branches are tried in order, so only the first failed check
                                // is shown. For example, rating 5, content "ok" and one Pending
                                // image pass the first two checks and show the upload-in-progress
                                // toast. canSubmit leaves out hasUploading, so the button can look
                                // enabled while that third check still refuses the tap.
                                when {
                                    rating <= 0 -> AppToast.show("请先给套餐评分")
                                    content.isBlank() && uploadedUrls.isEmpty() ->
                                        AppToast.show("写点内容或传张图吧")
                                    hasUploading -> AppToast.show("图片还在上传，请稍候")
                                    // When submitting is true no branch matches and the tap does
                                    // nothing; otherwise the call runs in the screen's composition
                                    // scope and uses the values captured at tap time.
                                    !submitting -> scope.launch {
                                        val result = screenModel.submit(
                                            rating = rating,
                                            content = content,
                                            images = uploadedUrls,
                                            isAnonymous = isAnonymous,
                                        )
                                        // A null result leaves the user on the page with all input
                                        // intact; this code shows no message for it.
                                        if (result != null) {
                                            // Only the exact status "approved" gets the published
                                            // message; any other status is reported as sent for
                                            // review.
                                            AppToast.show(
                                                if (result.status == "approved") "评论已发表" else "评论已提交审核",
                                            )
                                            // Pop runs after the toast call, so the message is
                                            // issued before the screen leaves the stack.
                                            navigator.pop()
                                        }
                                    }
                                }
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // Text uses the card background colour, which stands out against both the
                        // accent fill and the starEmpty fill of the button.
                        Text(
                            text = if (submitting) "提交中…" else "提交评价",
                            color = GroupBuyColors.cardBg,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }

                    // 8. 页脚平台审核声明（11sp 浅灰）。
                    Text(
                        text = "评价发布后对其他用户可见；含敏感内容时需平台审核。",
                        color = GroupBuyColors.hintText,
                        fontSize = 11.sp,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(10.dp).navigationBarsPadding())
                }
            }

            // 图片选择器：可选数量 = 9 - 已有张数（至少 1）。
            ShopPickerHost(
                visible = showImagePicker,
                maxCount = (REVIEW_IMAGE_MAX - images.size).coerceAtLeast(1),
                onDismiss = { showImagePicker = false },
                onConfirm = { picked ->
                    showImagePicker = false
                    picked.forEach { photo ->
                        val newIndex = images.size
                        // 先以 Pending 占位，再异步上传
                        images.add(ShopUploadImage.Pending(id = photo.id))
                        // newIndex is read before add, so it equals the position of the Pending
                        // placeholder just appended. For example, with two images already present,
                        // the first picked photo gets index 2. The upload is given the live list
                        // and this index to replace that entry.
                        scope.launch {
                            // Each picked photo gets its own coroutine, so several uploads run at
                            // once and can finish in any order; all of them are cancelled along
                            // with the scope if the page leaves composition.
                            uploadGroupBuyReviewImage(images, newIndex, photo)
                        }
                    }
                },
            )
        }
    }
}
