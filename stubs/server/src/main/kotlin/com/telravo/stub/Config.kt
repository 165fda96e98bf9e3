// Part of the stand-in for the app's backend (stubs/server): /app/config/* (AppConfigApi,
// ChatBubbleApi) from the operator's seed data, and the upload token.
package com.telravo.stub

fun configRoutes() {
    val p = "/app/config"
    Routes.get("$p/faqs") { Store.seedList("faqs") }
    Routes.get("$p/announcements") { Store.seedList("announcements") }
    Routes.get("$p/version") { Store.seedObj("version") }
    Routes.get("$p/system_settings") { Store.seedObj("system_settings") }
    Routes.get("$p/coin_exchange_rate") { Store.seedObj("coin_exchange_rate") }
    Routes.get("$p/payment_channels") { Store.seedObj("payment_channels") }
    Routes.get("$p/withdraw") { Store.seedObj("withdraw") }
    Routes.get("$p/notification_accounts") { Store.seedList("notification_accounts") }
    Routes.get("$p/notification_account") { r ->
        Store.seedList("notification_accounts").firstOrNull { it["userID"] == r.need("user_id") } ?: fail("系统号不存在", 404)
    }
    // ChatBubbleApi reads the raw body and takes code 0 as success.
    Routes.get("$p/chat_bubbles") { r ->
        val b = Store.seedObj("chat_bubbles")
        val latest = r.str("version") == b["version"].toString()
        Reply.Raw(mapOf("code" to 0, "msg" to "ok", "data" to mapOf("is_latest" to latest, "version" to b["version"],
            "backgrounds" to if (latest) emptyList<Any>() else b["backgrounds"])))
    }
    // The content itself is not sent, so the check can only weigh the client's own confidence.
    Routes.post("$p/nsfw/check") { r ->
        val c = r.num("local_confidence")
        val limit = (Store.seedObj("system_settings")["nsfw_block_confidence"] as? Number)?.toDouble() ?: 0.85
        rec("blocked" to (c >= limit), "label" to if (c >= limit) r.str("content_type") else "", "confidence" to c)
    }
    Routes.get("/common/getUploadToken") { r -> Uploads.token(r.uid, r.str("dir")) }
}
