package com.telvivik.trigger.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.telvivik.trigger.ui.theme.GreenVibrant
import com.telvivik.trigger.ui.theme.TextMuted
import com.telvivik.trigger.ui.theme.TextPrimary

// Contents behind `ComposableSingletons$HistoryDialogKt`'s wrapped lambdas, one holder each.

/** lambda_1: icon of the button that opens the clear menu. */
class `ComposableSingletons$HistoryDialogKt$1` {
    companion object {
        val INSTANCE: @Composable () -> Unit = {
            Icon(Icons.Default.DeleteSweep, contentDescription = "Clear history", tint = TextMuted)
        }
    }
}

/** lambda_10: label of the "Failed only" chip. */
class `ComposableSingletons$HistoryDialogKt$2` {
    companion object {
        val INSTANCE: @Composable () -> Unit = { Text("Failed only", fontSize = 11.sp) }
    }
}

/** lambda_11: content of the button that clears the filters in the empty state. */
class `ComposableSingletons$HistoryDialogKt$3` {
    companion object {
        private val content: @Composable RowScope.() -> Unit = {
            Text("Clear filters", color = GreenVibrant, fontWeight = FontWeight.Bold)
        }

        // A plain Function3: the runtime casts a wrapped block with Kotlin's arity check, which
        // reads a ComposableLambda as a Function2.
        val INSTANCE: (RowScope, Composer, Int) -> Unit = { scope, composer, changed ->
            composableContent<(RowScope, Composer, Int) -> Unit>(content)(scope, composer, changed)
        }
    }
}

/** lambda_2: "Clear older than 24 hours" menu text. */
class `ComposableSingletons$HistoryDialogKt$4` {
    companion object {
        val INSTANCE: @Composable () -> Unit = { Text("Clear older than 24 hours", color = TextPrimary, fontSize = 13.sp) }
    }
}

/** lambda_3: "Clear older than 7 days" menu text. */
class `ComposableSingletons$HistoryDialogKt$5` {
    companion object {
        val INSTANCE: @Composable () -> Unit = { Text("Clear older than 7 days", color = TextPrimary, fontSize = 13.sp) }
    }
}

/** lambda_8: label of the "Reboot" chip. */
class `ComposableSingletons$HistoryDialogKt$10` {
    companion object {
        val INSTANCE: @Composable () -> Unit = { Text("Reboot", fontSize = 11.sp) }
    }
}

/** lambda_9: label of the "Shutdown" chip. */
class `ComposableSingletons$HistoryDialogKt$11` {
    companion object {
        val INSTANCE: @Composable () -> Unit = { Text("Shutdown", fontSize = 11.sp) }
    }
}
