/*
 * Fetches VIP screen data with six concurrent requests in the caller's scope, then awaits them in
 * a fixed order and writes each into its Compose state, substituting defaults for missing results.
 */
package com.telravo.app.features.profile.vip

import androidx.compose.runtime.MutableState

import com.telravo.app.api.WalletApi
import com.telravo.app.api.model.LocalUser
import com.telravo.app.api.model.PaymentChannelsConfig
import com.telravo.app.api.model.VipMe
import com.telravo.app.api.model.VipPackage
import com.telravo.app.api.model.VipPermissions
import com.telravo.app.api.model.WalletInfo

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.loadVipData(
    packagesState: MutableState<List<VipPackage>>,
    vipMeState: MutableState<VipMe?>,
    vipLoadFailedState: MutableState<Boolean>,
    permissionsState: MutableState<VipPermissions?>,
    channelsConfigState: MutableState<PaymentChannelsConfig>,
    walletInfoState: MutableState<WalletInfo>,
    userState: MutableState<LocalUser?>
) {
    // Every request starts before any await, so they overlap rather than run one after another.
    val packagesDeferred = async { fetchPackages() }
    val vipMeDeferred = async { fetchMe() }
    val permissionsDeferred = async { fetchPermissions() }
    val channelsConfigDeferred = async { fetchChannelsConfig() }
    // A failed wallet request yields null so the rest of the screen still loads.
    val walletInfoDeferred = async {
        try {
            WalletApi.getInfo(false)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }
    val userDeferred = async { fetchUser() }

    // Null becomes an empty list; otherwise packages show by ascending sort, e.g. 3, 1, 2 as 1, 2,
    // 3.
    val loadedPackages = packagesDeferred.await()
        ?.sortedBy { it.sort }
        .orEmpty()
    packagesState.value = loadedPackages

    val loadedVipMe = vipMeDeferred.await()
    vipMeState.value = loadedVipMe
    // Only a null VIP status flags the load as failed.
    vipLoadFailedState.value = loadedVipMe == null

    permissionsState.value = permissionsDeferred.await()
    channelsConfigState.value = channelsConfigDeferred.await() ?: PaymentChannelsConfig()
    walletInfoState.value = walletInfoDeferred.await() ?: WalletInfo()

    // A null user leaves the current user state unchanged.
    userDeferred.await()?.let { userState.value = it }
}
