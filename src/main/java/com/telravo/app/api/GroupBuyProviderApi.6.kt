package com.telravo.app.api

import com.telravo.app.api.model.GroupBuyProviderBindingList
import com.telravo.app.api.model.GroupBuyProviderDraft
import com.telravo.app.api.model.GroupBuyProviderDraftList
import com.telravo.app.api.model.GroupBuyProviderInviteCreated
import com.telravo.app.core.network.ApiResponse

class GroupBuyProviderApi {
    suspend fun createInvite(maxUses: Int, expireDays: Int): GroupBuyProviderInviteCreated {
        val envelope = postJson(
            "/invites",
            mapOf(
                "max_uses" to maxUses,
                "expire_days" to expireDays,
            ),
        )
        // A JsonNull payload is not decoded; the caller gets a default-constructed result instead
        // of a decoding failure.
        return envelope.dataElement().takeUnless { it is kotlinx.serialization.json.JsonNull }?.let {
            envelope.jsonParser.decodeFromJsonElement(
                GroupBuyProviderInviteCreated.serializer(),
                it,
            )
        } ?: GroupBuyProviderInviteCreated()
    }

    suspend fun revokeInvite(inviteId: String) {
        postJson("/invites/$inviteId/revoke")
    }

    suspend fun listBindings(status: Int? = null, page: Int = 1, pageSize: Int = 15): GroupBuyProviderBindingList {
        val data = buildMap {
            // Query values are passed as strings, so numbers are converted here.
            put("page", page.toString())
            put("page_size", pageSize.toString())
            // With a null status the "status" key is left out entirely rather than sent empty.
            status?.let { put("status", it.toString()) }
        }
        val envelope = getJson("/bindings", data)
        return envelope.dataElement().takeUnless { it is kotlinx.serialization.json.JsonNull }?.let {
            envelope.jsonParser.decodeFromJsonElement(
                GroupBuyProviderBindingList.serializer(),
                it,
            )
        } ?: GroupBuyProviderBindingList()
    }

    suspend fun confirmBinding(bindingId: String) {
        postJson("/bindings/$bindingId/confirm")
    }

    suspend fun rejectBinding(bindingId: String, reason: String = "") {
        postJson(
            "/bindings/$bindingId/reject",
            buildMap {
                // A blank reason leaves the body an empty map, so no "reason" key is sent; a
                // non-blank one is sent trimmed.
                if (reason.isNotBlank()) put("reason", reason.trim())
            },
        )
    }

    suspend fun listDrafts(
        status: Int? = null,
        keyword: String? = null,
        page: Int = 1,
        pageSize: Int = 15,
    ): GroupBuyProviderDraftList {
        val data = buildMap {
            put("page", page.toString())
            put("page_size", pageSize.toString())
            status?.let { put("status", it.toString()) }
            // A null or whitespace-only keyword sends no "keyword" key, so it never filters on an
            // empty string.
            if (!keyword.isNullOrBlank()) put("keyword", keyword.trim())
        }
        val envelope = getJson("/merchants/drafts", data)
        return envelope.dataElement().takeUnless { it is kotlinx.serialization.json.JsonNull }?.let {
            envelope.jsonParser.decodeFromJsonElement(
                GroupBuyProviderDraftList.serializer(),
                it,
            )
        } ?: GroupBuyProviderDraftList()
    }

    suspend fun getDraft(draftId: String): GroupBuyProviderDraft? {
        val envelope = getJson("/merchants/drafts/$draftId")
        // Unlike create and resend, a JsonNull payload yields null here rather than an empty
        // draft, so callers must handle a missing draft.
        val element = envelope.dataElement().takeUnless { it is kotlinx.serialization.json.JsonNull } ?: return null
        return envelope.jsonParser.decodeFromJsonElement(
            GroupBuyProviderDraft.serializer(),
            element,
        )
    }

    suspend fun createDraft(
        merchantName: String,
        contactMobile: String,
        districtCode: String,
        stores: List<Map<String, Any?>>,
        qualification: Map<String, Any?>,
    ): GroupBuyProviderDraft {
        val envelope = postJson(
            "/merchants/drafts",
            mapOf(
                "merchant_name" to merchantName.trim(),
                "contact_mobile" to contactMobile.trim(),
                "district_code" to districtCode.trim(),
                "stores" to stores,
                "qualification" to qualification,
            ),
        )
        return envelope.dataElement().takeUnless { it is kotlinx.serialization.json.JsonNull }?.let {
            envelope.jsonParser.decodeFromJsonElement(
                GroupBuyProviderDraft.serializer(),
                it,
            )
        } ?: GroupBuyProviderDraft()
    }

    suspend fun resendDraft(draftId: String): GroupBuyProviderDraft {
        val envelope = postJson("/merchants/drafts/$draftId/resend")
        return envelope.dataElement().takeUnless { it is kotlinx.serialization.json.JsonNull }?.let {
            envelope.jsonParser.decodeFromJsonElement(
                GroupBuyProviderDraft.serializer(),
                it,
            )
        } ?: GroupBuyProviderDraft()
    }

    suspend fun cancelDraft(draftId: String, reason: String = "") {
        postJson(
            "/merchants/drafts/$draftId/cancel",
            buildMap {
                // Same rule as rejectBinding: a whitespace-only reason sends no "reason" key at
                // all.
                if (reason.isNotBlank()) put("reason", reason.trim())
            },
        )
    }

}
