package com.telravo.app.features.profile.vip

import androidx.compose.runtime.MutableState
import com.telravo.app.api.model.VipMe
import com.telravo.app.api.model.VipPackage

// Keeps the selection valid: falls back to the user's current package, otherwise the first one.
internal fun VipRechargeScreen.ensureSelectedPackage(
    selectedPackageId: MutableState<String?>,
    packages: MutableState<List<VipPackage>>,
    vipMe: MutableState<VipMe?>
) {
    val selectedId = selectedPackageId.value
    // An empty package list leaves the selection untouched, and a selection still in the list is
    // kept as is.
    if (packages.value.isNotEmpty() && packages.value.none { it.id == selectedId }) {
        val currentPkgId = vipMe.value?.packageInfo?.id
        // A null vipMe, or a current package not in the list, falls back to the first package.
        val targetId = packages.value.find { it.id == currentPkgId }?.id ?: packages.value.first().id
        selectedPackageId.value = targetId
    }
}
