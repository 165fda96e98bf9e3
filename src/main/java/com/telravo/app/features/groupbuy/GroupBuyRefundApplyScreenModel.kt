/*
 * Manages a group-buy voucher refund application: it loads the order, picks the refundable
 * vouchers, recalculates a refund preview whenever the selection changes, and submits the
 * application. Each piece of UI state is a private MutableStateFlow exposed read-only.
 * Construction runs load, which seeds the selection and calls requestPreview when it is non-empty;
 * toggleVoucher and selectAll also call requestPreview. A preview result is applied only if its
 * sequence number still equals previewSeq, so late responses are dropped. submit is a suspend
 * function run in the caller's scope, and it checks the selection and reason code before calling
 * the API.
 */
package com.telravo.app.features.groupbuy
import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.GroupBuyApi
import com.telravo.app.api.model.GroupBuyOrder
import com.telravo.app.api.model.GroupBuyRefundCreated
import com.telravo.app.api.model.GroupBuyRefundPreview
import com.telravo.app.api.model.GroupBuyVoucher
import com.telravo.app.core.network.ApiException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Pairs of reason code and display label, in the order shown; groupBuyRefundReasonLabel looks
 * labels up here by code.
 */
val GroupBuyRefundReasons = listOf(
    "plan_change" to "不想要了 / 行程有变",
    "wrong_purchase" to "拍错 / 重复购买",
    "store_issue" to "商家服务问题",
    "quality_issue" to "商品或服务与描述不符",
    "other" to "其他原因",
)

/**
 * An unknown code is returned as is, and a blank code gives "未填写". For example, "store_issue"
 * gives its label, while "xyz" stays "xyz".
 */
fun groupBuyRefundReasonLabel(code: String): String =
    GroupBuyRefundReasons.firstOrNull { it.first == code }?.second ?: code.ifBlank { "未填写" }

/**
 * 团购券退款申请：回显已选 voucherIds、退款试算（previewRefund）、提交申请。
 *
 * 状态：
 *  - order：当前订单详情（含 vouchers 列表）
 *  - preview：previewRefund 返回的试算结果，选择变化时由 [requestPreview] 刷新
 *  - selectedIds：用户勾选的、可退券 id 集合
 *  - reasonCode / reasonText：退款原因（必填码值 + ≤200 字说明）
 *  - isLoading：加载订单中
 *  - isPreviewing：预览请求中
 *  - submitting：提交中（防重复点击）
 *  - errorMessage：页面级错误（订单加载、提交失败）
 *  - previewError：试算失败的提示
 */
class GroupBuyRefundApplyScreenModel(
    private val orderId: String,
    /** 入参回显：加载后默认勾选这些可退券（与可退券取交集）。 */
    initialVoucherIds: List<String> = emptyList()
) : ScreenModel {

    private val _order = MutableStateFlow<GroupBuyOrder?>(null)
    val order: StateFlow<GroupBuyOrder?> = _order.asStateFlow()

    private val _selectedIds = MutableStateFlow<Set<String>>(emptySet())
    val selectedIds: StateFlow<Set<String>> = _selectedIds.asStateFlow()

    private val _preview = MutableStateFlow<GroupBuyRefundPreview?>(null)
    val preview: StateFlow<GroupBuyRefundPreview?> = _preview.asStateFlow()

    private val _reasonCode = MutableStateFlow("")
    val reasonCode: StateFlow<String> = _reasonCode.asStateFlow()

    private val _reasonText = MutableStateFlow("")
    val reasonText: StateFlow<String> = _reasonText.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isPreviewing = MutableStateFlow(false)
    val isPreviewing: StateFlow<Boolean> = _isPreviewing.asStateFlow()

    private val _submitting = MutableStateFlow(false)
    val submitting: StateFlow<Boolean> = _submitting.asStateFlow()

    private val _errorMessage = MutableStateFlow("")
    val errorMessage: StateFlow<String> = _errorMessage.asStateFlow()

    private val _previewError = MutableStateFlow("")
    val previewError: StateFlow<String> = _previewError.asStateFlow()

    // 预览请求序号，防并发乱序：新请求发起时自增；回调回来时只接受最新的
    private var previewSeq = 0

    /**
     * Used only by load, to intersect the requested ids with the ids that can actually be
     * refunded.
     */
    private val initialIds: Set<String> = initialVoucherIds.toSet()

    /**
     * The order is fetched as soon as the model is created, so the screen never needs to call load
     * itself.
     */
    init {
        load()
    }

    /** 可退券列表：仅 refundable=true 且 status 为 10 或 20。 */
    fun getRefundableVouchers(): List<GroupBuyVoucher> {
        // Returns an empty list while the order has not loaded yet or after loading failed.
        return _order.value?.vouchers?.filter {
            it.refundable && (it.status == 10 || it.status == 20)
        } ?: emptyList()
    }

    /** 加载订单并默认勾选可退券（有入参时取交集）；选中非空则立刻试算。 */
    fun load() {
        // Skips a second load while one is running; the flag is set inside the coroutine, not
        // before launch.
        if (_isLoading.value) return
        screenModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = ""
            try {
                val detail = GroupBuyApi.getOrderDetail(orderId, false)
                _order.value = detail
                // Uses the same refundable filter as getRefundableVouchers, but on the freshly
                // fetched detail rather than on _order.
                val initial = detail.vouchers
                    .filter { it.refundable && (it.status == 10 || it.status == 20) }
                    .map { it.id }
                    .toSet()
                // If the requested ids are {a, x} and the refundable ids are {a, b}, the selection
                // becomes {a}. With no requested ids, {a, b} is selected. An empty intersection
                // skips the preview.
                _selectedIds.value = if (initialIds.isNotEmpty()) {
                    initialIds.intersect(initial)
                } else {
                    initial
                }
                // 选中非空时立刻试算
                if (_selectedIds.value.isNotEmpty()) {
                    requestPreview()
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a closed screen is not reported as a network
                // error.
                throw e
            } catch (e: ApiException) {
                _errorMessage.value = e.serverMessage.ifBlank { "订单加载失败" }
            } catch (e: Exception) {
                _errorMessage.value = "网络异常，请稍后重试"
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun retry() { load() }

    /** 切换单券勾选；变更后立刻触发试算。 */
    fun toggleVoucher(voucherId: String, checked: Boolean) {
        val current = _selectedIds.value
        val next = if (checked) current + voucherId else current - voucherId
        // Checking an id that is already selected, or unchecking one that is absent, changes
        // nothing and starts no preview request.
        if (next == current) return
        _selectedIds.value = next
        if (next.isEmpty()) {
            // 全部取消勾选时清空预览，并作废进行中的试算
            previewSeq++
            _preview.value = null
            // The previewSeq bump above makes any in-flight request fail its sequence check, so
            // its result and finally block leave state alone; that is why the flag is reset here
            // directly.
            _isPreviewing.value = false
            _previewError.value = ""
        } else {
            requestPreview()
        }
    }

    fun selectAll() {
        val all = getRefundableVouchers().map { it.id }.toSet()
        // Does nothing if every refundable voucher is already selected.
        if (all == _selectedIds.value) return
        _selectedIds.value = all
        if (all.isEmpty()) {
            _preview.value = null
        } else {
            requestPreview()
        }
    }

    fun setReasonCode(code: String) {
        // Changing the reason does not start a new preview; the next preview request reads
        // whatever value is current then.
        _reasonCode.value = code
    }

    fun setReasonText(text: String) {
        // Keeps at most REFUND_TEXT_MAX characters and drops the rest silently.
        _reasonText.value = text.take(REFUND_TEXT_MAX)
    }

    /** 内部：发起一次退款预览，并以序号过滤过时结果。 */
    private fun requestPreview() {
        // Takes a snapshot of the ids before launching, so later toggles do not change this
        // request.
        val ids = _selectedIds.value.toList()
        if (ids.isEmpty()) return
        // If request 1 gets seq 1 and request 2 gets seq 2, then when request 1 returns previewSeq
        // is already 2, so its result, error and spinner reset are all ignored.
        val seq = ++previewSeq
        _previewError.value = ""
        _isPreviewing.value = true
        screenModelScope.launch {
            try {
                val result = GroupBuyApi.previewRefund(
                    orderId = orderId,
                    voucherIds = ids,
                    reasonCode = _reasonCode.value,
                    reasonText = _reasonText.value.trim(),
                    false
                )
                if (seq == previewSeq) {
                    _preview.value = result
                    // 试算返回的可退券集合可能与本地 selectedIds 有出入：
                    // 仅当返回集合与交集均非空时，将 selectedIds 收窄为交集。
                    val returned = result.refundableVouchers.map { it.id }.toSet()
                    // With a selection of {a, b, c} and returned ids of {a, b}, the selection
                    // narrows to {a, b}. With returned ids of {d}, the intersection is empty and
                    // the selection stays. Narrowing does not start another preview.
                    if (returned.isNotEmpty()) {
                        val intersect = _selectedIds.value.intersect(returned)
                        if (intersect.isNotEmpty() && intersect != _selectedIds.value) {
                            _selectedIds.value = intersect
                        }
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException) {
                if (seq == previewSeq) {
                    _previewError.value = e.serverMessage.ifBlank { "退款金额计算失败" }
                }
            } catch (e: Exception) {
                if (seq == previewSeq) {
                    _previewError.value = "网络异常，退款金额计算失败"
                }
            } finally {
                // Only the newest request clears the spinner, so an older request that finishes
                // later cannot hide a newer request's loading state.
                if (seq == previewSeq) {
                    _isPreviewing.value = false
                }
            }
        }
    }

    /** 提交退款申请；成功返回 [GroupBuyRefundCreated]，校验不通过或失败返回 null。 */
    suspend fun submit(): GroupBuyRefundCreated? {
        // A repeated tap while a submission is running returns null without showing any message.
        if (_submitting.value) return null
        val ids = _selectedIds.value.toList()
        if (ids.isEmpty()) {
            // Validation failures are shown through the page-level errorMessage, not through
            // previewError.
            _errorMessage.value = "请选择要退款的券"
            return null
        }
        val code = _reasonCode.value
        if (code.isBlank()) {
            _errorMessage.value = "请选择退款原因"
            return null
        }
        _submitting.value = true
        _errorMessage.value = ""
        return try {
            val created = GroupBuyApi.applyRefund(
                orderId = orderId,
                voucherIds = ids,
                reasonCode = code,
                reasonText = _reasonText.value.trim(),
                true
            )
            // A response with a blank refundId counts as a failure, even though the call itself
            // succeeded.
            if (created.refundId.isBlank()) {
                _errorMessage.value = "退款申请提交失败，请稍后重试"
                null
            } else {
                created
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            _errorMessage.value = e.serverMessage.ifBlank { "退款申请提交失败" }
            null
        } catch (e: Exception) {
            _errorMessage.value = "网络异常，请稍后重试"
            null
        } finally {
            // The flag is reset on every outcome, including cancellation, so the button becomes
            // usable again.
            _submitting.value = false
        }
    }
}
