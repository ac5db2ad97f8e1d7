/*
 * Provides MetricCard, a titled rounded shell, and UsageRow, a label, a detail and a progress bar,
 * and composes them into CPU, RAM and disk cards. usageColor maps one percentage to the colour of
 * both the detail text and the bar, so they always match. Percentages come in from the metric
 * objects and are not computed here.
 */
package com.telvivik.trigger.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvivik.trigger.data.model.CpuMetrics
import com.telvivik.trigger.data.model.DiskMetrics
import com.telvivik.trigger.data.model.RamMetrics
import com.telvivik.trigger.ui.theme.AmberVibrant
import com.telvivik.trigger.ui.theme.BgCard
import com.telvivik.trigger.ui.theme.BgElevated
import com.telvivik.trigger.ui.theme.BorderSubtle
import com.telvivik.trigger.ui.theme.GreenVibrant
import com.telvivik.trigger.ui.theme.RedVibrant
import com.telvivik.trigger.ui.theme.TextMuted
import com.telvivik.trigger.ui.theme.TextPrimary

/** Green below 60 %, amber below 85 %, red above. */
private fun usageColor(pct: Double): Color = when {
    // 59.9 is green, 60 to 84.9 amber, 85 and up red; NaN fails both comparisons and so is red.
    pct < 60 -> GreenVibrant
    pct < 85 -> AmberVibrant
    else -> RedVibrant
}

/**
 * Content sits in the same Column as the title, so its children stack below it with 8dp spacing.
 */
@Composable
internal fun MetricCard(title: String, content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(BgCard)
            .border(1.dp, BorderSubtle, RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(title, color = TextMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
        content()
    }
}

@Composable
internal fun UsageRow(label: String, detail: String, pct: Double) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = TextPrimary, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
        Text(detail, color = usageColor(pct), fontSize = 12.sp, fontFamily = FontFamily.Monospace)
    }
    // pct is on a 0 to 100 scale; the clamp draws 120 as a full bar and -5 as empty while the text
    // still shows the raw number.
    LinearProgressIndicator(
        progress = { (pct / 100.0).toFloat().coerceIn(0f, 1f) },
        modifier = Modifier.fillMaxWidth(),
        color = usageColor(pct),
        trackColor = BgElevated
    )
}

@Composable
fun CpuCard(cpu: CpuMetrics) {
    MetricCard("CPU") {
        // "%.1f%%" turns 42.36 into "42.4%"; format uses the default locale, so the decimal
        // separator may be a comma.
        UsageRow("${cpu.cores} cores", "%.1f%%".format(cpu.pct), cpu.pct)
        if (cpu.load.isNotEmpty()) {
            // Hidden when load is empty; values 0.5 and 1.25 read "Load 0.50 1.25".
            Text("Load ${cpu.load.joinToString(" ") { "%.2f".format(it) }}", color = TextMuted, fontSize = 11.sp)
        }
    }
}

@Composable
fun RamCard(ram: RamMetrics) {
    MetricCard("RAM") {
        // The MB figures and the percentage are shown as given; the percentage is not derived from
        // them here.
        UsageRow("${ram.usedMb} / ${ram.totalMb} MB", "%.1f%%".format(ram.pct), ram.pct)
    }
}

@Composable
fun DisksCard(disks: List<DiskMetrics>) {
    MetricCard("DISKS") {
        // One row per disk; an empty list leaves only the card title.
        disks.forEach { disk ->
            UsageRow(disk.mount, "%.1f / %.1f GB".format(disk.usedGb, disk.totalGb), disk.pct)
        }
    }
}
