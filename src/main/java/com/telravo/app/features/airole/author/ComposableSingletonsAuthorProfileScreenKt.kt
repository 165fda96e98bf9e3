/*
 * Holds three fixed grid-item bodies for the author profile works section: a title, an empty-state
 * message and a loading spinner. Each is a LazyGridItemScope extension lambda stored in a val, so
 * it can be passed directly as an item's content and the same instance is reused on every
 * composition. None of them takes parameters or reads state; the texts and colours are fixed.
 */
package com.telravo.app.features.airole.author

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.features.airole.components.RoleEmptyWorks

/**
 * 作者主页作品网格中固定不变的 item 内容。
 */
object ComposableSingletonsAuthorProfileScreenKt {

    /**
     * 作品区标题。
     */
    internal val worksTitle: @Composable LazyGridItemScope.() -> Unit = {
        Text(
            text = "TA 的作品",
            modifier = Modifier.padding(top = 4.dp, bottom = 2.dp),
            color = Color(0xFF111827),
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }

    /**
     * 作者暂无作品时的空态。
     */
    internal val emptyWorks: @Composable LazyGridItemScope.() -> Unit = {
        RoleEmptyWorks("TA 还没有发布作品", "去广场看看别人的创作吧")
    }

    /**
     * 作品加载中的占位。
     */
    internal val worksLoading: @Composable LazyGridItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The 22dp spinner sits centred in a full-width box with 16dp of vertical padding, so
            // the loading row is about 54dp tall (22 + 16 + 16).
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = Color(0xFF7C5CFF),
                strokeWidth = 2.dp,
            )
        }
    }
}
