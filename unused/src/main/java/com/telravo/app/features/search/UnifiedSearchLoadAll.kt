/*
 * Loads the combined tab by querying posts, plus roles, deals and goods when the model enables
 * them, concurrently, then stores everything only if the sequence still matches.
 */
package com.telravo.app.features.search

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.loadAllTabs(
    model: UnifiedSearchScreenModel,
    seq: Int,
    keyword: String,
) {
    val postDeferred = async { postsJob(keyword) }
    // All jobs start before any await, so they run concurrently; a disabled source yields null and
    // becomes an empty list.
    val aiDeferred = if (model.aiEnabled) async { rolesJob(keyword) } else null
    val dealDeferred = if (model.groupBuyEnabled) async { dealsJob(keyword, model) } else null
    val goodsDeferred = if (model.shopEnabled) async { goodsJob(keyword) } else null

    val posts = postDeferred.await()
    val roles = aiDeferred?.await().orEmpty()
    val deals = dealDeferred?.await().orEmpty()
    val goods = goodsDeferred?.await().orEmpty()

    // A newer search has started meanwhile; drop these results.
    if (seq != model.allSeq) return
    model._allPosts.value = posts
    model._allRoles.value = roles
    model._allDeals.value = deals
    model._allGoods.value = goods
    model.loadedTabs += UnifiedSearchTab.ALL
}
