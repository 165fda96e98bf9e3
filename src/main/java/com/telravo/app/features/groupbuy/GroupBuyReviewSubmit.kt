/*
 * Sends the current form state through the screen model. On a non-null result it shows a toast
 * that depends on the review status and leaves the page.
 */
package com.telravo.app.features.groupbuy

import androidx.compose.runtime.MutableState
import cafe.adriel.voyager.navigator.Navigator
import com.telravo.app.core.ui.AppToast

/** 提交评价：调团购评价接口并发表评价；成功后提示并返回上一页。 */
internal suspend fun GroupBuyReviewPublishScreen.submitGroupBuyReview(
    model: GroupBuyReviewPublishScreenModel,
    uploadedUrls: List<String>,
    navigator: Navigator,
    ratingState: MutableState<Int>,
    contentState: MutableState<String>,
    isAnonymousState: MutableState<Boolean>,
) {
    // Content is trimmed before sending. A null result covers both a rejected in-flight call and a
    // failed request.
    val created = model.submit(
        rating = ratingState.value,
        content = contentState.value.trim(),
        images = uploadedUrls,
        isAnonymous = isAnonymousState.value,
    )
    // On null no toast is shown and the page stays open.
    if (created != null) {
        // 状态为 approved 时直接发布，否则需审核通过后显示。
        AppToast.show(if (created.status == "approved") "评价发布成功" else "评价已提交，审核通过后显示")
        navigator.pop()
    }
}
