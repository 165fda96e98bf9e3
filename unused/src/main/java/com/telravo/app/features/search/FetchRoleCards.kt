/*
 * Loads up to four AI role cards from the plaza's first page, filtered by keyword.
 */
package com.telravo.app.features.search

import com.telravo.app.api.AiRoleApi
import com.telravo.app.api.model.AiRoleCard

private suspend fun UnifiedSearchScreenModel.fetchRoleCards(keyword: String): List<AiRoleCard> =
    runCatching {
        // The cards come from the result's first component; a thrown call yields empty.
        AiRoleApi.getPlaza(
            page = 1,
            size = 4,
            keyword = keyword,
        )
    }.getOrNull()?.first.orEmpty()
