package com.telravo.app.features.forward

import com.telravo.app.core.config.AppConfig

/**
 * Targets are sent one after another, and one failure does not stop the rest. Any failure makes
 * the whole result an Error, even when others succeeded.
 */
internal suspend fun ForwardScreenModel.forwardToAll(targets: List<ForwardTarget>) {
    val succeeded = mutableListOf<String>()
    val failed = mutableListOf<String>()

    for (target in targets) {
        try {
            when (target) {
                is ForwardTarget.Conversation -> {
                    forwardToConversation(target.conv)
                }
                is ForwardTarget.Friend -> {
                    forwardToFriend(target)
                }
            }
            succeeded.add(target.showName)
        } catch (e: Exception) {
            if (AppConfig.App.debug) {
                println("🟡 [ForwardSM] 转发到 ${target.showName} 失败: ${e.message}")
            }
            failed.add(target.showName)
        }
    }

    val resultMessage = buildString {
        if (succeeded.isNotEmpty()) {
            append("已转发给 ${succeeded.joinToString("、")}")
        }
        if (failed.isNotEmpty()) {
            // The newline is added only when a success line precedes it. An empty target list
            // yields Success with an empty message.
            if (isNotEmpty()) append("\n")
            append("转发失败: ${failed.joinToString("、")}")
        }
    }

    _forwardResult.value = if (failed.isEmpty()) {
        ForwardResult.Success(resultMessage)
    } else {
        ForwardResult.Error(resultMessage)
    }
}
