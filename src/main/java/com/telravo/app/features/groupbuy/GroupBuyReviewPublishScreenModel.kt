/*
 * Submits a review for one voucher through GroupBuyApi and exposes a submitting flag. The flag
 * blocks overlapping calls and is cleared after every attempt that gets past the guard.
 */
package com.telravo.app.features.groupbuy

import cafe.adriel.voyager.core.model.ScreenModel
import com.telravo.app.api.GroupBuyApi
import com.telravo.app.api.model.GroupBuyReviewCreated
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 团购评价发布：提交评价并维护提交中状态；提交中重复调用直接返回 null。 */
class GroupBuyReviewPublishScreenModel(
    private val voucherId: String,
) : ScreenModel {
    private val _submitting = MutableStateFlow(false)
    val submitting: StateFlow<Boolean> = _submitting.asStateFlow()

    suspend fun submit(
        rating: Int,
        content: String,
        images: List<String>,
        isAnonymous: Boolean,
    ): GroupBuyReviewCreated? {
        // A call made while one is in flight returns null and leaves the flag alone.
        if (_submitting.value) return null
        _submitting.value = true
        return try {
            GroupBuyApi.createReview(voucherId, rating, content, images, isAnonymous, true)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        } finally {
            _submitting.value = false
        }
    }
}
