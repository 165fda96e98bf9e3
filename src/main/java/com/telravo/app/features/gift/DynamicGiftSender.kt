/*
 * Sends a gift attached to a post. It gates on the social check, validates the receiver, gift and
 * post ids, and calls the gift API with business type "dynamic". Every outcome but cancellation
 * becomes a toast plus a Boolean, so callers only branch on the return value.
 */
package com.telravo.app.features.gift

import com.telravo.app.api.GiftApi
import com.telravo.app.api.model.GiftConfig
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.ui.restriction.AccessGate
import kotlin.coroutines.cancellation.CancellationException

/**
 * 动态送礼的统一入口。
 *
 * - 复用 [GiftApi.send]：receiverUserID 为收礼人，bizID 为动态 postID，bizType = "dynamic"。
 * - 社交限制：先经 [AccessGate.checkSocial] 检查，未通过直接返回 false。
 */
object DynamicGiftSender {
    /** 在动态 [postID] 下给 [receiverUserID] 送 [gift]。成功 toast「礼物已送出」并返回 true，失败 toast 错误信息并返回 false。 */
    suspend fun send(gift: GiftConfig, receiverUserID: String, postID: Long, payPwd: String? = null): Boolean {
        if (!AccessGate.checkSocial()) return false
        // A non-numeric receiver id such as "abc" becomes 0 here and is rejected by the check
        // below.
        val receiverId = receiverUserID.toLongOrNull() ?: 0L
        if (receiverId <= 0L || gift.id == 0L || postID <= 0L) {
            AppToast.show("赠送失败")
            return false
        }
        return try {
            val resp = GiftApi.send(
                receiverId = receiverId,
                giftId = gift.id,
                payPwd = payPwd,
                bizID = postID,
                bizType = "dynamic",
            )
            if (resp.isSuccess) {
                AppToast.show("礼物已送出")
                true
            } else {
                // A blank server message falls back to the generic failure text.
                val msg = resp.msg.ifBlank { "赠送失败" }
                AppToast.show(msg); false
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val err = e.message?.takeIf { it.isNotBlank() } ?: "赠送失败"
            AppToast.show(err)
            false
        }
    }
}
