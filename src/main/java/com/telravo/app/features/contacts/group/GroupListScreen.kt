package com.telravo.app.features.contacts.group

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.core.theme.AppTheme
import com.telravo.app.core.ui.clearFocusOnTap
import com.telravo.app.features.group.CreateGroupScreen

class GroupListScreen : Screen {
    @Composable
    override fun Content() {
        // The model is kept across recompositions, so groups are not reloaded on every redraw.
        val screenModel = rememberScreenModel { GroupListScreenModel() }
        val groups by screenModel.groups.collectAsState()
        val navigator = LocalNavigator.currentOrThrow

        val focusManager = LocalFocusManager.current

        MaterialTheme {
            // Background and decor brushes come before systemBarsPadding, so they cover the full
            // screen including the system bar areas, while content and tap handling sit inside the
            // padding.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(AppTheme.ConversationList.background)
                    .drawBehind {
                        val (w, h) = size
                        // Brushes are built from the current width and height and drawn in list
                        // order, each layer over the previous.
                        AppTheme.Ambient.decorBrushes.forEach { brush ->
                            drawRect(brush(w, h))
                        }
                    }
                    .systemBarsPadding()
                    .clearFocusOnTap(focusManager)
            ) {
                // The header takes its natural height and the list fills the remaining space.
                Column(modifier = Modifier.fillMaxSize()) {
                    // 顶部标题栏
                    Column(modifier = Modifier.fillMaxWidth().background(Color.White)) {
                        // The count comes from the collected state, so it updates whenever groups
                        // changes.
                        GroupListHeader(
                            groupCount = groups.size,
                            onBack = { navigator.pop() },
                            onCreateGroup = { navigator.push(CreateGroupScreen()) },
                            onLoadGroups = { screenModel.loadGroups() }
                        )
                    }
                    // 群列表内容
                    GroupsTabContent(
                        modifier = Modifier.weight(1f),
                        screenModel = screenModel
                    )
                }
            }
        }
    }
}
