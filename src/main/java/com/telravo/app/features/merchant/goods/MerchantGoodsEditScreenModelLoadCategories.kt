/*
 * Fetches the merchant category list by delegating directly to MerchantApi.listCategories.
 */
package com.telravo.app.features.merchant.goods

import com.telravo.app.api.MerchantApi
import com.telravo.app.api.model.MerchantCategory

internal suspend fun loadCategoryList(): List<MerchantCategory> = MerchantApi.listCategories()
