package com.telvivik.trigger.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.telvivik.trigger.ui.theme.RedVibrant
import com.telvivik.trigger.ui.theme.TextMuted
import com.telvivik.trigger.ui.theme.TextPrimary

/** Shared composable lambdas used by the history dialog. */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$HistoryDialogKt` {
    /**
     * The unchecked cast, allowed by the suppression above, exposes the lambda with the Composer
     * and changed-flags Int every composable receives; false creates it untracked, so a later
     * update never invalidates it.
     */
    internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(-1937591867, false,
        `ComposableSingletons$HistoryDialogKt$1`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(-1027058133, false,
        `ComposableSingletons$HistoryDialogKt$4`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(-894745694, false,
        `ComposableSingletons$HistoryDialogKt$5`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * Stored as a val on an object, so the lambda is created once on first access and reused
     * across recompositions.
     */
    internal val lambda_4: @Composable () -> Unit = {
        Text("Clear older than 30 days", color = TextPrimary, fontSize = 13.sp)
    }

    internal val lambda_5: @Composable () -> Unit = {
        Text("Clear all history", color = RedVibrant, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }

    internal val lambda_6: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Close", tint = TextMuted)
    }

    internal val lambda_7: @Composable () -> Unit = {
        Text("Power On", fontSize = 11.sp)
    }

    internal val lambda_8: Function2<Composer, Int, Unit> = composableLambdaInstance(602417169, false,
        `ComposableSingletons$HistoryDialogKt$10`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_9: Function2<Composer, Int, Unit> = composableLambdaInstance(-1139806672, false,
        `ComposableSingletons$HistoryDialogKt$11`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_10: Function2<Composer, Int, Unit> = composableLambdaInstance(1412936783, false,
        `ComposableSingletons$HistoryDialogKt$2`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * Unlike the others, this takes a RowScope receiver first, so it fits only row-scoped slots
     * such as button content.
     */
    internal val lambda_11: Function3<RowScope, Composer, Int, Unit> = composableContent(composableLambdaInstance(1827432493, false,
        `ComposableSingletons$HistoryDialogKt$3`.INSTANCE))
}
