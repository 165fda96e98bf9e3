/*
 * Receives pairs of the last visible item index and the total item count, and once the list is
 * near its end asks each of four tab models to load its next page. Each model is called only when
 * its own visible, has-more and not-loading-more states all hold. Those states are read from
 * Compose State objects at each emission, so the newest values are used. Several tabs can load in
 * the same emission. observeLoadMore feeds it from a snapshot flow over a LazyListState.
 */
package com.telravo.app.features.profile

import androidx.compose.runtime.State

import com.telravo.app.features.airole.author.AuthorProfileScreenModel
import com.telravo.app.features.groupbuy.GroupBuyMerchantDealsScreenModel
import com.telravo.app.features.profile.userposts.UserPostsScreenModel

import kotlinx.coroutines.flow.FlowCollector

/**
 * 滑动到底自动加载
 */
internal class LoadMoreCollector(
    private val postsModel: UserPostsScreenModel,
    private val worksModel: AuthorProfileScreenModel,
    private val goodsModel: FriendShopGoodsScreenModel,
    private val groupBuyModel: GroupBuyMerchantDealsScreenModel,
    private val postsVisibleNowDelegate: State<Boolean>,
    private val postsHasMoreNowDelegate: State<Boolean>,
    private val postsLoadingMoreNowDelegate: State<Boolean>,
    private val worksVisibleNowDelegate: State<Boolean>,
    private val worksHasMoreNowDelegate: State<Boolean>,
    private val worksLoadingMoreNowDelegate: State<Boolean>,
    private val goodsVisibleNowDelegate: State<Boolean>,
    private val goodsHasMoreNowDelegate: State<Boolean>,
    private val goodsLoadingMoreNowDelegate: State<Boolean>,
    private val groupBuyVisibleNowDelegate: State<Boolean>,
    private val groupBuyHasMoreNowDelegate: State<Boolean>,
    private val groupBuyLoadingMoreNowDelegate: State<Boolean>,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (lastVisible, total) = value
        // Near the end means the last visible index is at least total minus 3. With 20 items,
        // indices 17, 18 and 19 trigger and 16 does not. The total > 1 guard stops a list of 0 or
        // 1 items from triggering, since for 1 item index 0 would pass the second test.
        if (total > 1 && lastVisible >= total - 3) {
            // Skipped while this tab is hidden, has nothing more, or is already loading more, so
            // repeated emissions near the end call loadMore again only after those states change.
            if (postsVisibleNowDelegate.value && postsHasMoreNowDelegate.value && !postsLoadingMoreNowDelegate.value) {
                postsModel.loadMore()
            }
            if (worksVisibleNowDelegate.value && worksHasMoreNowDelegate.value && !worksLoadingMoreNowDelegate.value) {
                worksModel.loadMore()
            }
            if (goodsVisibleNowDelegate.value && goodsHasMoreNowDelegate.value && !goodsLoadingMoreNowDelegate.value) {
                goodsModel.loadMore()
            }
            if (groupBuyVisibleNowDelegate.value && groupBuyHasMoreNowDelegate.value && !groupBuyLoadingMoreNowDelegate.value) {
                groupBuyModel.loadMore()
            }
        }
    }
}
