/*
 * Adapts a Compose MutableState into a plain callback: each DownloadState passed in becomes the
 * state's value, so composables reading it recompose.
 */
package com.telvivik.trigger.ui.screens

import androidx.compose.runtime.MutableState
import com.telvivik.trigger.update.DownloadState

internal class DownloadStateSetter(
    private val downloadState: MutableState<DownloadState>,
) : (DownloadState) -> Unit {
    override fun invoke(state: DownloadState) { downloadState.value = state }
}
