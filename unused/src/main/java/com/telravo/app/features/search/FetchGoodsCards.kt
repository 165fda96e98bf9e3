/*
 * Fetches the first page of at most four shop goods cards for a keyword.
 */
package com.telravo.app.features.search

import com.telravo.app.api.ShopApi
import com.telravo.app.api.model.ShopGoodsCard

/**
 * Any thrown error or a null list gives an empty list.
 */
private suspend fun UnifiedSearchScreenModel.fetchGoodsCards(keyword: String): List<ShopGoodsCard> =
    runCatching {
        ShopApi.getGoods(
            keyword = keyword,
            page = 1,
            pageSize = 4,
            pureKeyword = false,
        )
    }.getOrNull()?.list.orEmpty()
