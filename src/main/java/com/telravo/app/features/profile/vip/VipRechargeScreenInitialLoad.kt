/*
 * Runs the VIP data load inside its own coroutine scope and marks the initial load done once it
 * ends.
 */
package com.telravo.app.features.profile.vip

import androidx.compose.runtime.MutableState

import com.telravo.app.api.model.LocalUser
import com.telravo.app.api.model.PaymentChannelsConfig
import com.telravo.app.api.model.VipMe
import com.telravo.app.api.model.VipPackage
import com.telravo.app.api.model.VipPermissions
import com.telravo.app.api.model.WalletInfo

import kotlinx.coroutines.coroutineScope

internal suspend fun loadVipRecharge(
    packagesState: MutableState<List<VipPackage>>,
    vipMeState: MutableState<VipMe?>,
    vipLoadFailedState: MutableState<Boolean>,
    permissionsState: MutableState<VipPermissions?>,
    channelsConfigState: MutableState<PaymentChannelsConfig>,
    walletInfoState: MutableState<WalletInfo>,
    userState: MutableState<LocalUser?>,
    initialLoadedState: MutableState<Boolean>
) {
    // coroutineScope waits for every async request started by loadVipData, so the flag below is
    // set only after all states are written.
    coroutineScope {
        loadVipData(
            packagesState = packagesState,
            vipMeState = vipMeState,
            vipLoadFailedState = vipLoadFailedState,
            permissionsState = permissionsState,
            channelsConfigState = channelsConfigState,
            walletInfoState = walletInfoState,
            userState = userState
        )
    }
    // If the load throws, coroutineScope rethrows it, this line is skipped and the flag keeps its
    // old value.
    initialLoadedState.value = true
}
