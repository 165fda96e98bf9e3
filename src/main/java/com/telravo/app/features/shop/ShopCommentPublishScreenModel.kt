/*
 * Submits a review for one order item through ShopApi.createComment and exposes whether a
 * submission is in flight. submit sets the submitting flag, calls the API and clears the flag in
 * finally, so the flag resets after success, failure or cancellation. Apart from cancellation, any
 * failure yields null, the same result as a call made while another is still running.
 */
package com.telravo.app.features.shop

import cafe.adriel.voyager.core.model.ScreenModel
import com.telravo.app.api.ShopApi
import com.telravo.app.api.model.ShopCommentCreated
import com.telravo.app.core.config.AppConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.concurrent.CancellationException

/**
 * 评价发布 ScreenModel — 管理评价提交状态
 */
class ShopCommentPublishScreenModel(
    private val orderItemId: Long
) : ScreenModel {

    private val _submitting = MutableStateFlow(false)
    val submitting: StateFlow<Boolean> = _submitting.asStateFlow()

    /** 提交评价，成功返回已创建的评价；正在提交或失败时返回 null。 */
    suspend fun submit(
        rating: Int,
        content: String,
        images: List<String>,
        isAnonymous: Boolean
    ): ShopCommentCreated? {
        // A second call made while one is in flight returns null at once, without calling the API.
        if (_submitting.value) return null
        _submitting.value = true
        return try {
            val resp = ShopApi.createComment(
                orderItemId = orderItemId,
                rating = rating,
                content = content,
                images = images,
                isAnonymous = isAnonymous
            )
            if (resp != null && AppConfig.App.debug) {
                println("\ud83d\udfe2 [$TAG] 评价已提交: id=${resp.id}, status=${resp.status}")
            }
            resp
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the caller's coroutine stops, rather than being reported
            // as a failed submit.
            throw e
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("\ud83d\udfe1 [$TAG] 评价提交失败: orderItemId=$orderItemId, ${e.message}")
            null
        } finally {
            // finally also runs when cancellation is rethrown, so submitting cannot stay true.
            _submitting.value = false
        }
    }

    companion object {
        private const val TAG = "ShopCommentPublish"
    }
}
