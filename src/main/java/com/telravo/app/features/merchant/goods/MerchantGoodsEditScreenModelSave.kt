/*
 * Saves a goods payload, calling createGoods for a new draft and updateGoods with the draft's id
 * otherwise.
 */
package com.telravo.app.features.merchant.goods

import com.telravo.app.api.MerchantApi
import com.telravo.app.api.model.MerchantGoodsSaved

internal suspend fun saveGoodsDraft(
    draft: MerchantGoodsDraft,
    payload: Map<String, Any>,
): MerchantGoodsSaved =
    if (draft.isNew) MerchantApi.createGoods(payload) else MerchantApi.updateGoods(draft.id, payload)
