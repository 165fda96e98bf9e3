/*
 * Opens the rule dialog only when the "wallet_detail_rule_seen" setting is still false, then
 * stores true so later calls skip it.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.runtime.MutableState

import com.telravo.app.core.storage.SettingsManager

private suspend fun showRuleOnce(showRuleDialog: MutableState<Boolean>) {
  val seen = SettingsManager.get("wallet_detail_rule_seen", false)
  if (!seen) {
    showRuleDialog.value = true
    SettingsManager.put("wallet_detail_rule_seen", true)
  }
}
