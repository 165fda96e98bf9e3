/*
 * Pairs one merchant deal with the DealActionType chosen for it.
 */
package com.telravo.app.features.groupbuy.merchant

import com.telravo.app.api.model.GroupBuyMerchantDeal

data class DealAction(
  val deal: GroupBuyMerchantDeal,
  val type: DealActionType,
)
