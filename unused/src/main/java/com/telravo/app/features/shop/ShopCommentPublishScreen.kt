/*
 * Collects a star rating, comment text, up to nine images and an anonymity flag as local Compose
 * state, while the screen model owns the scan, submit and load-error state that is read here as
 * flows. Whenever the text or image list changes, an effect first asks the model for a quick
 * warning reason and, if one is found, records it as the scan result; otherwise it requests a
 * debounced scan. Each picked image is uploaded in its own coroutine, which swaps an Uploading
 * placeholder for the upload result. Submitting is disabled while an upload or submit is running
 * and ignored while a scan is loading; once a comment is created, a toast chosen by its status is
 * shown and the screen pops.
 */
package com.telravo.app.features.shop

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.shop.components.ShopUploadImage
import com.telravo.app.features.shop.components.shopUploadPickedImage
import kotlinx.coroutines.launch

/**
 * 商城订单项「写评价」页。
 *
 * 页面负责表单采集与图片上传，提交交给 [ShopCommentPublishScreenModel]；
 * 提交成功后 Toast 提示并回退上一页，未直接通过审核时提示审核通过后显示。
 */
class ShopCommentPublishScreen(
    val orderId: Long,
    val orderItemId: Long,
    val initialRating: Int,
) : ShopScreen {
    @Composable
    override fun Content() {
        // rememberScreenModel builds the model once for this screen, so its flows and pending work
        // survive recomposition.
        val model: ShopCommentPublishScreenModel = rememberScreenModel {
            ShopCommentPublishScreenModel(orderId = orderId, orderItemId = orderItemId)
        }
        // initialRating is a constructor value, so this effect runs once when the content enters
        // composition and hands the model the starting rating.
        LaunchedEffect(initialRating) {
            model.setInitialRating(initialRating)
        }

        // After this, the rating changes only through RatingSection, and the model sees the edited
        // value only when submit is called.
        var rating by remember { mutableStateOf(initialRating) }
        var content by remember { mutableStateOf("") }
        var isAnonymous by remember { mutableStateOf(false) }
        val images = remember { mutableStateListOf<ShopUploadImage>() }

        val scanLoading by model.scanLoading.collectAsState()
        val scanResult by model.scanResult.collectAsState()
        val submitting by model.submitting.collectAsState()
        val loadError by model.loadError.collectAsState()

        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()

        val hasPendingUpload = images.any { it is ShopUploadImage.Uploading }
        val hasUploaded = images.any { it is ShopUploadImage.Uploaded }
        // For example, blank text with one Uploaded image is publishable, but one more image still
        // Uploading keeps canSubmit false.
        val hasPublishable = content.isNotBlank() || hasUploaded
        val canSubmit = hasPublishable && !hasPendingUpload && !submitting

        // The images.toList() snapshot is part of the key, so adding, replacing or removing an
        // image restarts the effect and cancels the previous run.
        LaunchedEffect(content, images.toList()) {
            val trimmed = content.trim()
            val quickUrls = images
                .filterIsInstance<ShopUploadImage.Uploaded>()
                .map { it.publicUrl }
            // A non-null reason is recorded as a positive result with no hits, and return skips
            // the debounced scan for this change.
            val w = model.guessWarningReason(trimmed, quickUrls)
            if (w != null) {
                model.seedCommentScanResultWhenNoPendingDraft(
                    positive = true,
                    reason = w,
                    hits = emptyList(),
                )
                return@LaunchedEffect
            }
            model.requestDebouncedCommentScan(trimmed, quickUrls)
        }

        ShopScreenContent(
            title = "写评价",
            subtitle = "评价对其他买家可见，请珍惜每一次表达。",
            onBack = { navigator.pop() },
            maxContentWidth = 720.dp,
            footer = {
                ShopCommentPublishScreenFooter(
                    canSubmit = canSubmit,
                    submitting = submitting,
                    onSubmit = {
                        if (scanLoading) return@ShopCommentPublishScreenFooter

                        val uploadedUrls = images
                            .filterIsInstance<ShopUploadImage.Uploaded>()
                            .map { it.publicUrl }
                        scope.launch {
                            // Only trimmed text and the URLs of finished uploads are sent; if
                            // submit returns null, the screen stays open so the user can try
                            // again.
                            val created = model.submit(rating, content.trim(), uploadedUrls, isAnonymous)
                            if (created != null) {
                                // Any status other than "approved" shows the message that the
                                // comment appears after review.
                                AppToast.show(
                                    if (created.status == "approved") "评价发布成功" else "评价包含敏感内容，审核通过后显示",
                                )
                                navigator.pop()
                            }
                        }
                    },
                )
            },
        ) {
            // The load error appears above the form, and its retry button calls model.retry.
            loadError?.let { error ->
                ShopCommentPublishScreenLoadError(loadError = error, onRetry = model::retry)
                Spacer(modifier = Modifier.height(14.dp))
            }

            RatingSection(
                value = rating,
                onChange = { rating = it },
            )

            Spacer(modifier = Modifier.height(20.dp))

            // Input is capped at COMMENT_TEXT_MAX (1000) characters.
            CommentTextField(
                value = content,
                onValueChange = { content = it },
                maxLength = COMMENT_TEXT_MAX,
            )

            Spacer(modifier = Modifier.height(20.dp))

            ShopUploadImageRow(
                images = images,
                maxImages = COMMENT_IMAGE_MAX,
                onAppended = { _, photo, index ->
                    scope.launch {
                        // The slot is marked with its own Uploading entry first, so canSubmit stays
                        // false until the result arrives.
                        val slot = ShopUploadImage.Uploading()
                        images[index] = slot
                        // The "comment" value and the comment_<orderItemId> key are passed to the
                        // upload helper; the result replaces the placeholder.
                        val result = shopUploadPickedImage(photo, "comment", "comment_$orderItemId")
                        // 上传期间图片可能已被删除：按占位找回所在位置，占位已删除时丢弃结果
                        val at = images.indexOfFirst { it === slot }
                        // The === identity check matches this coroutine's own placeholder even
                        // when other images are also Uploading.
                        if (at >= 0) images[at] = result
                    }
                },
            )

            Spacer(modifier = Modifier.height(14.dp))

            AnonymousToggle(
                checked = isAnonymous,
                onCheckedChange = { isAnonymous = it },
            )

            Spacer(modifier = Modifier.height(14.dp))

            CommentScanHint(
                scanLoading = scanLoading,
                scanResult = scanResult,
            )

            Spacer(modifier = Modifier.height(14.dp))
        }
    }
}

/**
 * These caps are passed to the text field and to the image row.
 */
private const val COMMENT_TEXT_MAX: Int = 1000
private const val COMMENT_IMAGE_MAX: Int = 9
