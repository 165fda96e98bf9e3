package com.telravo.app.features.group.expansion

import androidx.compose.runtime.MutableState
import com.telravo.app.api.model.GroupExpansionPackage

/**
 * 若档位列表非空且当前选中 id 不在列表中，回填首条可购档位 id。
 */
internal suspend fun selectFirstBuyablePackage(
    buyablePackages: List<GroupExpansionPackage>,
    selectedPackageId: MutableState<String?>,
) {
    if (buyablePackages.isEmpty()) return
    val current = selectedPackageId.value
    // A null or stale id matches nothing, so the first package is chosen; a still-listed id is
    // kept.
    if (buyablePackages.none { it.id == current }) {
        selectedPackageId.value = buyablePackages.first().id
    }
}
