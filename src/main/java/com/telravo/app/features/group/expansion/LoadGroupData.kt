package com.telravo.app.features.group.expansion

import androidx.compose.runtime.MutableState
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
internal suspend fun CoroutineScope.loadGroupData(
    screen: GroupExpansionScreen,
    groupState: MutableState<ChatGroup?>,
    loadFailedState: MutableState<Boolean>,
    packagesState: MutableState<List<GroupExpansionPackage>>,
    channelsConfigState: MutableState<PaymentChannelsConfig?>,
    walletInfoState: MutableState<WalletInfo?>,
) {
    // All four requests start before any await, so they run concurrently; each failure becomes
    // null instead of cancelling the others.
    val groupDeferred = async { runCatching { screen.fetchGroupInfo() }.getOrNull() }
    val packagesDeferred = async { runCatching { screen.fetchPackages() }.getOrNull() }
    val channelsDeferred = async { runCatching { screen.fetchChannelsConfig() }.getOrNull() }
    val walletDeferred = async { runCatching { screen.fetchWalletInfo() }.getOrNull() }
    val fetchedGroup = groupDeferred.await()
    // 必须 groupName 非空才当成有效，否则视为"群信息已删除"
    val resolvedGroup = fetchedGroup.takeIf { it != null && it.groupName.isNotBlank() }
    groupState.value = resolvedGroup
    // Failure reflects only the group fetch; empty packages or defaulted config and wallet still
    // count as loaded.
    loadFailedState.value = (resolvedGroup == null)
    // Group state is already published while the remaining three results are awaited.
    packagesState.value = packagesDeferred.await().orEmpty()
    channelsConfigState.value = channelsDeferred.await() ?: PaymentChannelsConfig()
    walletInfoState.value = walletDeferred.await() ?: WalletInfo()
}
