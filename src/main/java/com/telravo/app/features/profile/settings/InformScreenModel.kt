/*
 * Builds the state for a report screen: built-in reason lists for each kind of target, a mapping
 * from each ReportTarget to the type and id strings the report API takes, and a ScreenModel that
 * drives one report. On construction the model starts two separate coroutines. One swaps the
 * built-in reasons for the server list when that list has usable codes. The other checks whether
 * this target was already reported and fills blockedMessage if so. submit sends the unified report
 * call and, when that fails with 404 or 501, retries through older per-target endpoints that take
 * one numeric reason. The submitting flag stops overlapping submits.
 */
package com.telravo.app.features.profile.settings

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.AiRoleApi
import com.telravo.app.api.InformApi
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.report.ReportTeamManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** 社区举报原因（内置兜底）。 */
private val CommunityReasons = listOf(
    ReportReasonOption("porn", "色情低俗"),
    ReportReasonOption("fraud", "赌博诈骗"),
    ReportReasonOption("violence", "暴力血腥"),
    ReportReasonOption("politics", "政治敏感"),
    ReportReasonOption("marketing", "违规营销"),
    ReportReasonOption("infringement", "侵权投诉"),
    ReportReasonOption("other", "其他违规")
)

/** 商家/商品举报原因（内置兜底）。 */
private val ShopReasons = listOf(
    ReportReasonOption("fake_goods", "假冒伪劣"),
    ReportReasonOption("false_ad", "虚假宣传"),
    ReportReasonOption("price_fraud", "价格欺诈"),
    ReportReasonOption("no_license", "无证经营"),
    ReportReasonOption("poor_service", "服务态度差"),
    ReportReasonOption("infringement", "侵权投诉"),
    ReportReasonOption("other", "其他违规")
)

/** 团购套餐举报原因（内置兜底）。 */
private val GroupBuyDealReasons = listOf(
    ReportReasonOption("not_as_described", "商品与描述不符"),
    ReportReasonOption("false_ad", "虚假宣传"),
    ReportReasonOption("price_fraud", "价格欺诈"),
    ReportReasonOption("invalid_deal", "无法核销/无法使用"),
    ReportReasonOption("poor_service", "服务态度差"),
    ReportReasonOption("other", "其他")
)

/** 团购门店举报原因（内置兜底）。 */
private val GroupBuyStoreReasons = listOf(
    ReportReasonOption("store_unusable", "到店无法使用"),
    ReportReasonOption("not_as_described", "商品与描述不符"),
    ReportReasonOption("false_ad", "虚假宣传"),
    ReportReasonOption("price_fraud", "价格欺诈"),
    ReportReasonOption("poor_service", "服务态度差"),
    ReportReasonOption("food_safety", "食品安全问题"),
    ReportReasonOption("no_license", "无证经营"),
    ReportReasonOption("other", "其他")
)

/** 走旧接口兜底的目标类型 */
internal val LegacyFallbackTypes = setOf("user", "group", "ai_role")

/**
 * 获取 API type 字符串。
 */
val ReportTarget.apiType: String
    get() = when (this) {
        is ReportTarget.User -> "user"
        is ReportTarget.Group -> "group"
        is ReportTarget.AiRole -> "ai_role"
        is ReportTarget.ShopGoods -> "shop_goods"
        is ReportTarget.ShopMerchant -> "shop_merchant"
        is ReportTarget.GroupBuyDeal -> "groupbuy_deal"
        is ReportTarget.GroupBuyStore -> "groupbuy_store"
    }

/**
 * 获取 API targetId 字符串。
 */
val ReportTarget.apiTargetId: String
    get() = when (this) {
        is ReportTarget.User -> targetId.toString()
        is ReportTarget.Group -> groupId
        is ReportTarget.AiRole -> roleId
        is ReportTarget.ShopGoods -> targetId
        is ReportTarget.ShopMerchant -> targetId
        is ReportTarget.GroupBuyDeal -> targetId
        is ReportTarget.GroupBuyStore -> targetId
    }

/**
 * get builtin reason options for a given API type (builtin fallback only).
 */
fun builtinReasonOptions(targetType: String): List<ReportReasonOption> = when (targetType) {
    "shop_goods", "shop_merchant" -> ShopReasons
    "groupbuy_deal" -> GroupBuyDealReasons
    "groupbuy_store" -> GroupBuyStoreReasons
    else -> CommunityReasons
}

/** 旧接口裸整型类型：按 code 在 CommunityReasons 中的位置映射 1..7。 */
internal fun legacyInformType(code: String): Int {
    // The legacy type is the code's 1-based position in CommunityReasons. For example, "fraud" at
    // index 1 gives 2 and "other" at index 6 gives 7.
    val idx = CommunityReasons.indexOfFirst { it.code == code }
    // Any code that is not in CommunityReasons, such as shop codes like "fake_goods", gets 7, the
    // same number as "other".
    return if (idx >= 0) idx + 1 else 7 // fallback to other(7)
}

/**
 * 统一举报 ScreenModel
 *
 * - 预检查 [checkStatusUnified] 判断是否已举报过
 * - 提交走 [InformApi.report]，并在后端不支持时自动降级到旧接口
 *
 * 已举报过时 [blockedMessage] 非空。
 */
class InformScreenModel(
    private val reportTarget: ReportTarget,
) : ScreenModel {

    /**
     * This is computed once and keys the reason fetch, the status check and the unified report
     * call.
     */
    val targetType: String = reportTarget.apiType

    /** GroupBuyStore 可多选原因；回退旧接口时只用第一个原因 */
    val isMultiSelect: Boolean = reportTarget is ReportTarget.GroupBuyStore

    /** 多选模式下最多选几条原因 */
    val maxReasonSelection: Int = if (isMultiSelect) MAX_MULTI_REASON else 1

    /** 哪些类型必填证据图 */
    val imageRequired: Boolean = reportTarget !is ReportTarget.AiRole &&
        reportTarget !is ReportTarget.GroupBuyStore

    /**
     * submit still forwards whatever contact it receives for any target type. The default is an
     * empty string.
     */
    val showContact: Boolean = reportTarget is ReportTarget.GroupBuyStore

    /**
     * This is set before the coroutine launches and reset in its finally block, so it covers the
     * whole request, including any legacy retry.
     */
    private val _submitting = MutableStateFlow(false)
    val submitting: StateFlow<Boolean> = _submitting.asStateFlow()

    /**
     * The list starts as the built-in options so the screen has choices before or without a server
     * reply. "user", "group", "ai_role" and unknown types all get CommunityReasons.
     */
    private val _reasons = MutableStateFlow<List<ReportReasonOption>>(builtinReasonOptions(targetType))
    val reasons: StateFlow<List<ReportReasonOption>> = _reasons.asStateFlow()

    /** 非空表示已举报过，等待审核 */
    private val _blockedMessage = MutableStateFlow<String?>(null)
    /**
     * Only checkBlocked writes this, and nothing in this model sets it back to null.
     */
    val blockedMessage: StateFlow<String?> = _blockedMessage.asStateFlow()

    init {
        // 1. 拉取后端动态原因列表（为空时保留内置）
        screenModelScope.launch {
            // This runs in its own coroutine, so the status check does not wait for the reason
            // list.
            loadReasons()
        }
        // 2. 预检查是否已被阻断
        screenModelScope.launch {
            checkBlocked()
        }
    }

    private suspend fun loadReasons() {
        // An empty server list leaves the built-in options in place.
        val remote = InformApi.fetchReasons(targetType)
        if (remote.isNotEmpty()) {
            // Entries with blank codes are dropped, so 3 server items with one blank code become 2
            // options. highRisk and maxSelect are carried over.
            val options = remote
                .filter { it.code.isNotBlank() }
                .map { ReportReasonOption(it.code, it.text, it.highRisk, it.maxSelect) }
            // If every code was blank, the built-in list stays.
            if (options.isNotEmpty()) {
                _reasons.value = options
            }
        }
    }

    private suspend fun checkBlocked() {
        try {
            val targetIdForApi = reportTarget.apiTargetId
            // A null unified result falls back only for user, group and ai_role. Shop and
            // group-buy targets then stay unblocked.
            val result = InformApi.checkStatusUnified(targetType, targetIdForApi)
                ?: run {
                    // 统一接口无结果时，LegacyFallbackTypes 内的类型回退旧接口
                    if (targetType in LegacyFallbackTypes) {
                        InformApi.checkStatus(targetType, targetIdForApi)
                    } else {
                        null
                    }
                }
            // A null result or blocked == false leaves the screen open for reporting.
            if (result?.blocked == true) {
                // A blank server message is replaced with a fixed default text.
                _blockedMessage.value = result.message.ifBlank { "你已举报过该对象，请等待平台审核结果" }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that disposing the scope is not logged as a failed
            // check.
            throw e
        } catch (e: Exception) {
            // Any other error is only printed in debug builds, and the target stays unblocked.
            if (AppConfig.App.debug) println("🟡 [InformScreenModel] 举报预检查失败: ${e.message}")
        }
    }

    /**
     * 提交举报
     *
     * @param reasonCodes 至少 1 个
     * @param reasonText 用户填写的说明
     * @param images 证据图列表
     * @param contact 联系方式
     */
    fun submit(
        reasonCodes: List<String>,
        reasonText: String,
        images: List<String> = emptyList(),
        contact: String = "",
    ) {
        // Taps that arrive while a request is in flight are ignored.
        if (_submitting.value) return
        // An empty selection returns before the flag is set, so nothing is sent and nothing
        // resets.
        if (reasonCodes.isEmpty()) return
        // The flag is set synchronously, before launch, so a second call straight after is
        // rejected.
        _submitting.value = true
        screenModelScope.launch {
            try {
                val targetIdForApi = reportTarget.apiTargetId
                // This becomes false only when report returns normally. A 404 or 501 leaves it
                // true and triggers the legacy path.
                var usedLegacy = true
                try {
                    // The same text is sent as both reasonText and content.
                    InformApi.report(
                        targetType = targetType,
                        targetId = targetIdForApi,
                        reasonCodes = reasonCodes,
                        reasonText = reasonText,
                        content = reasonText,
                        images = images,
                        contact = contact,
                    )
                    usedLegacy = false
                } catch (e: ApiException) {
                    // 404/501 时回退到旧接口
                    if (e.code == 404 || e.code == 501) {
                        usedLegacy = true
                    } else {
                        // Other API error codes skip the legacy path and reach the outer
                        // ApiException handler.
                        throw e
                    }
                }

                if (usedLegacy) {
                    // Only the first selected code is sent. For targets without a legacy endpoint,
                    // submitLegacy throws an ApiException that the outer handler reports.
                    submitLegacy(reasonCodes.first(), reasonText, images)
                }

                // 刷新举报团队数据
                ReportTeamManager.refresh()
                // The success toast shows only after the report and the team refresh both
                // completed without throwing.
                AppToast.show("举报已提交，可在「荟音团队」查看审核进度")
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException) {
                // 423/466 不弹提示，其余 code 展示后端 message
                if (e.code != 423 && e.code != 466) {
                    // Codes 423 and 466 show no toast. Every other code shows the server message,
                    // or a generic text if that message is blank.
                    AppToast.show(e.serverMessage.ifBlank { "操作失败" })
                }
                if (AppConfig.App.debug) println("🟡 [InformScreenModel] 提交举报失败[${e.code}]: ${e.serverMessage}")
            } catch (e: Exception) {
                // Non-API failures show a fixed toast text rather than the exception message.
                AppToast.show("人气爆棚")
                if (AppConfig.App.debug) println("🟡 [InformScreenModel] 提交举报失败: ${e.message}")
            } finally {
                // This runs on success, on failure and on cancellation, so the button is always
                // re-enabled.
                _submitting.value = false
            }
        }
    }

    private suspend fun submitLegacy(reasonCode: String, content: String, images: List<String>) {
        val type = legacyInformType(reasonCode)
        // Only user, group and AI-role targets have legacy endpoints. Every other target is turned
        // into a 404 ApiException.
        when (val target = reportTarget) {
            is ReportTarget.User -> InformApi.reportUser(target.targetId, type, content, images, false)
            is ReportTarget.Group -> InformApi.reportGroup(target.groupId, type, content, images, false)
            is ReportTarget.AiRole -> {
                // AI roles go through AiRoleApi, not InformApi.
                AiRoleApi.reportRole(target.roleId, type, content, images, false)
            }
            else -> throw ApiException(
                404,
                "举报功能暂不可用，请稍后再试",
            )
        }
    }

    override fun onDispose() {
        super.onDispose()
    }

    /**
     * MAX_MULTI_REASON is public and sets maxReasonSelection when multi-select is on.
     */
    companion object {
        /** 多选模式下最多可选的原因数 */
        const val MAX_MULTI_REASON = 5
        private const val TAG = "InformScreenModel"
    }
}
