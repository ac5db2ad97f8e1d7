/*
 * Turns a fixed page number into a no-argument callback. The callback launches an animated pager
 * scroll in the given scope, because animateScrollToPage suspends.
 */
package com.telvivik.trigger.ui.screens

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ScrollToPageLauncher(
    private val scope: CoroutineScope,
    private val pagerState: PagerState,
    private val page: Int,
) : () -> Unit {
    override fun invoke() {
        scope.launch { pagerState.animateScrollToPage(page) }
    }
}
