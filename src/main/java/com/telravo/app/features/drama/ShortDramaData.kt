/*
 * Turns the DJX SDK's callback-based service calls into suspend functions and opens the drama
 * detail player. The list queries go through sdkList, which maps each DJXDrama with toItem, while
 * categories and clearHistory build their own callbacks. Errors and thrown exceptions are logged
 * and resolve to an empty list or false, never an exception. Each resume checks isActive, so a
 * continuation that was cancelled or already resumed is not resumed again.
 */
package com.telravo.app.features.drama

import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.IDJXService
import com.bytedance.sdk.djx.core.act.DJXDramaDetailActivity
import com.bytedance.sdk.djx.model.DJXDrama
import com.bytedance.sdk.djx.model.DJXDramaDetailConfig
import com.bytedance.sdk.djx.model.DJXError
import com.bytedance.sdk.djx.model.DJXOthers
import com.bytedance.sdk.djx.params.DJXWidgetDramaDetailParams
import com.telravo.app.core.util.AppLogger
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

object ShortDramaData {
    suspend fun allDramas(): List<DramaItem> =
        sdkList { service, callback -> service.requestAllDrama(1, 200, false, callback) }

    suspend fun categories(): List<String> = suspendCancellableCoroutine { continuation ->
        try {
            DJXSdk.service().requestDramaCategoryList(object : IDJXService.IDJXCallback<List<String>> {
                override fun onSuccess(data: List<String>?, others: DJXOthers?) {
                    // A null list becomes empty; otherwise a copy of the SDK's list is returned.
                    if (continuation.isActive) continuation.resume(data?.toList().orEmpty())
                }

                override fun onError(error: DJXError) {
                    AppLogger.e("ShortDrama", "短剧分类请求失败 code=${error.code} msg=${error.msg}")
                    // Failure resolves to an empty list, so callers see the same result as for no
                    // categories.
                    if (continuation.isActive) continuation.resume(emptyList())
                }
            })
        } catch (t: Throwable) {
            // Covers exceptions thrown synchronously by DJXSdk.service() or by the request call
            // itself.
            AppLogger.e("ShortDrama", "短剧分类请求异常", t)
            if (continuation.isActive) continuation.resume(emptyList())
        }
    }

    suspend fun dramasByCategory(category: String): List<DramaItem> =
        sdkList { service, callback -> service.requestDramaByCategory(category, 1, 100, 0, callback) }

    suspend fun search(keyword: String): List<DramaItem> =
        sdkList { service, callback -> service.searchDrama(keyword, true, 1, 50, callback) }

    suspend fun history(): List<DramaItem> =
        sdkList { service, callback -> service.getDramaHistory(0, 0, callback) }

    suspend fun favorites(): List<DramaItem> =
        sdkList { service, callback -> service.getFavorList(1, 100, callback) }

    suspend fun clearHistory(): Boolean = suspendCancellableCoroutine { continuation ->
        try {
            DJXSdk.service().clearDramaHistory(object : IDJXService.IDJXCallback<List<DJXDrama>> {
                override fun onSuccess(data: List<DJXDrama>?, others: DJXOthers?) {
                    // The returned list is ignored; any success callback counts as true.
                    if (continuation.isActive) continuation.resume(true)
                }

                override fun onError(error: DJXError) {
                    AppLogger.e("ShortDrama", "清空追剧记录失败 code=${error.code} msg=${error.msg}")
                    if (continuation.isActive) continuation.resume(false)
                }
            })
        } catch (t: Throwable) {
            AppLogger.e("ShortDrama", "清空追剧记录异常", t)
            if (continuation.isActive) continuation.resume(false)
        }
    }

    /**
     * 打开短剧播放详情页，把永久免费集数 / 广告可看集数填进 `DJXDramaDetailConfig`。
     */
    fun openPlayer(
        dramaId: Long,
        episodeIndex: Int,
        freeEpisodes: Int,
        adEpisodes: Int,
        shareItem: DramaItem? = null,
    ) {
        // Non-positive ids return without logging or opening anything.
        if (dramaId <= 0) return
        // Failures in building the config, obtaining params or starting the activity are logged
        // here and not rethrown.
        runCatching {
            val config: DJXDramaDetailConfig =
                ShortDramaAndroid.createDetailConfig(freeEpisodes, adEpisodes)
            val params = DJXWidgetDramaDetailParams.obtain(
                dramaId,
                episodeIndex.coerceAtLeast(1),
                config,
            )
            DJXDramaDetailActivity.startWithParams(params)
        }.onFailure { AppLogger.e("ShortDrama", "打开短剧播放页失败 dramaId=$dramaId", it) }
    }

    /**
     * Shared adapter for list requests: call receives the service and a callback, and must hand
     * the callback to one SDK request that completes it.
     */
    private suspend fun sdkList(
        call: (IDJXService, IDJXService.IDJXCallback<List<DJXDrama>>) -> Unit,
    ): List<DramaItem> = suspendCancellableCoroutine { continuation ->
        val callback = object : IDJXService.IDJXCallback<List<DJXDrama>> {
            override fun onSuccess(data: List<DJXDrama>?, others: DJXOthers?) {
                // Null data yields an empty list.
                if (continuation.isActive) continuation.resume(data.orEmpty().map { it.toItem() })
            }

            override fun onError(error: DJXError) {
                AppLogger.e("ShortDrama", "短剧列表请求失败 code=${error.code} msg=${error.msg}")
                if (continuation.isActive) continuation.resume(emptyList())
            }
        }
        // The callback is created before the call, so a callback fired synchronously inside call
        // still resumes the coroutine.
        try {
            call(DJXSdk.service(), callback)
        } catch (t: Throwable) {
            AppLogger.e("ShortDrama", "短剧列表请求异常", t)
            // If the callback already resumed before the throw, isActive is false and this resume
            // is skipped.
            if (continuation.isActive) continuation.resume(emptyList())
        }
    }
}
