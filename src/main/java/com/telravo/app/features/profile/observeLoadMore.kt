/*
 * Drives paging for the profile tabs from a lazy list's layout. A snapshot flow samples the last
 * visible index and the total item count, and equal consecutive pairs are dropped. Each new pair
 * goes to a LoadMoreCollector built from the four models and their twelve State flags.
 * snapshotFlow never completes by itself, so this call suspends until its coroutine is cancelled.
 */
package com.telravo.app.features.profile

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow

import com.telravo.app.features.airole.author.AuthorProfileScreenModel
import com.telravo.app.features.groupbuy.GroupBuyMerchantDealsScreenModel
import com.telravo.app.features.profile.userposts.UserPostsScreenModel

import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * 滑动到底自动加载
 */
internal suspend fun observeLoadMore(
    listState: LazyListState,
    postsModel: UserPostsScreenModel,
    worksModel: AuthorProfileScreenModel,
    goodsModel: FriendShopGoodsScreenModel,
    groupBuyModel: GroupBuyMerchantDealsScreenModel,
    postsVisibleNowDelegate: State<Boolean>,
    postsHasMoreNowDelegate: State<Boolean>,
    postsLoadingMoreNowDelegate: State<Boolean>,
    worksVisibleNowDelegate: State<Boolean>,
    worksHasMoreNowDelegate: State<Boolean>,
    worksLoadingMoreNowDelegate: State<Boolean>,
    goodsVisibleNowDelegate: State<Boolean>,
    goodsHasMoreNowDelegate: State<Boolean>,
    goodsLoadingMoreNowDelegate: State<Boolean>,
    groupBuyVisibleNowDelegate: State<Boolean>,
    groupBuyHasMoreNowDelegate: State<Boolean>,
    groupBuyLoadingMoreNowDelegate: State<Boolean>,
) {
    // The block re-runs when the layoutInfo it reads changes. Pairs equal to the previous one are
    // not passed on, so scrolling within the same visible items triggers no further checks.
    snapshotFlow {
        // With no visible items, lastOrNull gives null and the index falls back to 0. With a total
        // of 0 or 1, the collector's total > 1 guard then blocks loading.
        val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
        lastVisible to listState.layoutInfo.totalItemsCount
    }
        .distinctUntilChanged()
        .collect(
            LoadMoreCollector(
                postsModel, worksModel, goodsModel, groupBuyModel,
                postsVisibleNowDelegate, postsHasMoreNowDelegate, postsLoadingMoreNowDelegate,
                worksVisibleNowDelegate, worksHasMoreNowDelegate, worksLoadingMoreNowDelegate,
                goodsVisibleNowDelegate, goodsHasMoreNowDelegate, goodsLoadingMoreNowDelegate,
                groupBuyVisibleNowDelegate, groupBuyHasMoreNowDelegate, groupBuyLoadingMoreNowDelegate,
            )
        )
}
