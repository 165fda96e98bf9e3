/*
 * Holds shared shop-address state in process-wide StateFlows: each private mutable flow is exposed
 * read-only and written only through the setter methods here, so collectors see the latest picked
 * address, current address ID and revision count.
 */
package com.telravo.app.features.shop

import com.telravo.app.api.model.ShopAddress
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 收货地址在页面之间共享的状态：选中的地址 [picked]、当前地址 ID [currentId] 与修订号 [revision]。
 *
 * 选中的地址通过 [pick] 写入，读取方用完后调用 [clearPicked]。
 */
object ShopAddressBus {
    private val _picked = MutableStateFlow<ShopAddress?>(null)
    val picked: StateFlow<ShopAddress?> = _picked.asStateFlow()

    private val _currentId = MutableStateFlow(0L)
    val currentId: StateFlow<Long> = _currentId.asStateFlow()

    /** 每次 [bumpRevision] 加一，订阅方据此刷新。 */
    private val _revision = MutableStateFlow(0)
    val revision: StateFlow<Int> = _revision.asStateFlow()

    /**
     * The address stays in picked until clearPicked runs; StateFlow skips equal values, so picking
     * an equal address again emits nothing.
     */
    fun pick(address: ShopAddress) { _picked.value = address }

    fun clearPicked() { _picked.value = null }

    fun setCurrent(addressId: Long) { _currentId.value = addressId }

    fun bumpRevision() { _revision.value++ }
}
