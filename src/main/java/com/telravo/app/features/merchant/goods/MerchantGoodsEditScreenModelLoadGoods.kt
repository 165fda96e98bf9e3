/*
 * Loads the goods for the model's goodsId via MerchantApi; the result is nullable.
 */
package com.telravo.app.features.merchant.goods

import com.telravo.app.api.MerchantApi
import com.telravo.app.api.model.MerchantGoods

internal suspend fun MerchantGoodsEditScreenModel.loadGoodsDetail(): MerchantGoods? =
    MerchantApi.getGoods(goodsId)
