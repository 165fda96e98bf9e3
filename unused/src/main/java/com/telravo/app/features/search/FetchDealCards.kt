/*
 * Fetches up to four group-buy deal cards for a keyword within the model's effective city.
 */
package com.telravo.app.features.search

import com.telravo.app.api.GroupBuyApi
import com.telravo.app.api.model.GroupBuyDealCard

/**
 * Yields empty when the call throws or the response has no deals.
 */
private suspend fun UnifiedSearchScreenModel.fetchDealCards(keyword: String): List<GroupBuyDealCard> =
    runCatching {
        GroupBuyApi.search(
            query = keyword,
            type = "deal",
            cityCode = effectiveCityCode,
            pageSize = 4,
        )
    }.getOrNull()?.deals?.list.orEmpty()
