package com.telravo.app.features.bubblecircle.fullscreen

import androidx.compose.runtime.State

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

/**
 * Remembers the page of [tab] once a user scroll has ended while the feed is on top.
 */
class UserScrollPageCollector(
    private val userScrolled: Ref.BooleanRef,
    private val savedPages: MutableMap<Int, Int>,
    private val tab: Int,
    private val isTopNow: State<Boolean>
) : FlowCollector<Pair<Boolean, Int>> {

    override suspend fun emit(value: Pair<Boolean, Int>) {
        val scrolling = value.first
        // A stop that has no earlier scrolling=true emission before it is ignored.
        if (scrolling) {
            userScrolled.element = true
        } else if (userScrolled.element) {
            // The flag is cleared even when the feed is not on top, so each scroll saves a page at
            // most once.
            this.userScrolled.element = false
            if (isTopNow.value) {
                savedPages.put(tab, value.second)
                return
            }
            return
        }
        return
    }
}
