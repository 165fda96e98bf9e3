package com.telravo.app.api

import com.telravo.app.api.model.GroupBuyMerchantProviderBindingOverview
import com.telravo.app.api.model.GroupBuyMerchantProviderDraftActionResult
import com.telravo.app.api.model.GroupBuyMerchantProviderDraftCodeResult
import com.telravo.app.api.model.GroupBuyMerchantProviderDraftInfo
import com.telravo.app.api.model.GroupBuyMerchantProviderInviteCheck
import com.telravo.app.api.model.GroupBuyMerchantStoreLinkSwitched
import com.telravo.app.core.network.ApiResponse
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlin.random.Random

class GroupBuyMerchantApi {

  suspend fun revokeStoreLink(linkId: String) {
    postJson("/store-links/$linkId/revoke")
  }

  suspend fun switchStoreLink(linkId: String): GroupBuyMerchantStoreLinkSwitched {
    val response: ApiResponse = postJson("/store-links/$linkId/switch")
    val element = response.dataElement()
    // A JSON null payload falls back to an empty result.
    val switched = if (element is JsonNull) {
      null
    } else {
      response.jsonParser.decodeFromJsonElement<GroupBuyMerchantStoreLinkSwitched>(element)
    }
    return switched ?: GroupBuyMerchantStoreLinkSwitched()
  }

  suspend fun getProviderBinding(): GroupBuyMerchantProviderBindingOverview? {
    val response: ApiResponse = getJson("/provider-binding")
    val element = response.dataElement()
    // Unlike the action calls, a JSON null here returns null instead of a default object, so
    // callers can tell "no binding" apart.
    if (element is JsonNull) {
      return null
    }
    return response.jsonParser.decodeFromJsonElement<GroupBuyMerchantProviderBindingOverview>(element)
  }

  suspend fun checkProviderInvite(code: String): GroupBuyMerchantProviderInviteCheck {
    // The code is trimmed before it goes into the path, while linkId and bindingId elsewhere are
    // inserted unchanged.
    val response: ApiResponse = getJson("/provider-binding/invites/${code.trim()}/check")
    val element = response.dataElement()
    val check = if (element is JsonNull) {
      null
    } else {
      response.jsonParser.decodeFromJsonElement<GroupBuyMerchantProviderInviteCheck>(element)
    }
    return check ?: GroupBuyMerchantProviderInviteCheck()
  }

  suspend fun applyProviderBinding(
    code: String,
    remark: String = "",
  ) {
    postJson(
      "/provider-binding/apply",
      buildMap {
        put("code", code.trim())
        // A blank remark leaves the key out rather than sending an empty string. The code is
        // always sent, even if it trims to empty.
        if (remark.isNotBlank()) {
          put("remark", remark.trim())
        }
      },
    )
  }

  suspend fun confirmProviderBinding(bindingId: String) {
    postJson("/provider-binding/$bindingId/confirm")
  }

  suspend fun rejectProviderBinding(
    bindingId: String,
    reason: String,
  ) {
    postJson(
      "/provider-binding/$bindingId/reject",
      mapOf("reason" to reason.trim()),
    )
  }

  suspend fun requestProviderRelease(
    bindingId: String,
    reason: String,
  ) {
    postJson(
      "/provider-binding/$bindingId/request-release",
      mapOf("reason" to reason.trim()),
    )
  }

  suspend fun getProviderDraft(token: String): GroupBuyMerchantProviderDraftInfo? {
    val response: ApiResponse = getJson("/provider-drafts/${token.trim()}")
    val element = response.dataElement()
    // As with the binding, a JSON null means no draft for this token and yields null.
    if (element is JsonNull) {
      return null
    }
    return response.jsonParser.decodeFromJsonElement<GroupBuyMerchantProviderDraftInfo>(element)
  }

  suspend fun sendProviderDraftCode(token: String): GroupBuyMerchantProviderDraftCodeResult {
    val response: ApiResponse = postJson("/provider-drafts/${token.trim()}/send-code")
    val element = response.dataElement()
    val result = if (element is JsonNull) {
      null
    } else {
      response.jsonParser.decodeFromJsonElement<GroupBuyMerchantProviderDraftCodeResult>(element)
    }
    return result ?: GroupBuyMerchantProviderDraftCodeResult()
  }

  suspend fun confirmProviderDraft(
    token: String,
    code: String,
  ): GroupBuyMerchantProviderDraftActionResult {
    // The body always carries agree_agreement = true. No argument can send false, so calling this
    // counts as agreeing.
    val response: ApiResponse = postJson(
      "/provider-drafts/${token.trim()}/confirm",
      mapOf(
        "code" to code.trim(),
        "agree_agreement" to true,
      ),
    )
    val element = response.dataElement()
    val result = if (element is JsonNull) {
      null
    } else {
      response.jsonParser.decodeFromJsonElement<GroupBuyMerchantProviderDraftActionResult>(element)
    }
    return result ?: GroupBuyMerchantProviderDraftActionResult()
  }

  suspend fun rejectProviderDraft(
    token: String,
    reason: String,
  ): GroupBuyMerchantProviderDraftActionResult {
    val response: ApiResponse = postJson(
      "/provider-drafts/${token.trim()}/reject",
      mapOf("reason" to reason.trim()),
    )
    val element = response.dataElement()
    val result = if (element is JsonNull) {
      null
    } else {
      response.jsonParser.decodeFromJsonElement<GroupBuyMerchantProviderDraftActionResult>(element)
    }
    return result ?: GroupBuyMerchantProviderDraftActionResult()
  }

  /**
   * Two separate random draws keep the id unique enough.
   */
  fun newRequestId(): String {
    // Long.toString(16) keeps the sign, so a negative draw gives, say, "-1f" and the id reads
    // "app--1f-2a". The right part is never negative, since nextInt(Int.MAX_VALUE) yields 0 up to
    // Int.MAX_VALUE - 1.
    val left = Random.nextLong().toString(16)
    val right = Random.nextInt(Int.MAX_VALUE).toString(16)
    return "app-$left-$right"
  }
}
