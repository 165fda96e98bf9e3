/*
 * Starts four fetches for a group's page concurrently in the caller's scope and hands each result
 * to its callback: group first, then packages, channels and wallet.
 */
package com.telravo.app.features.group.expansion

import com.telravo.app.api.model.ChatGroup
import com.telravo.app.api.model.GroupExpansionPackage
import com.telravo.app.api.model.PaymentChannelsConfig
import com.telravo.app.api.model.WalletInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * 拉群详情 + 扩容档位 + 收款渠道配置 + 钱包信息（4 路并发）。
 *
 * 任一调用失败时该项按空值兜底：群详情 null、档位空列表、通道配置与钱包信息取默认值。
 */
internal suspend fun CoroutineScope.loadAll(
    groupId: String,
    onGroup: (ChatGroup?) -> Unit,
    onLoadFailed: (Boolean) -> Unit,
    onPackages: (List<GroupExpansionPackage>) -> Unit,
    onChannels: (PaymentChannelsConfig) -> Unit,
    onWallet: (WalletInfo) -> Unit,
) {
    // All four requests start before any await, so they overlap.
    val groupDeferred = async { loadGroupInfo(groupId) }
    val packagesDeferred = async { loadGroupPackages(groupId) }
    val channelsDeferred = async { loadPaymentChannels() }
    val walletDeferred = async { loadWalletInfo() }
    val fetchedGroup = groupDeferred.await()
    // 必须 groupName 非空才当成有效，否则视为"群信息已删除"
    val resolvedGroup = fetchedGroup.takeIf { it != null && it.groupName.isNotBlank() }
    onGroup(resolvedGroup)
    // True when the fetch returns null or a group with a blank name.
    onLoadFailed(resolvedGroup == null)
    // Null results become an empty list here, and default objects for channels and wallet.
    onPackages(packagesDeferred.await().orEmpty())
    onChannels(channelsDeferred.await() ?: PaymentChannelsConfig())
    onWallet(walletDeferred.await() ?: WalletInfo())
}
