/*
 * Shows a full-screen conversation picker for sharing a drama item. The companion's start packs a
 * DramaItem's fields into intent extras, and onCreate rebuilds the item from them. The rebuilt
 * item is bound into a ShareProductScreenModel whose customSender calls sendDramaShareToTarget for
 * each chosen target, and ShareProductPickerBody renders that model.
 */
package com.telravo.app.features.drama

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.telravo.app.features.chat.productshare.ShareProductPickerBody
import com.telravo.app.features.chat.productshare.ShareProductScreenModel

/**
 * 选择会话并分享短剧。
 */
class DramaSharePickerActivity : ComponentActivity() {

    companion object {
        private const val EXTRA_ID = "drama_id"
        private const val EXTRA_TITLE = "drama_title"
        private const val EXTRA_COVER = "drama_cover"
        private const val EXTRA_TOTAL = "drama_total"
        private const val EXTRA_FINISHED = "drama_finished"

        /**
         * A non-Activity context, such as an application context, needs the new-task flag to start
         * an activity, so the flag is added only in that case.
         */
        fun start(context: Context, item: DramaItem) {
            val i = Intent(context, DramaSharePickerActivity::class.java)
                .putExtra(EXTRA_ID, item.id)
                .putExtra(EXTRA_TITLE, item.title)
                .putExtra(EXTRA_COVER, item.cover)
                .putExtra(EXTRA_TOTAL, item.totalEpisodes)
                .putExtra(EXTRA_FINISHED, item.finished)
            if (context !is Activity) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(i)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing id reads as 0L and fails the check below. A missing title becomes empty
        // through orEmpty and fails isBlank. Either way the activity finishes before any UI is
        // set.
        val dramaId = intent.getLongExtra(EXTRA_ID, 0L)
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        if (dramaId <= 0L || title.isBlank()) {
            finish()
            return
        }
        // Cover, episode count and finished fall back to empty, 0 and false, so they never stop
        // the screen.
        val item = DramaItem(
            id = dramaId,
            title = title,
            cover = intent.getStringExtra(EXTRA_COVER).orEmpty(),
            totalEpisodes = intent.getIntExtra(EXTRA_TOTAL, 0),
            finished = intent.getBooleanExtra(EXTRA_FINISHED, false),
        )
        setContent {
            val scope = rememberCoroutineScope()
            // Keying remember on item keeps one model across recompositions. That model holds the
            // composition's coroutine scope, which is cancelled when this content leaves.
            val model = remember(item) {
                ShareProductScreenModel(
                    customSender = { target -> sendDramaShareToTarget(target, item) },
                    scope = scope,
                )
            }
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.White)
                    .navigationBarsPadding(),
                contentAlignment = Alignment.TopStart,
            ) {
                // Closing the picker finishes the whole activity.
                ShareProductPickerBody(
                    screenModel = model,
                    title = "选择会话",
                    onClose = { finish() },
                )
            }
        }
    }
}
