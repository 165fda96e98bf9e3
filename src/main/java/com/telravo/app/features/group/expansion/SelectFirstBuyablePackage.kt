package com.telravo.app.features.group.expansion

import com.telravo.app.api.model.GroupExpansionPackage

/**
 * 档位列表中保留当前选中项；选中 id 不在列表中时取首条可购档位，列表为空返回 null。
 */
internal fun pickDefaultPackage(
    buyablePackages: List<GroupExpansionPackage>,
    selectedPackageId: Long?,
): GroupExpansionPackage? =
    // A null or stale id matches nothing, so the first package is chosen; a still-listed id is
    // kept.
    buyablePackages.firstOrNull { it.id == selectedPackageId } ?: buyablePackages.firstOrNull()
