/*
 * Holds the merchant entry page's pull-to-refresh flag and last error text as state flows, while
 * the reload itself is delegated to MerchantIdentityManager.refresh.
 */
package com.telravo.app.features.merchant

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 商家入口页的态。
 *
 * 商家身份状态由 [MerchantIdentityManager] 统一持有；本 ScreenModel 只管入口页自己的两件事：
 * 下拉刷新是否进行中、最近一次刷新的失败文案。
 */
class MerchantEntryScreenModel : ScreenModel {

  /** 下拉刷新进行中（防并发重入） */
  private val _refreshing = MutableStateFlow(false)
  val refreshing: StateFlow<Boolean> = _refreshing.asStateFlow()

  /** 最近一次刷新的失败文案；成功清空。 */
  private val _error = MutableStateFlow("")
  val error: StateFlow<String> = _error.asStateFlow()

  /** 下拉刷新：经 [MerchantIdentityManager.refresh] 重新拉取；成功清空错误，失败且无已知商家状态时给出失败文案。 */
  fun refresh() {
    if (_refreshing.value) return
    // Set before launching, so a second refresh() during a reload returns at the check above
    // instead of starting another one.
    _refreshing.value = true
    screenModelScope.launch {
      try {
        if (MerchantIdentityManager.refresh()) {
          _error.value = ""
        } else if (MerchantIdentityManager.mine.value == null) {
          // 刷新失败且本地没有商家状态时才提示
          _error.value = "商家状态加载失败，请稍后重试"
        }
      } finally {
        // Cleared in finally so a reload that throws or is cancelled still unlocks refresh.
        _refreshing.value = false
      }
    }
  }
}
