/*
 * Calls ensureLoaded on each tab model whose visible flag is true, in the order posts, works,
 * goods, group buy. Each call suspends, so a later tab's call starts only after the earlier one
 * returns. Models whose flag is false are not called.
 */
package com.telravo.app.features.profile

import com.telravo.app.features.airole.author.AuthorProfileScreenModel
import com.telravo.app.features.groupbuy.GroupBuyMerchantDealsScreenModel
import com.telravo.app.features.profile.userposts.UserPostsScreenModel

/**
 * 确保所有可见 tab 的数据已加载。
 */
internal suspend fun ensureVisibleModelsLoaded(
    postsVisible: Boolean,
    postsModel: UserPostsScreenModel,
    worksVisible: Boolean,
    worksModel: AuthorProfileScreenModel,
    goodsVisible: Boolean,
    goodsModel: FriendShopGoodsScreenModel,
    groupBuyVisible: Boolean,
    groupBuyModel: GroupBuyMerchantDealsScreenModel,
) {
    if (postsVisible) postsModel.ensureLoaded()
    if (worksVisible) worksModel.ensureLoaded()
    if (goodsVisible) goodsModel.ensureLoaded()
    if (groupBuyVisible) groupBuyModel.ensureLoaded()
}
