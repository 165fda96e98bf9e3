package com.telravo.app.features.profile.mycircleposts

import androidx.compose.runtime.State
import com.telravo.app.api.model.CirclePostItem
import kotlinx.coroutines.flow.FlowCollector

internal class LoadMoreCollector(
    private val model: MyCirclePostsScreenModel,
    private val postsState: State<List<CirclePostItem>>,
    private val hasMoreState: State<Boolean>,
    private val isLoadingState: State<Boolean>,
    private val isLoadingMoreState: State<Boolean>,
) : FlowCollector<Int?> {
    // Loads the next page once the last visible item is within three of the end of the list.
    override suspend fun emit(value: Int?) {
        // With 20 posts, a last visible index of 17 or more qualifies; null, when nothing is laid
        // out, never does.
        if (
            value != null &&
            value >= postsState.value.size - 3 &&
            hasMoreState.value &&
            !isLoadingState.value &&
            !isLoadingMoreState.value
        ) {
            // Skipped while either load is running, so repeated scroll emissions don't start
            // duplicate requests.
            model.loadMore()
        }
    }
}
