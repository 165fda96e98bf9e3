/*
 * Drives a screen that lists a group-buy merchant's verify records, keeping all display state in
 * StateFlows that the UI observes and changing it through event methods. Operator and date filters
 * are typed into draft flows and copied into private applied fields only by search or
 * resetFilters, which then reload page one, while a status change reloads at once. load pages
 * through the list and uses a sequence counter so that only the newest request writes results.
 * applyRevoke and exportToCsv run on their own busy flags, and each failure handler asks
 * handleExpired first so that a lapsed session sets expired instead of an error text.
 */
package com.telravo.app.features.groupbuy.merchant

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.GroupBuyMerchantApi
import com.telravo.app.api.GroupBuyMerchantSessionExpiredException
import com.telravo.app.api.model.GroupBuyMerchantVerifyRecord
import com.telravo.app.api.model.GroupBuyMerchantVerifyStats
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class GroupBuyMerchantVerifyRecordsScreenModel : ScreenModel {
    private val _records = MutableStateFlow<List<GroupBuyMerchantVerifyRecord>>(emptyList())
    val records: StateFlow<List<GroupBuyMerchantVerifyRecord>> = _records.asStateFlow()

    private val _total = MutableStateFlow(0L)
    val total: StateFlow<Long> = _total.asStateFlow()

    /**
     * Starts true so the first frame shows a spinner before the load from init has run; init
     * clears it when the session is not valid.
     */
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _loadingMore = MutableStateFlow(false)
    val loadingMore: StateFlow<Boolean> = _loadingMore.asStateFlow()

    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    /**
     * -1 means no status filter, and both load and exportToCsv send a null status for it.
     */
    private val _filter = MutableStateFlow(-1)
    val filter: StateFlow<Int> = _filter.asStateFlow()

    private val _stats = MutableStateFlow<GroupBuyMerchantVerifyStats?>(null)
    val stats: StateFlow<GroupBuyMerchantVerifyStats?> = _stats.asStateFlow()

    /**
     * This is the draft value bound to the input; it is not sent anywhere until search copies it
     * into appliedOperatorId.
     */
    private val _operatorId = MutableStateFlow("")
    val operatorId: StateFlow<String> = _operatorId.asStateFlow()

    private val _dateFrom = MutableStateFlow("")
    val dateFrom: StateFlow<String> = _dateFrom.asStateFlow()

    private val _dateTo = MutableStateFlow("")
    val dateTo: StateFlow<String> = _dateTo.asStateFlow()

    private val _showFilters = MutableStateFlow(false)
    val showFilters: StateFlow<Boolean> = _showFilters.asStateFlow()

    private val _filterActive = MutableStateFlow(false)
    val filterActive: StateFlow<Boolean> = _filterActive.asStateFlow()

    /**
     * The applied copies feed both load and exportToCsv, so edits in the inputs do not change
     * paging or export until search runs.
     */
    private var appliedOperatorId: String = ""
    private var appliedDateFrom: String = ""
    private var appliedDateTo: String = ""
    private val _applying = MutableStateFlow(false)
    val applying: StateFlow<Boolean> = _applying.asStateFlow()

    private val _revokeReason = MutableStateFlow("")
    val revokeReason: StateFlow<String> = _revokeReason.asStateFlow()

    private val _exporting = MutableStateFlow(false)
    val exporting: StateFlow<Boolean> = _exporting.asStateFlow()

    /** 导出的 CSV 文本，取走后调用 consumeExport() 清空 */
    private val _exportCsv = MutableStateFlow<String?>(null)
    val exportCsv: StateFlow<String?> = _exportCsv.asStateFlow()

    private val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error.asStateFlow()

    /** 轻提示（如「已导出前 300 条，完整数据请到商家中心导出」） */
    private val _notice = MutableStateFlow("")
    val notice: StateFlow<String> = _notice.asStateFlow()

    private val _expired = MutableStateFlow(false)
    val expired: StateFlow<Boolean> = _expired.asStateFlow()

    /**
     * Holds the next page to request and advances only when the server reports more pages.
     */
    private var page = 1
    /**
     * Each load increments this, and a response whose captured number no longer matches is
     * dropped.
     */
    private var loadSeq = 0

    init {
        // With no valid session no request is made, and clearing loading keeps the screen from
        // spinning forever.
        if (GroupBuyMerchantSession.isValid()) {
            load(reset = true)
            loadStats()
        } else {
            _expired.value = true
            _loading.value = false
        }
    }

    fun setFilter(status: Int) {
        // Picking the status that is already selected does nothing, so no duplicate reload starts.
        if (_filter.value == status) return
        _filter.value = status
        load(reset = true)
    }

    fun onOperatorIdChange(value: String) {
        // Keeps only digits, up to 20 of them: "ab12c3" becomes "123".
        _operatorId.value = value.filter(Char::isDigit).take(20)
    }

    fun onDateFromChange(value: String) {
        _dateFrom.value = normalizeDateInput(value)
    }

    fun onDateToChange(value: String) {
        _dateTo.value = normalizeDateInput(value)
    }

    fun toggleFilters() {
        _showFilters.value = !_showFilters.value
    }

    fun setToday() {
        val today = gbMerchantTodayDate()
        _dateFrom.value = today
        _dateTo.value = today
    }

    fun setThisMonth() {
        val today = gbMerchantTodayDate()
        // Takes the first seven characters of today's date and appends "-01"; for a year-month-day
        // string this gives the first day of the same month.
        _dateFrom.value = today.take(7) + "-01"
        _dateTo.value = today
    }

    fun clearDates() {
        _dateFrom.value = ""
        _dateTo.value = ""
    }

    fun search() {
        appliedOperatorId = _operatorId.value.trim()
        appliedDateFrom = _dateFrom.value.trim()
        appliedDateTo = _dateTo.value.trim()
        // True when any applied field is non-blank after trimming; resetFilters sets it back to
        // false.
        _filterActive.value =
            appliedOperatorId.isNotBlank() || appliedDateFrom.isNotBlank() || appliedDateTo.isNotBlank()
        load(reset = true)
    }

    fun resetFilters() {
        _operatorId.value = ""
        _dateFrom.value = ""
        _dateTo.value = ""
        appliedOperatorId = ""
        appliedDateFrom = ""
        appliedDateTo = ""
        _filterActive.value = false
        load(reset = true)
    }

    /** 输入撤销原因（截断到 255 字） */
    fun onRevokeReasonChange(value: String) {
        // The 255 limit counts Kotlin string characters, which are UTF-16 units.
        _revokeReason.value = value.take(255)
    }

    /** 清空轻提示 */
    fun consumeNotice() { _notice.value = "" }

    /** 清空已取走的 CSV */
    fun consumeExport() { _exportCsv.value = null }

    /** 是否有核销撤销权限（owner / manager） */
    fun canApplyRevoke(): Boolean = GroupBuyMerchantSession.role() in setOf("owner", "manager")

    /**
     * 门店端提交核销撤销申请。
     * 原因最少 2 字；成功后更新本行。
     */
    fun applyRevoke(record: GroupBuyMerchantVerifyRecord) {
        // A second tap while a request is in flight is ignored.
        if (_applying.value) return
        val reason = _revokeReason.value.trim()
        // The check uses the trimmed text, so " a " counts as one character and is rejected.
        if (reason.length < 2) {
            _error.value = "请填写至少 2 个字的撤销原因"
            return
        }
        if (record.verifyId.isBlank()) {
            _error.value = "该记录缺少核销单号，无法申请撤销"
            return
        }
        _applying.value = true
        _error.value = ""
        screenModelScope.launch {
            try {
                GroupBuyMerchantApi.applyVerifyRevoke(record.verifyId, reason)
                _notice.value = "撤销申请已提交，等待平台审核"
                _revokeReason.value = ""
                // 已提交撤销申请的记录在本地标记撤销状态
                _records.value = _records.value.map { r ->
                    if (r.verifyId == record.verifyId) {
                        // Rows are updated in memory rather than reloaded; every row sharing this
                        // verifyId gets status 10.
                        r.copy(revokeApplyStatus = 10)
                    } else {
                        r
                    }
                }
            } catch (e: Throwable) {
                // On expiry no error text is set, and the finally block still clears applying.
                if (handleExpired(e)) return@launch
                _error.value = gbMerchantErrorText(e)
                if (AppConfig.App.debug) println("🟡 [GBMerchantVerifyRecords] 提交撤销申请失败: ${e.message}")
            } finally {
                _applying.value = false
            }
        }
    }

    /** 把当前筛选条件下的记录（最多 300 条）整理成 CSV 文本。 */
    fun exportToCsv() {
        if (_exporting.value) return
        _exporting.value = true
        _error.value = ""
        screenModelScope.launch {
            try {
                val collected = mutableListOf<GroupBuyMerchantVerifyRecord>()
                // A local page counter is used so export never moves the screen's own page field.
                var p = 1
                val maxRows = 300
                while (collected.size <= maxRows) {
                    val result = GroupBuyMerchantApi.listVerifyRecords(
                        status = if (_filter.value == -1) null else _filter.value,
                        page = p,
                        pageSize = 50,
                        operatorId = appliedOperatorId.ifBlank { null },
                        dateFrom = appliedDateFrom.ifBlank { null },
                        dateTo = appliedDateTo.ifBlank { null }
                    )
                    collected += result.list
                    // Stopping on an empty page ends the loop even if the server still reports
                    // more.
                    if (!result.hasMore || result.list.isEmpty()) break
                    p += 1
                }
                // Pages of 50 are gathered until more than 300 rows exist or the server has no
                // more, then the rows are cut to 300. The notice shows only when more than 300
                // were gathered.
                val rows = collected.take(maxRows)
                // Example: with 320 matching rows, pages of 50 stop after 350 are gathered, 300
                // are kept and truncated is true; with exactly 300 rows and no more pages the loop
                // ends at 300 and no notice is shown.
                val truncated = collected.size > maxRows
                _exportCsv.value = buildVerifyCsv(rows)
                if (truncated) {
                    // 超出上限时提示完整数据到商家中心导出
                    _notice.value = "已导出前 $maxRows 条，完整数据请到商家中心导出"
                }
            } catch (e: Throwable) {
                if (handleExpired(e)) return@launch
                _error.value = gbMerchantErrorText(e)
                if (AppConfig.App.debug) println("🟡 [GBMerchantVerifyRecords] 生成核销记录 CSV 失败: ${e.message}")
            } finally {
                _exporting.value = false
            }
        }
    }

    private fun buildVerifyCsv(rows: List<GroupBuyMerchantVerifyRecord>): String {
        val sb = StringBuilder()
        // The byte order mark lets spreadsheet programs read the Chinese headers as UTF-8.
        sb.append('\uFEFF') // UTF-8 BOM
        // The eight header columns match the order in which each row's cells are appended below.
        sb.append("核销单号,券码,订单号,门店,核销员,核销时间,金额,状态\n")
        rows.forEach { r ->
            sb.append(csvCell(r.verifyNo)).append(',')
                .append(csvCell(r.voucherCode)).append(',')
                .append(csvCell(r.orderId)).append(',')
                .append(csvCell(r.storeName.ifBlank { r.storeId })).append(',')
                .append(csvCell(r.displayStaff)).append(',')
                .append(csvCell(r.verifyTime)).append(',')
                .append(csvCell(r.verifyAmountCents.gbMerchantCents())).append(',')
                .append(csvCell(gbMerchantVerifyStatusText(r.status)))
                .append('\n')
        }
        return sb.toString()
    }

    /**
     * Every cell is quoted and inner quotes are doubled, so a"b becomes "a""b", and commas or
     * newlines stay inside one cell.
     */
    private fun csvCell(raw: String): String =
        "\"" + raw.replace("\"", "\"\"") + "\""

    fun load(reset: Boolean) {
        // A paging call is skipped while any load is running or when no pages remain; a reset
        // always proceeds and supersedes whatever is in flight.
        if (!reset && (_loading.value || _loadingMore.value || !_hasMore.value)) return
        val seq = ++loadSeq
        if (reset) {
            // A reset restarts from page one, and the new list replaces the old one rather than
            // being appended to it.
            page = 1
            _loading.value = true
        } else {
            _loadingMore.value = true
        }
        _error.value = ""

        screenModelScope.launch {
            try {
                val result = GroupBuyMerchantApi.listVerifyRecords(
                    status = if (_filter.value == -1) null else _filter.value,
                    page = page,
                    pageSize = PAGE_SIZE,
                    operatorId = appliedOperatorId.ifBlank { null },
                    dateFrom = appliedDateFrom.ifBlank { null },
                    dateTo = appliedDateTo.ifBlank { null }
                )
                // A result from a superseded request is discarded, so a slow older page cannot
                // overwrite a newer reset.
                if (seq != loadSeq) return@launch
                // A record that a later page repeats, after new verifies shifted the pages, is
                // kept once, as the list keys must be unique.
                _records.value = if (reset) result.list else (_records.value + result.list).distinctBy { it.verifyId.ifBlank { it.verifyNo } }
                _total.value = result.total
                _hasMore.value = result.hasMore
                // The page advances only when more exist, so a later paging call requests the next
                // unread page.
                if (result.hasMore) page += 1
            } catch (e: Throwable) {
                // Errors from superseded requests are also dropped, so they do not show an error
                // or mark the session expired.
                if (seq != loadSeq) return@launch
                if (handleExpired(e)) return@launch
                _error.value = gbMerchantErrorText(e)
                if (AppConfig.App.debug) println("🟡 [GBMerchantVerifyRecords] 加载核销记录失败: ${e.message}")
            } finally {
                // Only the newest request clears the flags; an older one finishing first must not
                // hide the spinner of the current load.
                if (seq == loadSeq) {
                    _loading.value = false
                    _loadingMore.value = false
                }
            }
        }
    }

    private fun loadStats() {
        screenModelScope.launch {
            try {
                // Stats are requested once at init; any failure other than expiry is only logged,
                // and stats stays null.
                _stats.value = GroupBuyMerchantApi.getVerifyStats()
            } catch (e: Throwable) {
                if (handleExpired(e)) return@launch
                if (AppConfig.App.debug) println("🟡 [GBMerchantVerifyRecords] 加载核销统计失败: ${e.message}")
            }
        }
    }

    private fun handleExpired(e: Throwable): Boolean {
        // The session counts as expired on the dedicated exception or on an ApiException with code
        // 401; every other error returns false and is shown as text.
        if (e is GroupBuyMerchantSessionExpiredException || (e is ApiException && e.code == 401)) {
            _expired.value = true
            return true
        }
        return false
    }

    companion object {
        /**
         * Screen paging fetches 15 rows at a time, while export fetches its own pages of 50.
         */
        private const val PAGE_SIZE = 15
    }
}
