/*
 * Renders a dashboard for one configured server. It polls a SysPulse client for live status and
 * scheduled tasks, and lets the user operate, schedule or cancel service actions. The endpoint and
 * secret are resolved from the device (and, for the URL, the node status). A LaunchedEffect then
 * calls refreshData every three seconds while polling is on. refreshData writes results into
 * remembered state, and that state drives the status bar, error card, resource cards, task panel
 * and filtered service list. Service actions go through handleServiceOperation, which routes STOP
 * through the biometric callback when one is supplied, and each successful operation or
 * cancellation triggers another refresh.
 */
package com.telvivik.trigger.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvivik.trigger.data.model.DeviceConfig
import com.telvivik.trigger.data.model.ScheduledTask
import com.telvivik.trigger.data.model.ServiceOperation
import com.telvivik.trigger.data.model.SysPulseStatus
import com.telvivik.trigger.data.model.SysServiceInfo
import com.telvivik.trigger.network.NodeStatus
import com.telvivik.trigger.network.SysPulseClient
import com.telvivik.trigger.network.TriggerAction
import com.telvivik.trigger.ui.components.CpuCard
import com.telvivik.trigger.ui.components.DisksCard
import com.telvivik.trigger.ui.components.RamCard
import com.telvivik.trigger.ui.components.ScheduleServiceDialog
import com.telvivik.trigger.ui.components.ScheduledTaskCard
import com.telvivik.trigger.ui.components.ServiceCard
import com.telvivik.trigger.ui.theme.AmberVibrant
import com.telvivik.trigger.ui.theme.BgCard
import com.telvivik.trigger.ui.theme.BgElevated
import com.telvivik.trigger.ui.theme.BgSurface
import com.telvivik.trigger.ui.theme.BorderSubtle
import com.telvivik.trigger.ui.theme.GreenVibrant
import com.telvivik.trigger.ui.theme.RedVibrant
import com.telvivik.trigger.ui.theme.TextMuted
import com.telvivik.trigger.ui.theme.TextPrimary
import com.telvivik.trigger.ui.theme.TextSecondary
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Callers supply the device and its last known node status. Leaving onTriggerPowerAction null
 * hides the power-on button, and leaving onRequireBiometric null lets STOP run without a prompt.
 */
@Composable
fun DashboardScreen(
    device: DeviceConfig,
    nodeStatus: NodeStatus?,
    onBack: () -> Unit,
    onTriggerPowerAction: ((TriggerAction) -> Unit)? = null,
    onRequireBiometric: ((String, String, () -> Unit) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Kept across recompositions so every fetch, operation and cancel on this screen goes through
    // one client instance.
    val client = remember { SysPulseClient() }
    
    // Recomputed only when the device or node status changes. A blank result is treated everywhere
    // below as no endpoint: the polling loop never starts and the error card explains why.
    val effectiveUrl = remember(device, nodeStatus) {
        client.resolveBaseUrl(device, nodeStatus)
    }
    // Keyed only on device, so a change in node status alone reuses the cached secret.
    val effectiveSecret = remember(device) {
        client.resolveSecretKey(device)
    }

    // Null until the first successful status fetch. After that it is only replaced by a newer
    // success and never cleared by a failure, so the cards keep the last good reading.
    var pulseStatus by remember { mutableStateOf<SysPulseStatus?>(null) }
    // Replaced only on a successful task fetch; a failed fetch leaves the previous list on screen.
    var scheduledTasks by remember { mutableStateOf<List<ScheduledTask>>(emptyList()) }
    // Starts true so the error card stays hidden and the refresh button shows a spinner until the
    // first status response arrives, whether success or failure.
    var isLoading by remember { mutableStateOf(true) }
    // Both a key of the polling effect and the source of the POLL label. Toggling it restarts the
    // effect, which then either loops or exits at once.
    var isPollingActive by remember { mutableStateOf(true) }
    // Set on a blank endpoint or on a failed fetch while no status exists yet, and cleared by any
    // successful status fetch.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Non-null while the schedule dialog is open. It is set by a service card's schedule action
    // and cleared on dismiss, or on confirm just before handleServiceOperation runs with the
    // chosen operation and delay.
    var serviceToSchedule by remember { mutableStateOf<SysServiceInfo?>(null) }

    // Search & Filter state
    var searchQuery by remember { mutableStateOf("") }
    // Compared by exact string in the service filter below; any value other than RUNNING or
    // STOPPED shows every service.
    var filterMode by remember { mutableStateOf("ALL") } // ALL, RUNNING, STOPPED

    // Captured for the toasts raised from client callbacks.
    val context = LocalContext.current

    // Data refresh function
    fun refreshData(showLoading: Boolean = false) {
        // A blank endpoint short-circuits: no request is made, and the message set here is the one
        // the error card shows.
        if (effectiveUrl.isBlank()) {
            isLoading = false
            errorMessage = "No SysPulse API endpoint configured or detected for this server."
            return
        }
        // Only the manual refresh passes true. Polling ticks and post-action refreshes use the
        // default false, so the header keeps its refresh icon during routine updates.
        if (showLoading) isLoading = true

        // Each callback updates only its own state, so the status result and the task result do
        // not depend on each other or on their order of arrival.
        client.fetchStatus(effectiveUrl, effectiveSecret) { result ->
            isLoading = false
            // A success clears any earlier error, so stale error text cannot outlive a recovered
            // connection.
            result.onSuccess {
                pulseStatus = it
                errorMessage = null
            }.onFailure {
                // Only show error if we have no status at all
                if (pulseStatus == null) {
                    // Falls back to a message naming the URL when the exception carries no
                    // localized message.
                    errorMessage = it.localizedMessage ?: "Unable to connect to SysPulse at $effectiveUrl"
                }
            }
        }

        // Task fetch failures are ignored entirely; this call produces no error text or toast.
        client.fetchTasks(effectiveUrl, effectiveSecret) { result ->
            result.onSuccess {
                scheduledTasks = it
            }
        }
    }

    // Runs an operation immediately, or delayed when delaySec is given. The client call is wrapped
    // in executeCall so it can either run at once or be handed to the biometric callback to run
    // after authentication.
    fun handleServiceOperation(
        svc: SysServiceInfo,
        operation: ServiceOperation,
        delaySec: Long? = null
    ) {
        // Example for timeStr: delaySec 600 gives " in 10m", 90 gives " in 1m" by integer
        // division, and null or 0 gives no suffix.
        val executeCall = {
            val timeStr = if (delaySec != null && delaySec > 0) " in ${delaySec / 60}m" else ""
            Toast.makeText(context, "Executing ${operation.displayName} on ${svc.name}$timeStr...", Toast.LENGTH_SHORT).show()
            client.operateService(effectiveUrl, effectiveSecret, svc.name, operation, delaySec) { res ->
                res.onSuccess { msg ->
                    Toast.makeText(context, "Success: $msg", Toast.LENGTH_SHORT).show()
                    // Refreshes without the spinner so the service card can show the new state
                    // before the next poll tick.
                    refreshData()
                }.onFailure {
                    // Failures only toast. State is left untouched, and a later poll shows the
                    // service's actual state.
                    Toast.makeText(context, "Control failed: ${it.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }

        // Biometric Gate on Stop Action
        if (operation == ServiceOperation.STOP && onRequireBiometric != null) {
            // From here the biometric callback owns executeCall; unless that callback invokes it,
            // no request is sent.
            onRequireBiometric("Confirm Stop ${svc.name.uppercase()}", "Authenticate to stop ${svc.unit}", executeCall)
        } else {
            // Every other operation, and STOP when no biometric callback is supplied, runs
            // immediately.
            executeCall()
        }
    }

    // Periodic Polling Timer (every 3 seconds)
    LaunchedEffect(effectiveUrl, effectiveSecret, isPollingActive) {
        // A blank URL never enters the loop. refreshData's blank branch is run once, so loading
        // ends and the error card shows.
        if (effectiveUrl.isBlank()) return@LaunchedEffect refreshData()
        // refreshData reads state through remembered MutableState holders, so this loop sees
        // current values even though it keeps the closure from the composition that launched it.
        // When isPollingActive turns false the effect restarts: the old run is cancelled and the
        // new run skips the loop.
        while (isActive && isPollingActive) {
            // Routine ticks never set isLoading, so only the first response or a manual refresh
            // changes the spinner.
            refreshData(showLoading = false)
            // Matches the "3s" label shown in the status bar.
            delay(3000L)
        }
    }

    // Schedule Service Dialog
    serviceToSchedule?.let { info ->
        ScheduleServiceDialog(
            info = info,
            onConfirm = { operation, delaySec ->
                val targetInfo = serviceToSchedule!!
                serviceToSchedule = null
                handleServiceOperation(targetInfo, operation, delaySec)
            },
            onDismiss = {
                serviceToSchedule = null
            }
        )
    }

    // A fixed header sits above a scrolling body, so back, pause and refresh stay reachable while
    // the cards scroll.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(BgSurface)
    ) {
        // Header Section
        Row(modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Back navigation is left entirely to the caller.
            IconButton(onClick = onBack, modifier = Modifier.size(36.dp)) {
                Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "Back", modifier = Modifier.size(18.dp), tint = TextPrimary)
            }
            Spacer(modifier = Modifier.width(6.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "${device.name} • DASHBOARD",
                    color = TextPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                    letterSpacing = 0.5.sp
                )
                // Shows the resolved endpoint, or an offline label when none was resolved.
                Text(
                    text = if (effectiveUrl.isNotBlank()) effectiveUrl else "SysPulse API Offline",
                    color = TextMuted,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1
                )
            }
            
            // Polling toggle
            IconButton(
                onClick = { isPollingActive = !isPollingActive },
                modifier = Modifier.size(34.dp)
            ) {
                // The icon shows what a tap will do: pause while polling, play while paused.
                Icon(
                    imageVector = if (isPollingActive) Icons.Default.Pause else Icons.Default.PlayArrow,
                    contentDescription = if (isPollingActive) "Pause Polling" else "Resume Polling",
                    tint = if (isPollingActive) GreenVibrant else TextMuted,
                    modifier = Modifier.size(20.dp)
                )
            }
            
            // Manual Refresh
            IconButton(
                onClick = { refreshData(true) },
                modifier = Modifier.size(34.dp)
            ) {
                // The spinner replaces the icon while isLoading is true, which covers the initial
                // load and manual refreshes; the button stays clickable throughout.
                if (isLoading) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), color = GreenVibrant, strokeWidth = 2.dp)
                } else {
                    Icon(imageVector = Icons.Default.Refresh, contentDescription = "Refresh", tint = TextSecondary, modifier = Modifier.size(20.dp))
                }
            }
        }

        // Scrollable dashboard contents
        val scrollState = rememberScrollState()
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
        // Copied to a local val so the null checks below smart-cast, which the delegated state
        // property does not allow.
        val liveStatus = pulseStatus
        if (liveStatus != null) {
            // Real-time Status bar
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(Brush.horizontalGradient(listOf(BgCard, BgElevated)))
                    .border(1.dp, BorderSubtle, RoundedCornerShape(16.dp))
                    .padding(horizontal = 14.dp, vertical = 10.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // This dot is always green because the bar only exists once a status has
                        // been received.
                        Box(modifier = Modifier
                            .size(8.dp)
                            .background(GreenVibrant, CircleShape))
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = "UPTIME",
                            color = TextMuted,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.sp
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                        Text(
                            text = liveStatus.uptime,
                            color = GreenVibrant,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(text = "POLL", color = TextMuted, fontSize = 10.sp)
                        Spacer(modifier = Modifier.width(4.dp))
                        // Reflects the local polling flag only, not whether the last request
                        // succeeded.
                        Text(
                            text = if (isPollingActive) "3s" else "PAUSED",
                            color = if (isPollingActive) GreenVibrant else AmberVibrant,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }
            }
        }

        // Error State
        if (liveStatus == null && !isLoading) {
            // Shown only when no status has ever arrived and no load is in flight. Once any status
            // exists, later failures never bring this card back.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(BgCard)
                    .border(1.dp, BorderSubtle, RoundedCornerShape(20.dp))
                    .padding(24.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Icon(
                        imageVector = Icons.Default.CloudOff,
                        contentDescription = null,
                        modifier = Modifier.size(48.dp),
                        tint = RedVibrant
                    )
                    Text(
                        text = "SysPulse Daemon Unreachable",
                        color = TextPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = errorMessage ?: "The server may be powered off or SysPulse is not running at $effectiveUrl.",
                        color = TextSecondary,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(horizontal = 8.dp)
                    )
                    
                    // Power-on is offered only when the caller supplied a power handler and the
                    // node is unknown or reported offline. An online node whose daemon is
                    // unreachable gets no button.
                    if (onTriggerPowerAction != null) {
                        if (nodeStatus == null || !nodeStatus.isOnline) {
                            Spacer(modifier = Modifier.height(6.dp))
                            Button(
                                onClick = { onTriggerPowerAction(TriggerAction.POWER_ON) },
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = GreenVibrant)
                            ) {
                                Icon(imageVector = Icons.Default.PowerSettingsNew, contentDescription = null, modifier = Modifier.size(14.dp), tint = BgSurface)
                                Spacer(modifier = Modifier.width(6.dp))
                                Text("Wake up server via Power ON", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = BgSurface)
                            }
                        }
                    }
                }
            }
        }

        // Real-Time Resource Cards
        if (liveStatus != null) {
            // CPU and RAM cards are drawn from every status, while disks depend on the list below.
            CpuCard(cpu = liveStatus.cpu)
            RamCard(ram = liveStatus.ram)
            // The disks card is omitted when the status reports no disks.
            if (liveStatus.disk.isNotEmpty()) {
                DisksCard(disks = liveStatus.disk)
            }
        }

        // Active Scheduled Tasks Panel
        if (scheduledTasks.isNotEmpty()) {
            // Reached only when the task list is non-empty, so the panel stays hidden before the
            // first successful task fetch.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Default.Schedule,
                        contentDescription = null,
                        tint = AmberVibrant,
                        modifier = Modifier.size(16.dp)
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = "ACTIVE SCHEDULED TASKS",
                        color = TextPrimary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.sp
                    )
                    Spacer(modifier = Modifier.weight(1f))
                    Text(
                        text = "${scheduledTasks.size} Pending",
                        color = AmberVibrant,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }

                // Each card cancels by the task's taskId. On success a refresh removes the task
                // from the list; on failure the list is left unchanged.
                scheduledTasks.forEach { task ->
                    ScheduledTaskCard(
                        task = task,
                        onCancel = { t ->
                            client.cancelTask(effectiveUrl, effectiveSecret, t.taskId) { res ->
                                res.onSuccess {
                                    Toast.makeText(context, "Cancelled Task: ${t.operation}", Toast.LENGTH_SHORT).show()
                                    refreshData()
                                }.onFailure {
                                    Toast.makeText(context, "Failed to cancel task: ${it.message}", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    )
                }
            }
        }

        // Services Section
        if (liveStatus != null && liveStatus.services.isNotEmpty()) {
            // Needs both a status and at least one service, so an empty service list also hides
            // the header, search box and filters.
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "SYSTEMD SERVICES",
                        color = TextPrimary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.sp
                    )
                    Spacer(modifier = Modifier.weight(1f))
                    // Example: services with active flags true, false, true give "2 / 3 Running".
                    // The count ignores the current search and filter.
                    val activeCount = liveStatus.services.count { it.active }
                    Text(
                        text = "$activeCount / ${liveStatus.services.size} Running",
                        color = GreenVibrant,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }

                // Search & Filter box
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Typing updates searchQuery, which recomputes the filtered list on the next
                    // recomposition; nothing is sent to the server.
                    OutlinedTextField(
                        value = searchQuery,
                        onValueChange = { searchQuery = it },
                        modifier = Modifier
                            .weight(1f)
                            .height(48.dp),
                        placeholder = { Text("Search apps...", fontSize = 12.sp, color = TextMuted) },
                        leadingIcon = { Icon(imageVector = Icons.Default.Search, contentDescription = "Search", modifier = Modifier.size(14.dp), tint = TextMuted) },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = TextPrimary,
                            unfocusedTextColor = TextPrimary,
                            cursorColor = GreenVibrant,
                            focusedBorderColor = GreenVibrant,
                            unfocusedBorderColor = BorderSubtle
                        )
                    )

                    // These labels are also the stored filterMode values, so renaming one means
                    // changing the when branches below as well.
                    listOf("ALL", "RUNNING", "STOPPED").forEach { mode ->
                        val isSelected = filterMode == mode
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(10.dp))
                                .background(if (isSelected) GreenVibrant.copy(alpha = 0.2f) else BgElevated)
                                .border(1.dp, if (isSelected) GreenVibrant else BorderSubtle, RoundedCornerShape(10.dp))
                                .clickable { filterMode = mode }
                                .padding(9.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = mode,
                                color = if (isSelected) GreenVibrant else TextSecondary,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }

                // List filtered services
                val filteredServices = liveStatus.services.filter { svc ->
                    val matchesQuery = searchQuery.isBlank() || 
                        svc.name.contains(searchQuery, ignoreCase = true) || 
                        svc.unit.contains(searchQuery, ignoreCase = true)
                    
                    // Example: query "ngin" with RUNNING keeps an active service whose name or
                    // unit contains "nginx" in any case, and drops a stopped one. A blank query
                    // matches every service.
                    val matchesFilter = when (filterMode) {
                        "RUNNING" -> svc.active
                        "STOPPED" -> !svc.active
                        else -> true
                    }
                    matchesQuery && matchesFilter
                }

                // Shown whenever search and filter together leave nothing; the message quotes only
                // the search text.
                if (filteredServices.isEmpty()) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 18.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "No services matching '$searchQuery'",
                            color = TextMuted,
                            fontSize = 13.sp
                        )
                    }
                } else {
                    // Operate calls handleServiceOperation with no delay. Schedule only sets
                    // serviceToSchedule, which opens the dialog at the top of this function on the
                    // next recomposition.
                    filteredServices.forEach { svc ->
                        ServiceCard(
                            info = svc,
                            onOperate = { s, op ->
                                handleServiceOperation(s, op)
                            },
                            onSchedule = { s ->
                                serviceToSchedule = s
                            }
                        )
                    }
                }
            }
        }

        // Bottom space keeps the last card clear of the end of the scrollable area.
        Spacer(modifier = Modifier.height(24.dp))
        }
    }
}
