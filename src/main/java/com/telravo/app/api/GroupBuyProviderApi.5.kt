package com.telravo.app.api

import com.telravo.app.api.model.GroupBuyProviderAccountList
import com.telravo.app.api.model.GroupBuyProviderInviteList
import com.telravo.app.api.model.GroupBuyProviderOrderDetail
import com.telravo.app.api.model.GroupBuyProviderOrderList
import com.telravo.app.api.model.GroupBuyProviderStoreList
import kotlinx.serialization.json.JsonNull

class GroupBuyProviderApi {

    suspend fun listStores(
        keyword: String? = null,
        districtCode: String? = null,
        businessStatus: Int? = null,
        page: Int = 1,
        pageSize: Int = 15
    ): GroupBuyProviderStoreList {
        val response = getJson(
            "/stores",
            buildMap {
                // Page and page size are always sent, 1 and 15 by default, even when no filter is
                // set.
                put("page", page.toString())
                put("page_size", pageSize.toString())
                // A blank keyword is dropped; any other keyword is sent trimmed.
                keyword?.takeIf { it.isNotBlank() }?.let { put("keyword", it.trim()) }
                districtCode?.takeIf { it.isNotBlank() }?.let { put("district_code", it) }
                businessStatus?.let { put("business_status", it.toString()) }
            }
        )
        // A null data payload gives an empty list instead of being decoded, so a server reply
        // without data never throws here; the other list calls do the same.
        val data = response.dataElement().takeUnless { it is JsonNull } ?: return GroupBuyProviderStoreList()
        return response.jsonParser.decodeFromJsonElement(GroupBuyProviderStoreList.serializer(), data)
    }

    suspend fun listOrders(
        status: Int? = null,
        storeId: String? = null,
        orderNo: String? = null,
        startDate: String? = null,
        endDate: String? = null,
        page: Int = 1,
        pageSize: Int = 15
    ): GroupBuyProviderOrderList {
        val response = getJson(
            "/orders",
            buildMap {
                put("page", page.toString())
                put("page_size", pageSize.toString())
                status?.let { put("status", it.toString()) }
                // A store id of "0" is left out of the query, like a blank one.
                storeId?.takeIf { it.isNotBlank() && it != "0" }?.let { put("store_id", it) }
                orderNo?.takeIf { it.isNotBlank() }?.let { put("order_no", it.trim()) }
                startDate?.takeIf { it.isNotBlank() }?.let { put("start_date", it) }
                endDate?.takeIf { it.isNotBlank() }?.let { put("end_date", it) }
            }
        )
        val data = response.dataElement().takeUnless { it is JsonNull } ?: return GroupBuyProviderOrderList()
        return response.jsonParser.decodeFromJsonElement(GroupBuyProviderOrderList.serializer(), data)
    }

    suspend fun getOrder(orderId: String): GroupBuyProviderOrderDetail? {
        val response = getJson("/orders/$orderId")
        // Unlike the list calls, a missing order comes back as null, so callers must handle that
        // case.
        val data = response.dataElement().takeUnless { it is JsonNull } ?: return null
        return response.jsonParser.decodeFromJsonElement(GroupBuyProviderOrderDetail.serializer(), data)
    }

    suspend fun listAccounts(): GroupBuyProviderAccountList {
        val response = getJson("/accounts")
        val data = response.dataElement().takeUnless { it is JsonNull } ?: return GroupBuyProviderAccountList()
        return response.jsonParser.decodeFromJsonElement(GroupBuyProviderAccountList.serializer(), data)
    }

    /**
     * Only mobile and name are trimmed; role and password are sent exactly as given.
     */
    suspend fun createAccount(mobile: String, name: String, role: String, password: String) {
        postJson(
            "/accounts",
            mapOf(
                "mobile" to mobile.trim(),
                "name" to name.trim(),
                "role" to role,
                "password" to password
            )
        )
    }

    suspend fun updateAccount(
        accountId: String,
        name: String? = null,
        role: String? = null,
        status: Int? = null,
        password: String? = null
    ) {
        // Only non-null arguments go into the body, so a call with only status set sends just that
        // one field.
        putJson(
            "/accounts/$accountId",
            buildMap {
                name?.let { put("name", it.trim()) }
                role?.let { put("role", it) }
                status?.let { put("status", it) }
                // A blank password is dropped like a null one, while an empty name is still sent,
                // trimmed to "".
                password?.takeIf { it.isNotBlank() }?.let { put("password", it) }
            }
        )
    }

    suspend fun deleteAccount(accountId: String) {
        deleteJson("/accounts/$accountId")
    }

    suspend fun listInvites(status: Int? = null, page: Int = 1, pageSize: Int = 15): GroupBuyProviderInviteList {
        val response = getJson(
            "/invites",
            buildMap {
                put("page", page.toString())
                put("page_size", pageSize.toString())
                status?.let { put("status", it.toString()) }
            }
        )
        val data = response.dataElement().takeUnless { it is JsonNull } ?: return GroupBuyProviderInviteList()
        return response.jsonParser.decodeFromJsonElement(GroupBuyProviderInviteList.serializer(), data)
    }

}
