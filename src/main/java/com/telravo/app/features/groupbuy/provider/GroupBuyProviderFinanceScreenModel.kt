/*
 * Holds the state of a provider's finance screen, with wallet, commission, settlement and withdraw
 * tabs. Each piece of state is a read-only flow over a private mutable one, filled by coroutines
 * in screenModelScope that call GroupBuyProviderApi. The wallet loads on construction, and the
 * other tabs load when setTab switches to them. Each loader clears error, then either stores its
 * results or passes the failure to handleExpired, which raises expired instead of showing an
 * error. Withdraw submission uses its own submitting and formError flows, so form failures stay
 * apart from tab errors.
 */
package com.telravo.app.features.groupbuy.provider

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.GroupBuyProviderApi
import com.telravo.app.api.GroupBuyProviderSessionExpiredException
import com.telravo.app.api.model.GroupBuyProviderCommission
import com.telravo.app.api.model.GroupBuyProviderCommissionSummary
import com.telravo.app.api.model.GroupBuyProviderSettlement
import com.telravo.app.api.model.GroupBuyProviderWalletInfo
import com.telravo.app.api.model.GroupBuyProviderWalletRecord
import com.telravo.app.api.model.GroupBuyProviderWithdraw
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.util.AppLogger
import com.telravo.app.features.groupbuy.merchant.gbMerchantErrorText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class GroupBuyProviderFinanceScreenModel : ScreenModel {

    private val _tab = MutableStateFlow(TAB_WALLET)
    val tab: StateFlow<Int> = _tab.asStateFlow()
    /**
     * Starts true because init launches loadWallet at once, so the first frame shows loading
     * rather than an empty wallet.
     */
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()
    private val _walletInfo = MutableStateFlow<GroupBuyProviderWalletInfo?>(null)
    val walletInfo: StateFlow<GroupBuyProviderWalletInfo?> = _walletInfo.asStateFlow()
    private val _records = MutableStateFlow<List<GroupBuyProviderWalletRecord>>(emptyList())
    val records: StateFlow<List<GroupBuyProviderWalletRecord>> = _records.asStateFlow()
    private val _commissions = MutableStateFlow<List<GroupBuyProviderCommission>>(emptyList())
    val commissions: StateFlow<List<GroupBuyProviderCommission>> = _commissions.asStateFlow()
    private val _summary = MutableStateFlow<GroupBuyProviderCommissionSummary?>(null)
    val summary: StateFlow<GroupBuyProviderCommissionSummary?> = _summary.asStateFlow()
    private val _commissionStatus = MutableStateFlow<Int?>(null)
    val commissionStatus: StateFlow<Int?> = _commissionStatus.asStateFlow()
    private val _settlements = MutableStateFlow<List<GroupBuyProviderSettlement>>(emptyList())
    val settlements: StateFlow<List<GroupBuyProviderSettlement>> = _settlements.asStateFlow()
    private val _withdraws = MutableStateFlow<List<GroupBuyProviderWithdraw>>(emptyList())
    val withdraws: StateFlow<List<GroupBuyProviderWithdraw>> = _withdraws.asStateFlow()
    private val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error.asStateFlow()
    private val _formError = MutableStateFlow("")
    val formError: StateFlow<String> = _formError.asStateFlow()
    private val _expired = MutableStateFlow(false)
    val expired: StateFlow<Boolean> = _expired.asStateFlow()
    private val _submitting = MutableStateFlow(false)
    val submitting: StateFlow<Boolean> = _submitting.asStateFlow()
    /**
     * Tracks the latest commission load so a new status filter can cancel an older request.
     * Otherwise that older request could finish later and overwrite the newer results.
     */
    private var commissionJob: Job? = null

    init { loadWallet() }

    /**
     * Selecting the current tab does nothing. Commission loads only while summary is still null,
     * and settlement loads only while its list is empty, so an empty settlement result is fetched
     * again on every visit. Withdraws reload on every switch.
     */
    fun setTab(value: Int) {
        if (_tab.value == value) return
        _tab.value = value
        _error.value = ""
        when (value) {
            TAB_COMMISSION -> if (_summary.value == null) loadCommission()
            TAB_SETTLEMENT -> if (_settlements.value.isEmpty()) loadSettlement()
            TAB_WITHDRAW -> loadWithdraw()
        }
    }

    /**
     * Stores the filter before loading because the launched request reads _commissionStatus.value
     * when it runs. Null is passed through as status = null.
     */
    fun setCommissionStatus(value: Int?) {
        _commissionStatus.value = value
        loadCommission()
    }

    /**
     * Public so the screen can retry. Only this loader drives the loading flag. Records are
     * requested after getWallet succeeds, so a wallet failure skips the records call and keeps the
     * previous list.
     */
    fun loadWallet() {
        _loading.value = true
        _error.value = ""
        screenModelScope.launch {
            try {
                _walletInfo.value = GroupBuyProviderApi.getWallet()
                _records.value = GroupBuyProviderApi.listWalletRecords(pageSize = 30).list
            } catch (t: Throwable) {
                if (!handleExpired(t)) {
                    _error.value = gbMerchantErrorText(t)
                    AppLogger.w(TAG, "加载钱包失败: ${t.message}")
                }
            } finally {
                _loading.value = false
            }
        }
    }

    private fun loadCommission() {
        _error.value = ""
        commissionJob?.cancel()
        commissionJob = screenModelScope.launch {
            try {
                // Summary and list are fetched one after the other, so a failed summary leaves the
                // current commission list untouched.
                _summary.value = GroupBuyProviderApi.getCommissionSummary()
                _commissions.value = GroupBuyProviderApi.listCommissions(status = _commissionStatus.value, pageSize = 30).list
            } catch (t: Throwable) {
                // Cancellation from commissionJob?.cancel() is rethrown so a superseded request
                // ends quietly instead of being shown as a load error.
                if (t is CancellationException) throw t
                if (!handleExpired(t)) {
                    _error.value = gbMerchantErrorText(t)
                    AppLogger.w(TAG, "加载佣金失败: ${t.message}")
                }
            }
        }
    }

    private fun loadSettlement() {
        _error.value = ""
        screenModelScope.launch {
            try { _settlements.value = GroupBuyProviderApi.listSettlements(pageSize = 30).list }
            catch (t: Throwable) {
                if (!handleExpired(t)) {
                    _error.value = gbMerchantErrorText(t)
                    AppLogger.w(TAG, "加载结算单失败: ${t.message}")
                }
            }
        }
    }

    private fun loadWithdraw() {
        _error.value = ""
        screenModelScope.launch {
            try { _withdraws.value = GroupBuyProviderApi.listWithdraws(pageSize = 30).list }
            catch (t: Throwable) {
                if (!handleExpired(t)) {
                    _error.value = gbMerchantErrorText(t)
                    AppLogger.w(TAG, "加载提现记录失败: ${t.message}")
                }
            }
        }
    }

    /**
     * The submitting guard drops repeated taps while a request is in flight. onDone runs only
     * after the API call returns without throwing. Failures go to formError, not error.
     */
    fun applyWithdraw(amountCents: Long, accountType: Int, accountName: String, accountNo: String, bankName: String, remark: String, onDone: () -> Unit) {
        if (_submitting.value) return
        _submitting.value = true
        _formError.value = ""
        screenModelScope.launch {
            try {
                GroupBuyProviderApi.applyWithdraw(amountCents, accountType, accountName, accountNo, bankName, remark)
                onDone()
                // Refreshes the wallet balance and the withdraw list after a successful request.
                // Writing _tab directly bypasses setTab, so its tab-specific loading does not run
                // here.
                loadWallet(); loadWithdraw(); _tab.value = 3
            } catch (t: Throwable) {
                if (!handleExpired(t)) {
                    _formError.value = gbMerchantErrorText(t)
                    AppLogger.w(TAG, "申请提现失败: ${t.message}")
                }
            } finally {
                // Reset in finally so the form is usable again after success, failure or an
                // expired session alike.
                _submitting.value = false
            }
        }
    }

    // A provider session error or an HTTP 401 marks the session as expired.
    private fun handleExpired(t: Throwable): Boolean {
        // Any other throwable returns false, and the caller then shows it as an error message.
        if (!(t is GroupBuyProviderSessionExpiredException || (t is ApiException && t.code == 401)))
            return false
        _expired.value = true
        return true
    }

    companion object {
        private const val TAG = "GroupBuyProviderFinance"
    }
}
