/*
 * Searches circle posts by keyword, taking at most four items from the first page.
 */
package com.telravo.app.features.search

import com.telravo.app.api.CircleApi
import com.telravo.app.api.model.CirclePostItem

private suspend fun UnifiedSearchScreenModel.fetchPostItems(keyword: String): List<CirclePostItem> =
    runCatching {
        // Items come from the result's first component; a failed call yields empty.
        CircleApi.search(
            query = keyword,
            page = 1,
            size = 4,
        )
    }.getOrNull()?.first.orEmpty()
