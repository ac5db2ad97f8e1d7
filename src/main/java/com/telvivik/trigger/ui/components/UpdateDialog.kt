/*
 * Renders a modal update prompt from a ReleaseInfo and the caller's DownloadState, and sends user
 * actions back through the onDownload, onInstall and onDismiss callbacks. The dialog keeps no
 * download state of its own, so progress only moves when the caller recomposes it with a new
 * downloadState value. While the state is Downloading, dismissal and both buttons are blocked and
 * a progress section appears. Failed shows its error text in red, and Completed turns the main
 * button into Install for the downloaded file. Any other state shows the Download button.
 */
package com.telvivik.trigger.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.telvivik.trigger.ui.theme.BgElevated
import com.telvivik.trigger.ui.theme.BorderDefault
import com.telvivik.trigger.ui.theme.BorderSubtle
import com.telvivik.trigger.ui.theme.GreenVibrant
import com.telvivik.trigger.ui.theme.RedVibrant
import com.telvivik.trigger.ui.theme.TextMuted
import com.telvivik.trigger.ui.theme.TextPrimary
import com.telvivik.trigger.ui.theme.TextSecondary
import com.telvivik.trigger.update.DownloadState
import com.telvivik.trigger.update.ReleaseInfo
import java.io.File

/**
 * currentVersion is shown with a "v" prefix added, while releaseInfo.tagName is shown exactly as
 * given. onInstall receives the File carried by the Completed state.
 */
@Composable
fun UpdateDialog(
    releaseInfo: ReleaseInfo,
    currentVersion: String,
    downloadState: DownloadState,
    onDownload: () -> Unit,
    onInstall: (File) -> Unit,
    onDismiss: () -> Unit
) {
    // Computed once per recomposition and reused to disable both buttons and to pick the progress
    // section, so all three stay consistent with the same state value.
    val isDownloading = downloadState is DownloadState.Downloading

    // The dialog cannot be dismissed while a download is running
    val dismiss: () -> Unit = remember(downloadState, onDismiss) {
        { if (downloadState !is DownloadState.Downloading) onDismiss() }
    }

    // Back presses and outside taps reach onDismiss only through the guarded dismiss lambda.
    // Because that lambda is keyed on downloadState, it is rebuilt on every state change and never
    // reads a stale state.
    Dialog(onDismissRequest = dismiss) {
        // The same 24.dp rounded shape is used for both clip and border, so the border follows the
        // clipped gradient corners exactly.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(24.dp))
                .background(
                    Brush.verticalGradient(
                        listOf(Color(0xFF0C1420), Color(0xFF070B12))
                    )
                )
                .border(1.dp, GreenVibrant.copy(alpha = 0.35f), RoundedCornerShape(24.dp))
                .padding(24.dp)
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Icon with glow ring
                Box(
                    modifier = Modifier
                        .size(60.dp)
                        .background(
                            brush = Brush.radialGradient(
                                listOf(GreenVibrant.copy(alpha = 0.22f), Color.Transparent)
                            ),
                            shape = CircleShape
                        )
                        .border(1.dp, GreenVibrant.copy(alpha = 0.45f), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.SystemUpdate,
                        contentDescription = "Update",
                        modifier = Modifier.size(28.dp),
                        tint = GreenVibrant
                    )
                }

                Spacer(Modifier.height(16.dp))

                Text(
                    text = "Update Available",
                    color = TextPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )

                Spacer(Modifier.height(6.dp))

                // Version chips
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // For currentVersion "1.2.0" this chip reads "v1.2.0". The target chip below
                    // adds no prefix, so any prefix in tagName is kept as it is.
                    Text(
                        text = "v$currentVersion",
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace,
                        color = TextMuted,
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(BgElevated)
                            .border(1.dp, BorderSubtle, RoundedCornerShape(8.dp))
                            .padding(horizontal = 8.dp, vertical = 3.dp)
                    )
                    Text(text = "→", color = GreenVibrant, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Text(
                        text = releaseInfo.tagName,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                        color = GreenVibrant,
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(GreenVibrant.copy(alpha = 0.12f))
                            .border(1.dp, GreenVibrant.copy(alpha = 0.4f), RoundedCornerShape(8.dp))
                            .padding(horizontal = 8.dp, vertical = 3.dp)
                    )
                    // A size of zero or below hides the chip instead of showing "0.0 MB".
                    if (releaseInfo.sizeBytes > 0) {
                        // Bytes are divided by 1024 twice, so 15,728,640 bytes becomes "15.0 MB".
                        // String.format uses the default locale, so the decimal separator can be a
                        // comma.
                        Text(
                            text = "%.1f MB".format(releaseInfo.sizeBytes / 1024.0 / 1024.0),
                            fontSize = 11.sp,
                            color = TextSecondary,
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(BgElevated)
                                .border(1.dp, BorderSubtle, RoundedCornerShape(8.dp))
                                .padding(horizontal = 6.dp, vertical = 3.dp)
                        )
                    }
                }

                Spacer(Modifier.height(16.dp))

                // "What's New" label
                Text(
                    text = "WHAT'S NEW",
                    color = TextMuted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 1.sp,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(6.dp))

                // Changelog
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 140.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(BgElevated)
                        .border(1.dp, BorderDefault, RoundedCornerShape(14.dp))
                        .padding(14.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    // A blank changelog, including one that is only whitespace, falls back to the
                    // fixed placeholder line. Otherwise surrounding blank lines are trimmed. The
                    // enclosing box caps the height at 140.dp and scrolls longer notes inside its
                    // padding.
                    Text(
                        text = if (releaseInfo.changelog.isNotBlank()) releaseInfo.changelog.trim()
                        else "• Performance improvements & new features.",
                        color = TextSecondary,
                        fontSize = 13.sp,
                        lineHeight = 18.sp
                    )
                }

                Spacer(Modifier.height(16.dp))

                // Download progress section
                if (isDownloading) {
                    // The if tests the separate isDownloading flag rather than downloadState
                    // itself, so Kotlin cannot smart-cast here. The explicit cast cannot fail
                    // because isDownloading was derived from this same parameter.
                    val downloading = downloadState as DownloadState.Downloading
                    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top
                        ) {
                            // The label depends only on bytesDownloaded. A state with 0 bytes
                            // reads "Connecting to server…" even if progressPercent is already
                            // above zero.
                            Text(
                                text = if (downloading.bytesDownloaded == 0L) "Connecting to server…" else "Downloading update…",
                                color = TextSecondary,
                                fontSize = 12.sp
                            )
                            // progressPercent is printed as given, for example 42 shows "42%". The
                            // value is not clamped.
                            Text(
                                text = "${downloading.progressPercent}%",
                                color = GreenVibrant,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        Spacer(Modifier.height(8.dp))
                        // The bar runs indeterminate only when both counters are zero. If either
                        // one is nonzero, it switches to the determinate bar driven by
                        // progressPercent.
                        if (downloading.bytesDownloaded == 0L && downloading.progressPercent == 0) {
                            LinearProgressIndicator(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(8.dp)
                                    .clip(RoundedCornerShape(4.dp)),
                                color = GreenVibrant,
                                trackColor = GreenVibrant.copy(alpha = 0.15f)
                            )
                        } else {
                            // This uses the LinearProgressIndicator overload that takes a lambda.
                            // The lambda is keyed on downloadState, so each new state captures its
                            // own percent. For example, progressPercent 42 yields 0.42f.
                            val progress = remember(downloadState) { { downloading.progressPercent / 100f } }
                            LinearProgressIndicator(
                                progress = progress,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(8.dp)
                                    .clip(RoundedCornerShape(4.dp)),
                                color = GreenVibrant,
                                trackColor = GreenVibrant.copy(alpha = 0.15f)
                            )
                        }
                        // When the total is known, both figures are shown. When only the received
                        // bytes are known, a downloaded-only line is shown. If both are zero, no
                        // byte text appears.
                        if (downloading.totalBytes > 0L) {
                            Spacer(Modifier.height(6.dp))
                            // For example, 5,242,880 of 20,971,520 bytes reads "5.0 / 20.0 MB".
                            // The unit is appended only once, after the total.
                            Text(
                                text = "%.1f".format(downloading.bytesDownloaded / 1024.0 / 1024.0) +
                                        " / " +
                                        "%.1f MB".format(downloading.totalBytes / 1024.0 / 1024.0),
                                color = TextMuted,
                                fontSize = 11.sp
                            )
                        } else if (downloading.bytesDownloaded > 0L) {
                            Spacer(Modifier.height(6.dp))
                            // With an unknown total, 3,145,728 bytes reads "3.0 MB downloaded".
                            Text(
                                text = "%.1f MB downloaded".format(downloading.bytesDownloaded / 1024.0 / 1024.0),
                                color = TextMuted,
                                fontSize = 11.sp
                            )
                        }
                    }
                } else if (downloadState is DownloadState.Failed) {
                    // Here the condition tests downloadState directly, so the smart cast to Failed
                    // gives access to error without a cast. The buttons stay enabled, letting the
                    // user retry or leave.
                    Text(
                        text = downloadState.error,
                        color = RedVibrant,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(vertical = 4.dp)
                    )
                }

                Spacer(Modifier.height(20.dp))

                // Buttons
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // This button calls onDismiss directly rather than through the guarded lambda.
                    // The enabled flag keeps the same rule: it cannot be pressed while a download
                    // is running.
                    TextButton(
                        onClick = onDismiss,
                        enabled = !isDownloading,
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(14.dp))
                            .background(BgElevated)
                            .border(1.dp, BorderDefault, RoundedCornerShape(14.dp)),
                        content = UpdateDialogSlots.laterButtonContent
                    )

                    // The lambda is keyed on downloadState and both callbacks, so a click after
                    // completion installs the file from the current Completed state, not from an
                    // earlier one.
                    val onAction: () -> Unit = remember(downloadState, onInstall, onDownload) {
                        {
                            // Only Completed leads to install. Failed and every other
                            // non-Completed state call onDownload, which makes the same button the
                            // retry action after a failure.
                            if (downloadState is DownloadState.Completed) onInstall(downloadState.file)
                            else onDownload()
                        }
                    }
                    // The weights 1f and 1.3f split the row's width between the buttons after the
                    // 10.dp gap. The main button gets about 57% of that width.
                    Button(
                        onClick = onAction,
                        enabled = !isDownloading,
                        modifier = Modifier.weight(1.3f),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = GreenVibrant.copy(alpha = 0.2f),
                            contentColor = GreenVibrant
                        )
                    ) {
                        // The label is chosen by the same Completed check as onAction, so the text
                        // always matches what a click does.
                        Text(
                            text = if (downloadState is DownloadState.Completed) "Install" else "Download",
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
        }
    }
}
