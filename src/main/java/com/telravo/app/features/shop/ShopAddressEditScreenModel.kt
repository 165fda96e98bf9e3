/*
 * Drives an address form: the constructor id picks create or edit mode, edit mode fetches the
 * address list once to fill existing, and save sends the trimmed fields to ShopApi. The UI reads
 * all state through read-only StateFlows. On success the ShopAddressBus revision is bumped and
 * saved turns true. isSaving keeps a second save from starting while one is running.
 */
package com.telravo.app.features.shop

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.ShopApi
import com.telravo.app.api.model.ShopAddress
import com.telravo.app.core.config.AppConfig
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 收货地址编辑 ScreenModel
 *
 * - 新增：addressId 为空或 <= 0 时进入
 * - 编辑：addressId > 0 时，先从地址列表中找到对应地址，保存成功后 bump [ShopAddressBus]
 */
class ShopAddressEditScreenModel(
    private val addressId: Long?
) : ScreenModel {

    companion object {
        private const val TAG = "ShopAddressEdit"
    }

    /**
     * Null and non-positive ids both mean create: null or 0 gives isNew true, while 42 edits the
     * address whose id is 42.
     */
    private val isNew = addressId == null || addressId <= 0L

    private val _existing = MutableStateFlow<ShopAddress?>(null)
    val existing: StateFlow<ShopAddress?> = _existing.asStateFlow()

    /**
     * Starts true only in edit mode, so the form can show loading before load returns; create mode
     * has nothing to fetch.
     */
    private val _isLoading = MutableStateFlow(!isNew)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isSaving = MutableStateFlow(false)
    val isSaving: StateFlow<Boolean> = _isSaving.asStateFlow()

    /** 保存成功后置 true */
    private val _saved = MutableStateFlow(false)
    val saved: StateFlow<Boolean> = _saved.asStateFlow()

    init {
        if (!isNew) load()
    }

    private fun load() {
        screenModelScope.launch {
            try {
                val id = addressId ?: 0L
                val list = ShopApi.getAddresses()
                // The id is matched against the whole list, and an id that is not found leaves
                // existing null instead of failing.
                _existing.value = list.list.find { it.id == id }
                if (_existing.value == null) {
                    if (AppConfig.App.debug) {
                        println("\ud83d\udfe1 [$TAG] 地址不存在或已删除: id=$id")
                    }
                }
            } finally {
                // Clears loading whether the lookup found the address, found nothing, or threw.
                _isLoading.value = false
            }
        }
    }

    fun save(
        receiverName: String,
        receiverPhone: String,
        province: String,
        city: String,
        district: String,
        detail: String,
        postalCode: String,
        isDefault: Boolean
    ) {
        // Ignores calls while a save is in progress; the flag itself is set only once the
        // coroutine starts.
        if (_isSaving.value) return
        screenModelScope.launch {
            _isSaving.value = true
            try {
                // The API takes the default flag as 1 or 0 rather than a Boolean.
                val isDefa = if (isDefault) 1 else 0
                val success = try {
                    if (isNew) {
                        // Creating counts as success when a non-null result comes back.
                        ShopApi.createAddress(
                            receiverName = receiverName.trim(),
                            receiverPhone = receiverPhone.trim(),
                            province = province.trim(),
                            city = city.trim(),
                            district = district.trim(),
                            detail = detail.trim(),
                            postalCode = postalCode.trim(),
                            isDefault = isDefa
                        ) != null
                    } else {
                        ShopApi.updateAddress(
                            addressId = addressId ?: 0L,
                            receiverName = receiverName.trim(),
                            receiverPhone = receiverPhone.trim(),
                            province = province.trim(),
                            city = city.trim(),
                            district = district.trim(),
                            detail = detail.trim(),
                            postalCode = postalCode.trim(),
                            isDefault = isDefa
                        )
                    }
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling screenModelScope stops the coroutine instead of
                    // being reported as a failed save.
                    throw e
                } catch (e: Exception) {
                    if (AppConfig.App.debug) {
                        println("\ud83d\udfe1 [$TAG] 保存地址失败: ${e.message}")
                    }
                    // Any other error becomes false, so saved stays unchanged and the user can
                    // retry.
                    false
                }
                if (success) {
                    // Only a successful save bumps the ShopAddressBus revision and sets saved; a
                    // failed save changes neither.
                    ShopAddressBus.bumpRevision()
                    _saved.value = true
                    if (AppConfig.App.debug) {
                        println("\ud83d\udfe2 [$TAG] 地址保存成功: ${if (isNew) "新增" else "编辑 id=$addressId"}")
                    }
                }
            } finally {
                // Reset in finally so a save that throws or is cancelled still allows saving
                // again.
                _isSaving.value = false
            }
        }
    }
}
