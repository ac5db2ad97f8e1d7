/*
 * Builds a reset callback that sets both history filters back to null, so no action or failed-only
 * chip stays selected.
 */
package com.telvivik.trigger.ui.components

import androidx.compose.runtime.MutableState
import com.telvivik.trigger.network.TriggerAction

internal fun clearHistoryFilters(
    filterAction: MutableState<TriggerAction?>,
    filterSuccessOnly: MutableState<Boolean?>
): () -> Unit = {
    filterAction.value = null
    filterSuccessOnly.value = null
}
