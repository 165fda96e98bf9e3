/*
 * Persists which merchant registration and application pages are open as a comma-separated id list
 * in SettingsManager, so the deepest one can be reopened later through pendingTop and screenFor.
 * KeepMerchantFlowScreen calls mark when a page enters composition and unmark when it leaves.
 * Because mark moves a repeated id to the end, the last entry is the most recently marked page.
 * Form drafts are kept under separate keys built from the flow and field names. Read failures fall
 * back to empty or false values, and write failures are only logged in debug builds.
 */
package com.telravo.app.features.merchant

import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.storage.SettingsManager
import com.telravo.app.features.groupbuy.merchant.GroupBuyMerchantApplyScreen
import com.telravo.app.features.groupbuy.merchant.GroupBuyMerchantRegisterScreen
import com.telravo.app.features.groupbuy.provider.GroupBuyProviderApplyScreen
import com.telravo.app.features.groupbuy.provider.GroupBuyProviderRegisterScreen
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

/**
 * 商家注册/审核流程页面的持久恢复栈。
 *
 * 把当前位于注册/审核流程中的页面 id 以逗号分隔写入 [SettingsManager]（[PREF_STACK]），
 * [screenFor] 把各页 id 映射回对应 Screen；另外按流程保存表单草稿字段。
 * 所有读写都用 runCatching 保护，失败只记录日志。
 */
object MerchantFlowRestore {

  private const val TAG = "MerchantFlowRestore"
  /** 持久化的页面栈 key */
  private const val PREF_STACK = "merchant_flow_stack"

  // 商家流程各页面的 id
  const val ID_GB_MERCHANT_REGISTER = "gb_merchant_register"
  const val ID_GB_MERCHANT_APPLY = "gb_merchant_apply"
  const val ID_GB_PROVIDER_REGISTER = "gb_provider_register"
  const val ID_GB_PROVIDER_APPLY = "gb_provider_apply"
  const val ID_SHOP_REGISTER = "shop_register"
  const val ID_SHOP_APPLY = "shop_apply"

  /** 标记：页面进入栈（重复 push 去重，避免栈膨胀） */
  fun mark(id: String) {
    runCatching {
      // For example, mark(a) on the stack a,b,c gives b,c,a, so the id moves to the top instead of
      // appearing twice.
      val list = readStack().filterNot { it == id }.plus(id)
      SettingsManager.put(PREF_STACK, list.joinToString(","))
    }.onFailure { debugLog("登记商家流程页面失败: ${it.message}") }
  }

  /** 标记：页面退出栈（清掉对应 id，栈空则删除 key） */
  fun unmark(id: String) {
    runCatching {
      val list = readStack().filterNot { it == id }
      if (list.isEmpty()) SettingsManager.remove(PREF_STACK)
      else SettingsManager.put(PREF_STACK, list.joinToString(","))
    }.onFailure { debugLog("摘除商家流程页面失败: ${it.message}") }
  }

  /** 当前栈顶（=最深一级）的页面 id；空栈返回 null */
  fun pendingTop(): String? = readStack().lastOrNull()

  /** 把栈重置为只含 [id] 一项。 */
  fun retainOnly(id: String) {
    // 写入失败只记录日志，不向上抛
    runCatching { SettingsManager.put(PREF_STACK, id) }
      .onFailure { debugLog("重置商家流程栈失败: ${it.message}") }
  }

  /** 由页面 id 反查出对应的 Screen；非商家流程页返回 null */
  fun screenFor(id: String): Screen? = when (id) {
    // Any id without a case, such as an unknown value read back from storage, falls through to
    // null.
    ID_SHOP_REGISTER -> ShopMerchantRegisterScreen()
    ID_SHOP_APPLY -> MerchantApplyScreen()
    ID_GB_PROVIDER_REGISTER -> GroupBuyProviderRegisterScreen()
    ID_GB_MERCHANT_REGISTER -> GroupBuyMerchantRegisterScreen()
    ID_GB_MERCHANT_APPLY -> GroupBuyMerchantApplyScreen()
    ID_GB_PROVIDER_APPLY -> GroupBuyProviderApplyScreen()
    else -> null
  }

  /**
   * Splits on commas, trims each part and drops blanks, so a missing key or stray separators give
   * an empty list. Any exception while reading also gives an empty list.
   */
  private fun readStack(): List<String> = runCatching {
    SettingsManager.get(PREF_STACK, "")
      .split(',')
      .map { it.trim() }
      .filter { it.isNotEmpty() }
  }.getOrDefault(emptyList())

  // 表单文本字段草稿，按 flow + field 持久化，读取见 [readField]。
  fun saveField(flow: String, field: String, value: String) {
    runCatching { SettingsManager.put(draftKey(flow, field), value) }
      .onFailure { debugLog("保存草稿失败: ${it.message}") }
  }

  fun readField(flow: String, field: String): String =
    runCatching { SettingsManager.get(draftKey(flow, field), "") }.getOrDefault("")

  // 标志位字段的草稿：'1'=true，其余=false（默认关）。语义同 [readField]。
  fun readBool(flow: String, field: String): Boolean =
    runCatching { SettingsManager.get(draftKey(flow, field), "") == "1" }.getOrDefault(false)

  /**
   * Stores the flag as '1' or '0' through saveField, and readBool then compares the stored value
   * against '1'.
   */
  fun saveBool(flow: String, field: String, value: Boolean) {
    saveField(flow, field, if (value) "1" else "0")
  }

  // 清除该流程指定的草稿字段。
  fun clearDraft(flow: String, fields: List<String>) {
    // A single runCatching wraps the whole loop, so an exception on one field leaves the later
    // fields in place.
    runCatching { for (f in fields) SettingsManager.remove(draftKey(flow, f)) }
  }

  /**
   * For example, flow shop and field name give the key merchant_draft_shop_name.
   */
  private fun draftKey(flow: String, field: String): String = "$PREF_DRAFT_PREFIX${flow}_$field"

  /** 仅调试构建输出日志 */
  private fun debugLog(msg: String) {
    if (AppConfig.App.debug) println("🟡 [$TAG] $msg")
  }

  private const val PREF_DRAFT_PREFIX = "merchant_draft_"
}

// KeepMerchantFlowScreen：商家端页面在组合期间标记 id，离开组合时取消标记。
@Composable
fun KeepMerchantFlowScreen(id: String) {
    // Keyed on id, so a change of id unmarks the old page and then marks the new one.
    DisposableEffect(id) {
        MerchantFlowRestore.mark(id)
        onDispose { MerchantFlowRestore.unmark(id) }
    }
}
