/*
 * Renders the screen for writing a review of one order item. Rating, text, the anonymous switch,
 * the picker flag and the image list are local Compose state; only the submitting flag and the
 * actual submit come from ShopCommentPublishScreenModel. Each picked photo is first added as a
 * Pending placeholder, then uploaded in its own coroutine and swapped for the result by reference
 * identity. On submit, the URLs of finished uploads go to the model; on a non-null result the
 * screen shows a toast that depends on the review's status and then pops.
 */
package com.telravo.app.features.shop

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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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
import androidx.compose.runtime.snapshots.SnapshotStateList
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import com.telravo.app.features.shop.components.shopUploadPickedImage
import cafe.adriel.voyager.navigator.currentOrThrow
import coil3.compose.AsyncImage
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.ui.registerImeTapRegion
import com.telravo.app.features.chat.widgets.picker.PhotoItem
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopTopBar
import com.telravo.app.features.shop.components.ShopUploadImage
import com.telravo.app.features.shop.components.ShopUploadGrid
import com.telravo.app.features.shop.components.ShopPickerHost
import com.telravo.app.features.shop.components.clickableNoRipple
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.Star1
import kotlinx.coroutines.launch

/**
 * 商城 · 发布评价页。
 *
 * - 星级评分 1~5；
 * - 文字评价（最长 1000 字）；
 * - 最多 9 张图片；
 * - 匿名评价开关。
 */
class ShopCommentPublishScreen(
    private val orderItemId: Long,
    private val goodsTitle: String = "",
    private val goodsCover: String = "",
) : Screen {

    /**
     * Builds the form and wires its buttons; the coroutines it starts use the composition's scope,
     * so uploads and submits still running are cancelled when the screen leaves composition.
     */
    @Composable
    override fun Content() {
        // Putting orderItemId in the tag gives each order item its own model instance instead of
        // sharing one across items.
        val vm = rememberScreenModel(tag = "shop_comment_publish:$orderItemId") {
            ShopCommentPublishScreenModel(orderItemId)
        }
        // The button colour and label follow this flag, and a tap while it is true does nothing.
        val submitting by vm.submitting.collectAsState()
        val nav = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()

        // 本地 UI 状态：
        //   - rating
        //   - 评价文字
        //   - 匿名开关
        //   - photo picker 开关
        //   - 图片列表
        var rating by remember { mutableStateOf(0) }
        // Capped at 1000 characters by the field's onValueChange, so the counter below never goes
        // past 1000/1000.
        var content by remember { mutableStateOf("") }
        var anonymous by remember { mutableStateOf(false) }
        // Controls whether the ShopPickerHost overlay is visible; the picker's confirm and dismiss
        // callbacks set it back to false.
        var showPhotoPicker by remember { mutableStateOf(false) }
        // Upload coroutines find their own placeholder entry in this list when replacing it, so
        // entries may be removed while uploads are running.
        val images = remember { mutableStateListOf<ShopUploadImage>() }

        Box(
            Modifier
                .fillMaxSize()
                .background(ShopColors.pageBg),
        ) {
            Column(Modifier.fillMaxSize()) {
                ShopTopBar(
                    title = "发表评价",
                    onBack = { nav.pop() },
                )

                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 10.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // 订单主体小卡（封面 + 标题、让用户知道评的是哪件）
                    if (goodsTitle.isNotBlank() || goodsCover.isNotBlank()) {
                        // This card shows only when a title or a cover was passed in; with a cover
                        // but a blank title, the text reads "商品".
                        ShopTradeCard {
                            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                                Box(
                                    modifier = Modifier
                                        .size(48.dp)
                                        .clip(RoundedCornerShape(6.dp))
                                        .background(ShopColors.tagBg),
                                ) {
                                    AsyncImage(
                                        model = goodsCover,
                                        contentDescription = null,
                                        contentScale = ContentScale.Crop,
                                        modifier = Modifier.fillMaxSize(),
                                    )
                                }
                                Spacer(Modifier.width(10.dp))
                                Text(
                                    goodsTitle.ifBlank { "商品" },
                                    color = ShopColors.titleText,
                                    fontSize = 13.sp,
                                    lineHeight = 18.sp,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.weight(1f),
                                )
                            }
                        }
                    }

                    // 星级评分
                    ShopTradeCard {
                        Text(
                            "商品评分",
                            color = ShopColors.titleText,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                        )
                        Spacer(Modifier.height(10.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Tapping star i sets rating to i, and stars 1..rating use the star
                            // colour; for example, rating 3 colours stars 1 to 3 and leaves 4 and
                            // 5 empty. No tap sets the rating back to 0.
                            for (i in 1..5) {
                                Icon(
                                    Iconsax.Outline.Star1,
                                    contentDescription = "$i 星",
                                    modifier = Modifier
                                        .size(30.dp)
                                        .clickableNoRipple { rating = i },
                                    tint = if (i <= rating) ShopColors.star else ShopColors.starEmpty,
                                )
                                Spacer(Modifier.width(6.dp))
                            }
                            Spacer(Modifier.weight(1f))
                            // The map has no key 0, so the unrated state shows "请选择" in the hint
                            // colour.
                            Text(
                                ShopCommentRatingText[rating] ?: "请选择",
                                color = if (rating > 0) ShopColors.star else ShopColors.hintText,
                                fontSize = 12.sp,
                            )
                        }
                    }

                    // 评价文字
                    ShopTradeCard {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "评价内容",
                                color = ShopColors.titleText,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium,
                                modifier = Modifier.weight(1f),
                            )
                            // String.length counts UTF-16 code units, so a character outside the
                            // Basic Multilingual Plane, such as many emoji, counts as two toward
                            // the 1000 limit.
                            Text(
                                "${content.length}/1000",
                                color = ShopColors.hintText,
                                fontSize = 11.sp,
                            )
                        }
                        Spacer(Modifier.height(8.dp))
                        // Pasted text longer than 1000 characters is cut to its first 1000 instead
                        // of being rejected.
                        BasicTextField(
                            value = content,
                            onValueChange = { content = it.take(1000) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 110.dp)
                                .background(ShopColors.tagBg, RoundedCornerShape(8.dp))
                                .padding(10.dp)
                                .registerImeTapRegion(),
                            textStyle = TextStyle(color = ShopColors.titleText, fontSize = 13.sp),
                            cursorBrush = SolidColor(ShopColors.accent),
                            decorationBox = { inner ->
                                if (content.isEmpty()) {
                                    Text(
                                        "说说这件商品怎么样吧，你的评价会帮助到其他人",
                                        color = ShopColors.hintText,
                                        fontSize = 13.sp,
                                    )
                                }
                                inner()
                            },
                        )
                    }

                    // 图片
                    ShopTradeCard {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "添加图片",
                                color = ShopColors.titleText,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium,
                                modifier = Modifier.weight(1f),
                            )
                            Text(
                                "最多 9 张",
                                color = ShopColors.hintText,
                                fontSize = 11.sp,
                            )
                        }
                        Spacer(Modifier.height(8.dp))
                        // The bounds check on onRemove ignores an index that no longer exists in
                        // the list.
                        ShopUploadGrid(
                            images = images,
                            maxCount = 9,
                            onAdd = { showPhotoPicker = true },
                            onRemove = { idx -> if (idx in images.indices) images.removeAt(idx) },
                        )
                    }

                    // 匿名评价开关
                    ShopTradeCard {
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    "匿名评价",
                                    color = ShopColors.titleText,
                                    fontSize = 13.sp,
                                )
                                Spacer(Modifier.height(2.dp))
                                Text(
                                    "开启后不展示你的昵称与头像",
                                    color = ShopColors.hintText,
                                    fontSize = 11.sp,
                                )
                            }
                            Spacer(Modifier.width(12.dp))
                            // The value in force at tap time is passed to submit with the rest of
                            // the form.
                            Switch(
                                checked = anonymous,
                                onCheckedChange = { anonymous = it },
                                colors = SwitchDefaults.colors(
                                    checkedThumbColor = Color.White,
                                    checkedTrackColor = ShopColors.accent,
                                ),
                            )
                        }
                    }

                    // 提交按钮
                    val canSubmit = rating > 0 && (content.isNotBlank() || images.any { it.urlOrNull != null })
                    // canSubmit only picks the button colour; a tap checks the same conditions
                    // again in order. For example, rating 4 with blank text and no image that has
                    // a URL gives a grey button, and a tap shows "写点内容或传张图吧". canSubmit does not
                    // check uploadingAny, so the button can look active while uploads are still
                    // running.
                    val uploadingAny = images.any { it is ShopUploadImage.Uploading || it is ShopUploadImage.Pending }
                    Box(
                        contentAlignment = Alignment.Center,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(44.dp)
                            .background(
                                if (canSubmit && !submitting) ShopColors.accent else ShopColors.starEmpty,
                                RoundedCornerShape(22.dp),
                            )
                            .clickableNoRipple {
                                // The branches are checked in this order: rating, then content or
                                // image, then uploads in progress, then not already submitting.
                                // When submitting is true no branch matches and the tap is
                                // ignored.
                                when {
                                    rating <= 0 -> AppToast.show("请先给商品评分")
                                    content.isBlank() && images.none { it.urlOrNull != null } ->
                                        AppToast.show("写点内容或传张图吧")
                                    uploadingAny -> AppToast.show("图片还在上传，请稍候")
                                    !submitting -> scope.launch {
                                        // Only images that have a URL are sent; mapNotNull drops
                                        // any entry whose urlOrNull is null.
                                        submitComment(vm, images.mapNotNull { it.urlOrNull }, nav, rating, content, anonymous)
                                    }
                                }
                            },
                    ) {
                        Text(
                            if (submitting) "提交中…" else "提交评价",
                            color = ShopColors.cardBg,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }

                    Text(
                        "评价发布后对其他用户可见；含敏感内容时需平台审核。",
                        color = ShopColors.hintText,
                        fontSize = 11.sp,
                        modifier = Modifier.fillMaxWidth(),
                    )

                    Spacer(Modifier.height(10.dp).navigationBarsPadding())
                }
            }

            // Declared after the Column inside the Box, so the picker is drawn on top of the form.
            ShopPickerHost(
                visible = showPhotoPicker,
                maxCount = (9 - images.size).coerceAtLeast(1),
                onDismiss = { showPhotoPicker = false },
                onConfirm = { results: List<PhotoItem> ->
                    showPhotoPicker = false
                    results.forEach { photo ->
                        val idx = images.size
                        images.add(ShopUploadImage.Pending(photo.id))
                        // Each photo uploads in its own coroutine, so several uploads can run at
                        // once and finish in any order.
                        scope.launch { uploadImage(images, idx, photo) }
                    }
                },
            )
        }
    }

    /** 单张评价图上传：Pending 占位 → 结果回填（上传期间被删减则丢弃） */
    private suspend fun uploadImage(images: SnapshotStateList<ShopUploadImage>, index: Int, photo: PhotoItem) {
        // The entry is captured before the upload suspends, so it can be found again by reference
        // even if the list changes meanwhile.
        val slot = images.getOrNull(index)
        val result = shopUploadPickedImage(photo, "comment", "comment_$orderItemId")
        // Searching with === instead of reusing index copes with removals during the upload: if
        // the placeholder was added at 2 and index 0 is removed, it is now at 1 and the result is
        // written there.
        val at = images.indexOfFirst { it === slot }
        // If the placeholder was removed during the upload, at is -1 and the result is discarded;
        // if nothing was at index when the upload started, nothing is written.
        if (slot != null && at >= 0) images[at] = result
    }

    /** 提交评价；成功后提示（未直接通过审核时提示审核后显示）并返回上一页 */
    private suspend fun submitComment(
        vm: ShopCommentPublishScreenModel,
        urls: List<String>,
        nav: Navigator,
        rating: Int,
        content: String,
        anonymous: Boolean,
    ) {
        // The text is trimmed before it is sent; a null result ends here without a toast and
        // without leaving the screen.
        val created = vm.submit(rating, content.trim(), urls, anonymous) ?: return
        // Only the status "approved" shows the success toast; any other status shows the notice
        // that the review appears after moderation.
        AppToast.show(if (created.status == "approved") "评价发布成功" else "评价包含敏感内容，审核通过后显示")
        nav.pop()
    }
}

/** 评分 1-5 对应的文案。 */
internal val ShopCommentRatingText: Map<Int, String> = mapOf(
    1 to "非常不满意",
    2 to "不太满意",
    3 to "一般",
    4 to "满意",
    5 to "非常满意",
)
