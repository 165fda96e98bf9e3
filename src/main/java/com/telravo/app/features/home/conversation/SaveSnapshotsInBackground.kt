/*
 * Writes each pending snapshot, one save per entry, through the shared ChatDatabaseManager
 * instance on the calling thread.
 */
package com.telravo.app.features.home.conversation

import com.telravo.app.core.storage.ChatDatabaseManager

internal fun saveSnapshotsInBackground(batch: List<ConversationListScreenModel.PendingSnapshot>) {
    val databaseManager = ChatDatabaseManager.getInstance()
    // runCatching contains a failed save, so the rest of the batch is still written.
    batch.forEach { snapshot ->
        runCatching {
            databaseManager.saveConversationSnapshot(
                conversationID = snapshot.conversationID,
                showName = snapshot.showName,
                faceURL = snapshot.faceURL,
                latestMsg = snapshot.latestMsg,
                latestMsgSendTime = snapshot.latestMsgSendTime,
            )
        }
    }
}
