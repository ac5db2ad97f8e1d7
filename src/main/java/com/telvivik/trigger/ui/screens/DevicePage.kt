/*
 * Renders one device either as a dashboard or as a scrolling page, chosen by a flag remembered per
 * device id. The page shows a header with refresh and a menu, and an animated status card built
 * from the NodeStatus passed in. It also shows an optional error row, three buttons that report a
 * TriggerAction to the caller, and a SysPulse glance this composable fetches itself. Editing and
 * deleting open dialogs driven by local flags, and the changed or removed device goes back through
 * onUpdateDevice and onDeleteDevice.
 */
package com.telvivik.trigger.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvivik.trigger.data.model.DeviceConfig
import com.telvivik.trigger.data.model.SysPulseStatus
import com.telvivik.trigger.network.NodeStatus
import com.telvivik.trigger.network.SysPulseClient
import com.telvivik.trigger.network.TriggerAction
import com.telvivik.trigger.ui.components.HugeActionButton
import com.telvivik.trigger.ui.theme.BgCard
import com.telvivik.trigger.ui.theme.BorderSubtle
import com.telvivik.trigger.ui.theme.GreenVibrant
import com.telvivik.trigger.ui.theme.PowerOffBorder
import com.telvivik.trigger.ui.theme.PowerOffGradient
import com.telvivik.trigger.ui.theme.PowerOnBorder
import com.telvivik.trigger.ui.theme.PowerOnGradient
import com.telvivik.trigger.ui.theme.RebootBorder
import com.telvivik.trigger.ui.theme.RebootGradient
import com.telvivik.trigger.ui.theme.RedVibrant
import com.telvivik.trigger.ui.theme.StatusOfflineText
import com.telvivik.trigger.ui.theme.StatusOnlineText
import com.telvivik.trigger.ui.theme.TextMuted
import com.telvivik.trigger.ui.theme.TextPrimary
import com.telvivik.trigger.ui.theme.TextSecondary

/**
 * One device's page: its status, the three power actions, the SysPulse glance, and a menu with
 * edit, sync and delete. The dashboard replaces the page while it is open.
 */
@Composable
fun DevicePage(
    device: DeviceConfig,
    isLoading: Boolean,
    status: NodeStatus?,
    isCheckingStatus: Boolean,
    errorMessage: String?,
    isErrorActive: Boolean?,
    onResetErrorStatus: () -> Unit,
    onRefreshStatus: () -> Unit,
    onActionClick: (TriggerAction) -> Unit,
    onDeleteDevice: (DeviceConfig) -> Unit,
    onSyncDevice: () -> Unit = DevicePageNoop,
    onUpdateDevice: (DeviceConfig) -> Unit = DeviceConfigNoop,
    onRequestBiometric: (String, String, () -> Unit) -> Unit
) {
    // Keyed by device.id, so moving to a different device resets the flag to false and an open
    // dashboard does not carry over.
    val showDashboard = remember(device.id) { mutableStateOf(false) }
    if (showDashboard.value) {
        DashboardScreen(
            device = device,
            nodeStatus = status,
            onBack = { showDashboard.value = false },
            onTriggerPowerAction = onActionClick,
            onRequireBiometric = onRequestBiometric
        )
        // Returning early takes everything below out of composition. The menu and dialog flags,
        // the glance states and the glance effect are dropped while the dashboard shows. They are
        // created afresh, with a new glance fetch, when onBack clears the flag.
        return
    }

    // Unlike the glance states below, these flags are not keyed by device; each one only decides
    // whether its menu or dialog is composed.
    val showMenu = remember { mutableStateOf(false) }
    val showEditDialog = remember { mutableStateOf(false) }
    val showDeleteConfirm = remember { mutableStateOf(false) }

    // SysPulse glance: one fetch per device and reported address
    val client = remember { SysPulseClient() }
    val glanceStatus = remember(device.id) { mutableStateOf<SysPulseStatus?>(null) }
    val glanceLoading = remember(device.id) { mutableStateOf(false) }
    // Recomputed on every recomposition, so a new status can change the address. A blank result
    // means SysPulse is not configured, and no fetch starts.
    val glanceUrl = client.resolveBaseUrl(device, status)
    // Restarts whenever the resolved address or the device's SysPulse secret changes. The effect
    // only sets loading and starts the request, handing both states to the handler to write the
    // outcome. The previous glance is not cleared first, so old numbers stay visible during a
    // refetch.
    LaunchedEffect(glanceUrl, device.syspulseSecretKey) {
        if (glanceUrl.isNotBlank()) {
            glanceLoading.value = true
            client.fetchStatus(glanceUrl, client.resolveSecretKey(device), GlanceResultHandler(glanceStatus, glanceLoading))
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(device.name, color = TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text("node: ${device.node}", color = TextSecondary, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
            }
            IconButton(onClick = onRefreshStatus) {
                Icon(Icons.Default.Refresh, contentDescription = "Refresh status", tint = TextSecondary)
            }
            Box {
                IconButton(onClick = { showMenu.value = true }) {
                    Icon(Icons.Default.MoreVert, contentDescription = "Device menu", tint = TextSecondary)
                }
                DropdownMenu(expanded = showMenu.value, onDismissRequest = { showMenu.value = false }) {
                    DropdownMenuItem(text = { Text("Edit") }, onClick = OpenEditFromMenuAction(showMenu, showEditDialog))
                    DropdownMenuItem(text = { Text("Sync") }, onClick = { showMenu.value = false; onSyncDevice() })
                    DropdownMenuItem(text = { Text("Delete") }, onClick = OpenDeleteFromMenuAction(showMenu, showDeleteConfirm))
                }
            }
        }

        // Status card: checking, online or offline, with what the status endpoint reported
        val statusKey = Triple(isCheckingStatus, status?.isOnline == true, status?.statusText ?: "")
        // Animates only when the checking flag, the online flag or the status text changes. For
        // example, a null status while not checking gives (false, false, "") and shows UNKNOWN in
        // the muted colour. The detail lines below read status directly, so they change without a
        // transition.
        AnimatedContent(targetState = statusKey, transitionSpec = DeviceEditTransform, label = "status") { (checking, online, text) ->
            Column(
                modifier = cardModifier
            ) {
                // Checking takes precedence, then a missing status. Otherwise the reported text is
                // shown in the online or offline colour.
                Text(
                    when {
                        checking -> "CHECKING..."
                        status == null -> "UNKNOWN"
                        else -> text
                    },
                    color = if (checking || status == null) TextMuted else if (online) StatusOnlineText else StatusOfflineText,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
                // Each detail line is composed only when the status carries that value.
                status?.ip?.let { Text("IP $it", color = TextSecondary, fontSize = 12.sp) }
                status?.uptime?.let { Text("Uptime $it", color = TextSecondary, fontSize = 12.sp) }
                status?.onSinceIst?.let { Text("On since $it", color = TextSecondary, fontSize = 12.sp) }
                status?.lastActiveAgo?.let { Text("Last active $it", color = TextSecondary, fontSize = 12.sp) }
                status?.lastActiveIst?.let { Text("Last active at $it", color = TextSecondary, fontSize = 12.sp) }
            }
        }

        // A true isErrorActive shows the text in red, while false or null shows it in green.
        // Dismiss only calls onResetErrorStatus, and the row goes away once the caller passes a
        // null message.
        if (errorMessage != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(errorMessage, color = if (isErrorActive == true) RedVibrant else GreenVibrant, fontSize = 12.sp, modifier = Modifier.weight(1f))
                TextButton(onClick = onResetErrorStatus) { Text("Dismiss", color = TextMuted) }
            }
        }

        // All three buttons get the same isLoading, and each click only reports its TriggerAction.
        // Shutdown maps to POWER_OFF and reuses the power icon.
        HugeActionButton("Power On", "Wake ${device.node}", PowerOnGradient, PowerOnBorder, Icons.Default.PowerSettingsNew, isLoading) {
            onActionClick(TriggerAction.POWER_ON)
        }
        HugeActionButton("Reboot", "Restart ${device.node}", RebootGradient, RebootBorder, Icons.Default.RestartAlt, isLoading) {
            onActionClick(TriggerAction.REBOOT)
        }
        HugeActionButton("Shutdown", "Power off ${device.node}", PowerOffGradient, PowerOffBorder, Icons.Default.PowerSettingsNew, isLoading) {
            onActionClick(TriggerAction.POWER_OFF)
        }

        // SysPulse glance and the way into the dashboard
        Column(
            modifier = cardModifier
        ) {
            // The checks run in order. An unconfigured address wins even over an old glance, and
            // the loading text shows only while no earlier glance exists. Otherwise no glance
            // reads as unreachable. With cpu.pct 42.6 and ram.pct 17.2 the line starts "CPU 43% •
            // RAM 17%".
            val glance = glanceStatus.value
            Text(
                when {
                    glanceUrl.isBlank() -> "SysPulse not configured"
                    glanceLoading.value && glance == null -> "SysPulse: loading..."
                    glance == null -> "SysPulse unreachable"
                    else -> "CPU %.0f%% • RAM %.0f%% • up %s".format(glance.cpu.pct, glance.ram.pct, glance.uptime)
                },
                color = TextSecondary,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace
            )
            // Only sets the remembered flag; on the next composition the early return swaps the
            // whole page for the dashboard.
            TextButton(onClick = { showDashboard.value = true }) { Text("Open Dashboard", color = GreenVibrant) }
        }
    }

    // The edit dialog leaves composition when its flag turns false. Each opening therefore seeds
    // its fields from the current device.
    if (showEditDialog.value) {
        EditDeviceDialog(device, onUpdateDevice, showEditDialog)
    }

    if (showDeleteConfirm.value) {
        // Dismissal and Cancel both use the same action type; only the confirm button is given
        // onDeleteDevice and the device.
        AlertDialog(
            onDismissRequest = DismissDeleteConfirmAction(showDeleteConfirm),
            title = { Text("Delete ${device.name}?") },
            text = { Text("The device and its endpoints are removed from this phone.") },
            confirmButton = {
                TextButton(onClick = DeleteDeviceAction(onDeleteDevice, device, showDeleteConfirm)) { Text("Delete", color = RedVibrant) }
            },
            dismissButton = {
                TextButton(onClick = DismissDeleteConfirmAction(showDeleteConfirm)) { Text("Cancel") }
            }
        )
    }
}

/**
 * Built once at file level and shared by the status and glance cards. The background and the
 * border use the same 16 dp rounded shape, so the outline follows the fill.
 */
private val cardModifier = Modifier
    .fillMaxWidth()
    .background(BgCard, RoundedCornerShape(16.dp))
    .border(1.dp, BorderSubtle, RoundedCornerShape(16.dp))
    .padding(14.dp)

/**
 * Offers only the name, node, R2 URL, secret key, SysPulse URL and SysPulse secret; the power,
 * reboot and status URLs are not editable here. The six states are seeded once from device. Save
 * hands all six, the device and the flag to SaveDeviceEdits, while Cancel and a dismiss request go
 * through DismissEditDialog.
 */
@Composable
private fun EditDeviceDialog(device: DeviceConfig, onUpdateDevice: (DeviceConfig) -> Unit, showEditDialog: MutableState<Boolean>) {
    val editName = remember { mutableStateOf(device.name) }
    val editNode = remember { mutableStateOf(device.node) }
    val editR2Url = remember { mutableStateOf(device.r2Url) }
    val editSecretKey = remember { mutableStateOf(device.secretKey) }
    val editSyspulseUrl = remember { mutableStateOf(device.syspulseUrl) }
    val editSyspulseSecret = remember { mutableStateOf(device.syspulseSecretKey) }
    val showKey = remember { mutableStateOf(false) }
    val showPulseKey = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = DismissEditDialog(showEditDialog),
        title = { Text("Edit ${device.name}") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                EditField("Name", editName.value, EditNameChange(editName))
                EditField("Node", editNode.value, EditNodeChange(editNode))
                EditField("R2 config URL", editR2Url.value, EditR2UrlChange(editR2Url))
                EditField("Secret key", editSecretKey.value, EditSecretKeyChange(editSecretKey), showKey)
                EditField("SysPulse URL", editSyspulseUrl.value, EditSyspulseUrlChange(editSyspulseUrl))
                EditField("SysPulse secret", editSyspulseSecret.value, EditSyspulseSecretChange(editSyspulseSecret), showPulseKey)
            }
        },
        confirmButton = {
            TextButton(onClick = SaveDeviceEdits(device, onUpdateDevice, showEditDialog, editName, editNode, editR2Url, editSecretKey, editSyspulseUrl, editSyspulseSecret)) {
                Text("Save", color = GreenVibrant)
            }
        },
        dismissButton = { TextButton(onClick = DismissEditDialog(showEditDialog)) { Text("Cancel") } }
    )
}

/** A text field; with showKey it is a secret, masked until its VisibilityToggleButton shows it. */
@Composable
internal fun EditField(label: String, value: String, onValueChange: (String) -> Unit, showKey: MutableState<Boolean>? = null) {
    // Without showKey the field is plain text with the default keyboard and no trailing icon. With
    // showKey, the keyboard is the password type and the text stays masked while showKey.value is
    // false. The trailing slot invokes whatever VisibilityToggleButton(key) returns.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (showKey == null || showKey.value) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = if (showKey == null) KeyboardOptions.Default else KeyboardOptions(keyboardType = KeyboardType.Password),
        trailingIcon = showKey?.let { key -> { VisibilityToggleButton(key)() } },
        modifier = Modifier.fillMaxWidth()
    )
}
