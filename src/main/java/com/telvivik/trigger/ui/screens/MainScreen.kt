/*
 * Draws the main Compose screen: a pager with one page per saved device plus a final "Add Device"
 * page, a top bar with the online count and action buttons, and the history, settings, NFC write
 * and update dialogs. All UI state lives in remembered holders and snapshot maps keyed by device
 * id. These are handed to the top-level helpers below, which start network or WorkManager work and
 * write results back from callbacks, so the screen recomposes as results arrive. On launch it
 * syncs endpoints and checks for an update, while resumed it polls the visible device every 5
 * seconds, and pull-to-refresh reruns sync, status checks, the update check and a widget refresh.
 */
package com.telvivik.trigger.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.telvivik.trigger.data.model.DeviceConfig
import com.telvivik.trigger.data.model.TriggerLog
import com.telvivik.trigger.data.repository.AppSettings
import com.telvivik.trigger.data.repository.DeviceRepository
import com.telvivik.trigger.data.repository.TriggerHistoryRepository
import com.telvivik.trigger.network.NodeStatus
import com.telvivik.trigger.network.TriggerAction
import com.telvivik.trigger.network.TriggerClient
import com.telvivik.trigger.nfc.NfcHelper
import com.telvivik.trigger.nfc.NfcTriggerPayload
import com.telvivik.trigger.security.BiometricHelper
import com.telvivik.trigger.ui.components.HistoryDialog
import com.telvivik.trigger.ui.components.NfcWriteDialog
import com.telvivik.trigger.ui.components.SettingsDialog
import com.telvivik.trigger.ui.components.UpdateDialog
import com.telvivik.trigger.ui.theme.BgBase
import com.telvivik.trigger.ui.theme.BgElevated
import com.telvivik.trigger.ui.theme.BgSurface
import com.telvivik.trigger.ui.theme.GreenVibrant
import com.telvivik.trigger.ui.theme.TextMuted
import com.telvivik.trigger.ui.theme.TextPrimary
import com.telvivik.trigger.ui.theme.TextSecondary
import com.telvivik.trigger.update.DownloadState
import com.telvivik.trigger.update.ReleaseInfo
import com.telvivik.trigger.update.UpdateCheckResult
import com.telvivik.trigger.update.UpdateManager
import com.telvivik.trigger.widget.ServerWidgetProvider
import com.telvivik.trigger.worker.ActionTriggerWorker
import com.telvivik.trigger.worker.AppUpdateWorker
import com.telvivik.trigger.worker.NotificationHelper
import com.telvivik.trigger.worker.ServerMonitorWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Every dependency and platform action comes in as a parameter, and the callback parameters
 * default to no-ops, so the screen can be composed without real permission, notification, NFC or
 * biometric handling. nfcWriteResult is supplied from outside and only passed through to the NFC
 * write dialog.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class, ExperimentalMaterialApi::class)
@Composable
fun MainScreen(
    repository: DeviceRepository,
    triggerClient: TriggerClient,
    appSettings: AppSettings,
    historyRepository: TriggerHistoryRepository,
    requestBiometricAuth: (title: String, subtitle: String, onResult: (Boolean) -> Unit) -> Unit = { _, _, _ -> },
    // Notification Permission
    isNotificationPermissionGranted: Boolean = true,
    onRequestNotificationPermission: () -> Unit = RequestNotificationPermissionNoop,
    onSendTestNotification: () -> Unit = SendTestNotificationNoop,
    // NFC Writing
    nfcWriteResult: Result<Unit>? = null,
    onStartNfcWriting: (NfcTriggerPayload) -> Unit = StartNfcWritingNoop,
    onStopNfcWriting: () -> Unit = StopNfcWritingNoop,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Coroutines launched from this scope are cancelled when MainScreen leaves the composition,
    // which also ends any pending refresh delay.
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current

    // Holds the list of user-configured devices (+1 for the Add Device page)
    val savedDevices = remember { mutableStateOf(repository.getDevices()) }
    // The page count is a lambda that reads savedDevices, so the pager picks up a new count
    // whenever the device list is replaced. For example, 3 devices give 4 pages, and index 3 is
    // the "Add Device" page.
    val pagerState = rememberPagerState(pageCount = { savedDevices.value.size + 1 })
    
    // Holds lifecycle resumed flag (keeps polling paused while in background)
    val isResumed = remember { mutableStateOf(true) } 

    // Any lifecycle event other than ON_RESUME sets the flag to false, so ON_PAUSE or ON_STOP
    // pause polling and the next ON_RESUME restarts it. When the observer is added, the lifecycle
    // replays the events up to its current state, which sets the flag to match.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            isResumed.value = event == Lifecycle.Event.ON_RESUME
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // DisposableEffect must end with a disposal result, and this one is built from the same
        // owner and observer that were registered above.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // A single UpdateManager is kept across recompositions and shared by the silent checks, the
    // retry path, the download and the install.
    val updateManager = remember { UpdateManager(context) }
    // The installed release, which update checks compare against and the update dialog shows
    val installedVersion = remember { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
    
    // Update states
    val availableUpdate = remember { mutableStateOf<ReleaseInfo?>(null) }
    val showUpdateDialog = remember { mutableStateOf(false) }
    // Set to the version name of a dismissed release, and reset to null at the start of every
    // pull-to-refresh.
    val dismissedUpdateVersion = remember { mutableStateOf<String?>(null) }
    // Starts as Idle, is read by UpdateDialog, and is moved to Downloading by onDownload before
    // the manager reports further progress.
    val downloadState = remember { mutableStateOf<DownloadState>(DownloadState.Idle) }
    val isUpdateChecking = remember { mutableStateOf(false) }
    
    // Settings & History Dialog States
    val showHistoryDialog = remember { mutableStateOf(false) }
    val showSettingsDialog = remember { mutableStateOf(false) }
    val showNfcWriteDialog = remember { mutableStateOf(false) }
    // Loaded once here, then reloaded explicitly when the history dialog opens, after deletions,
    // and by the dispatch path that receives this holder.
    val historyLogs = remember { mutableStateOf(historyRepository.getLogs()) }
    // These three flags copy appSettings at first composition, and the settings dialog callbacks
    // below keep each copy and appSettings in step.
    val isBiometricEnabled = remember { mutableStateOf(appSettings.isBiometricEnabled) }
    val isWidgetBiometricEnabled = remember { mutableStateOf(appSettings.isWidgetBiometricEnabled) }
    val isBackgroundMonitoringEnabled = remember { mutableStateOf(appSettings.isBackgroundMonitoringEnabled) }

    // Holds loading state per device card: Device ID -> Boolean
    val isLoadingMap = remember { mutableStateMapOf<String, Boolean>() }
    // Holds last status message per device card: Device ID -> Pair<Message, IsSuccess>
    val statusMessageMap = remember { mutableStateMapOf<String, Pair<String, Boolean>>() }
    // Holds latest polled status: Device ID -> NodeStatus
    val nodeStatusMap = remember { mutableStateMapOf<String, NodeStatus>() }
    // Device ID -> isChecking Boolean
    val isCheckingMap = remember { mutableStateMapOf<String, Boolean>() }
    
    // State for background cloud config synchronization
    val isSyncing = remember { mutableStateOf(false) }
    
    // Pull-to-refresh state for the whole page
    val isRefreshing = remember { mutableStateOf(false) }
    // None of the helpers called in onRefresh suspend. Each one starts its work and returns, and
    // its results land later through callbacks. So the indicator stays visible for the fixed 750
    // ms delay, not until the network results arrive. Only the update check shows a toast here,
    // and endpoint sync stays quiet.
    val pullRefreshState = rememberPullRefreshState(
        refreshing = isRefreshing.value,
        onRefresh = {
            isRefreshing.value = true
            dismissedUpdateVersion.value = null
            
            scope.launch {
                // 1. Refresh endpoints from R2 cloud
                syncEndpoints(repository, isSyncing, triggerClient, context, savedDevices, showToast = false)
                // 2. Refresh server status
                refreshAllStatuses(savedDevices, nodeStatusMap, isCheckingMap, triggerClient, appSettings)
                // 3. Check for an app update
                checkForUpdatesSilently(
                    updateManager = updateManager,
                    isUpdateChecking = isUpdateChecking,
                    appSettings = appSettings,
                    context = context,
                    availableUpdate = availableUpdate,
                    showUpdateDialog = showUpdateDialog,
                    showToast = true
                )
                // 4. Update the home screen widgets
                ServerWidgetProvider.updateAllWidgets(context)
                // Without this pause, isRefreshing would flip back to false almost immediately,
                // because the calls above return before their callbacks run.
                delay(750)
                isRefreshing.value = false
            }
        }
    )

    // Initial sync on launch
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so this runs once each time MainScreen enters the
        // composition. If syncing changes any endpoints, savedDevices is replaced, which restarts
        // the polling effect below.
        syncEndpoints(repository, isSyncing, triggerClient, context, savedDevices, showToast = false)
        // Trigger silent update check on startup
        checkForUpdatesSilently(
            updateManager = updateManager,
            isUpdateChecking = isUpdateChecking,
            appSettings = appSettings,
            context = context,
            availableUpdate = availableUpdate,
            showUpdateDialog = showUpdateDialog,
            showToast = false
        )
    }

    // Periodical status polling effect
    LaunchedEffect(pagerState.currentPage, isResumed.value, savedDevices.value) {
        // The effect is keyed on the page, the resumed flag and the device list. A change to any
        // of them, such as synced endpoints, cancels the running loop and starts a new one, so
        // only the visible device is polled, as it is now stored.
        if (!isResumed.value) return@LaunchedEffect
        // This reads the page that triggered this run of the effect. A page change cancels the run
        // and starts a new one with the new index.
        val currentPageIndex = pagerState.currentPage
        // With 2 devices, page 2 is the "Add Device" page, and the effect ends without polling
        // anything.
        if (currentPageIndex >= savedDevices.value.size) return@LaunchedEffect // On "Add Device" page
        
        // The device is captured once per run. If the list changes, the key changes and a new run
        // captures the updated entry.
        val activeDevice = savedDevices.value[currentPageIndex]
        
        // Loop while unpaused and active
        while (this.isActive && isResumed.value) {
            // showSpinner keeps its default of false here, so the checking indicator appears only
            // on the first poll of a device that has no status yet. Later polls update the status
            // without flashing the spinner. The device is polled right away and then every 5
            // seconds, at about 0 s, 5 s, 10 s and so on.
            refreshNodeStatus(
                device = activeDevice,
                nodeStatusMap = nodeStatusMap,
                isCheckingMap = isCheckingMap,
                triggerClient = triggerClient,
                appSettings = appSettings
            )
            // Standard 5-second delay
            delay(5000)
        }
    }

    // The Scaffold supplies inner padding that keeps the pager clear of the top and bottom bars.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = BgSurface
                ),
                title = {
                    // Overview of all nodes and how many of them report online
                    val onlineCount = savedDevices.value.count { nodeStatusMap[it.id]?.isOnline == true }
                    Column {
                        Text(
                            text = "Server Terminal",
                            style = MaterialTheme.typography.titleLarge.copy(
                                color = TextPrimary,
                                fontWeight = FontWeight.Bold
                            )
                        )
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(
                                modifier = Modifier
                                    .size(6.dp)
                                    .clip(CircleShape)
                                    .background(if (onlineCount > 0) GreenVibrant else TextMuted)
                            )
                            Spacer(Modifier.width(6.dp))
                            Text(
                                text = "$onlineCount/${savedDevices.value.size} online",
                                style = MaterialTheme.typography.labelSmall.copy(
                                    color = TextSecondary
                                )
                            )
                        }
                    }
                },
                actions = {
                    // New update available button in Top Bar
                    if (availableUpdate.value != null) {
                        // The badge shows only while an update is known. It reopens the update
                        // dialog even after the user has dismissed it.
                        IconButton(
                            onClick = { showUpdateDialog.value = true },
                            modifier = Modifier.testTag("TopBarUpdateBadgeBtn")
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(24.dp)
                                    .clip(CircleShape)
                                    .background(GreenVibrant.copy(alpha = 0.2f))
                                    .border(1.dp, GreenVibrant, CircleShape),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = "↑",
                                    style = MaterialTheme.typography.labelSmall.copy(
                                        color = GreenVibrant,
                                        fontWeight = FontWeight.Bold
                                    )
                                )
                            }
                        }
                    }

                    // Clock/History button to view past triggers
                    IconButton(
                        onClick = {
                            // Refresh logs on open
                            historyLogs.value = historyRepository.getLogs()
                            showHistoryDialog.value = true
                        },
                        modifier = Modifier.testTag("TopBarHistoryBtn")
                    ) {
                        Text(
                            text = "🕒",
                            style = MaterialTheme.typography.titleMedium.copy(color = TextPrimary)
                        )
                    }

                    // Settings / Security configurations button
                    IconButton(
                        onClick = { showSettingsDialog.value = true },
                        modifier = Modifier.testTag("TopBarSettingsBtn")
                    ) {
                        Text(
                            text = "⚙️",
                            style = MaterialTheme.typography.titleMedium.copy(color = TextPrimary)
                        )
                    }
                    
                    // Jump to the "Add Device" page
                    IconButton(
                        onClick = {
                            scope.launch {
                                // The index equal to the device count is always the last page,
                                // which is the "Add Device" page.
                                pagerState.animateScrollToPage(savedDevices.value.size)
                            }
                        },
                        modifier = Modifier.testTag("TopBarAddDeviceBtn")
                    ) {
                        Text(
                            text = "+",
                            style = MaterialTheme.typography.titleLarge.copy(color = TextPrimary)
                        )
                    }
                    
                    Spacer(Modifier.width(8.dp))
                }
            )
        },
        bottomBar = {
            val totalPages = savedDevices.value.size + 1
            if (totalPages > 1) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 14.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // One dot is drawn per page, and the last dot stands for the "Add Device"
                    // page. The selected dot is larger, at 8 dp against 6 dp.
                    repeat(totalPages) { index ->
                        val isSelected = pagerState.currentPage == index
                        val isAddPage = index == savedDevices.value.size
                        // There are four cases. The selected device page is green and the selected
                        // add page is secondary. Unselected add pages are slightly more visible,
                        // at alpha 0.4, than unselected device pages, at alpha 0.3.
                        val dotColor = when {
                            isSelected && !isAddPage -> GreenVibrant
                            isSelected && isAddPage -> TextSecondary
                            isAddPage -> TextMuted.copy(alpha = 0.4f)
                            else -> TextMuted.copy(alpha = 0.3f)
                        }
                        Box(
                            modifier = Modifier
                                .padding(horizontal = 4.dp)
                                .size(if (isSelected) 8.dp else 6.dp)
                                .clip(CircleShape)
                                .background(dotColor)
                                .clickable { scope.launch { pagerState.animateScrollToPage(index) } }
                        )
                    }
                }
            }
        },
        containerColor = BgBase
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .pullRefresh(pullRefreshState)
        ) {
            // Every piece of shared state and every handle the device and add pages need is
            // bundled into one object. HorizontalPager then invokes that object with its
            // PagerScope and the page index.
            val pagerPage = MainScreenPagerPage(isLoadingMap, nodeStatusMap, isCheckingMap, statusMessageMap, triggerClient, savedDevices, appSettings, context, requestBiometricAuth, scope, historyRepository, historyLogs, repository, isSyncing, pagerState)
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize()
            ) { page -> pagerPage(this, page) }
            // The indicator comes after the pager inside the Box, so it is drawn on top of the
            // pages, centred at the top.
            PullRefreshIndicator(
                refreshing = isRefreshing.value,
                state = pullRefreshState,
                modifier = Modifier.align(Alignment.TopCenter),
                backgroundColor = BgElevated,
                contentColor = GreenVibrant
            )
        }
    }

    // Modal dialogs for History & Preferences Settings
    if (showHistoryDialog.value) {
        // Deleting by date removes entries in the repository and then re-reads them. Clearing
        // everything sets an empty list directly, without reading the repository again.
        HistoryDialog(
            logs = historyLogs.value,
            onDeleteOlderThanDate = { timestamp ->
                historyRepository.clearOlderThan(timestamp)
                // Immediately refresh list
                historyLogs.value = historyRepository.getLogs()
            },
            onClearAll = {
                historyRepository.clearAll()
                // Immediately refresh list
                historyLogs.value = emptyList()
            },
            onDismiss = {
                showHistoryDialog.value = false
            }
        )
    }

    // Each settings dialog appears in the composition only while its flag is true, so closing it
    // removes it entirely.
    if (showSettingsDialog.value) {
        // Each toggle writes both the local state, so the dialog redraws, and appSettings.
        // Biometric and NFC availability are queried again on every recomposition while the dialog
        // is open.
        SettingsDialog(
            isBiometricEnabled = isBiometricEnabled.value,
            onBiometricToggled = {
                isBiometricEnabled.value = it
                appSettings.isBiometricEnabled = it
            },
            isWidgetBiometricEnabled = isWidgetBiometricEnabled.value,
            onWidgetBiometricToggled = {
                isWidgetBiometricEnabled.value = it
                appSettings.isWidgetBiometricEnabled = it
            },
            isBgMonitorEnabled = isBackgroundMonitoringEnabled.value,
            onBgMonitorToggled = { enabled ->
                isBackgroundMonitoringEnabled.value = enabled
                appSettings.isBackgroundMonitoringEnabled = enabled
                if (enabled) {
                    // Background monitoring controls two workers together, so enabling it
                    // schedules both server monitoring and update checks, and disabling it cancels
                    // both.
                    ServerMonitorWorker.schedule(context)
                    AppUpdateWorker.schedule(context)
                } else {
                    ServerMonitorWorker.cancel(context)
                    AppUpdateWorker.cancel(context)
                }
            },
            isBiometricAvailable = BiometricHelper.isBiometricAvailable(context),
            isNfcAvailable = NfcHelper.isNfcSupported(context),
            isNotificationPermissionGranted = isNotificationPermissionGranted,
            onRequestNotificationPermission = onRequestNotificationPermission,
            onSendTestNotification = onSendTestNotification,
            onOpenNfcWriter = {
                showNfcWriteDialog.value = true
            },
            onDismiss = { showSettingsDialog.value = false }
        )
    }

    // NFC Write Terminal Dialog Overlay
    if (showNfcWriteDialog.value) {
        // Writing is started and stopped through the outer callbacks, and the dialog only shows
        // nfcWriteResult. Dismissing the dialog also stops writing, so write mode never outlives
        // it.
        NfcWriteDialog(
            devices = savedDevices.value,
            writeResult = nfcWriteResult,
            onStartWriting = { payload ->
                onStartNfcWriting(payload)
            },
            onStopWriting = {
                onStopNfcWriting()
            },
            onDismiss = {
                onStopNfcWriting() // Ensure write mode is cleared
                showNfcWriteDialog.value = false
            }
        )
    }

    // Update Dialog
    if (showUpdateDialog.value && availableUpdate.value != null) {
        // The guard above has already checked that availableUpdate is non-null in this same
        // composition, and the !! relies on that.
        val currentUpdateInfo = availableUpdate.value!!
        // onDownload has two paths. After a failure it shows Downloading at 0 again and re-runs
        // the update check before downloading. Otherwise it starts the download of the known
        // release straight away. Installing closes the dialog first.
        UpdateDialog(
            releaseInfo = currentUpdateInfo,
            currentVersion = installedVersion,
            downloadState = downloadState.value,
            onDownload = {
                val releaseToDownload = availableUpdate.value!!
                if (downloadState.value is DownloadState.Failed) {
                    // Retry: Reset state and re-check
                    downloadState.value = DownloadState.Downloading(0, 0L, releaseToDownload.sizeBytes)
                    // The retry re-queries the latest release instead of reusing a possibly stale
                    // download address. The callback gets the manager, the state holders and the
                    // known release so it can go on to download.
                    updateManager.checkForUpdate(
                        currentVersionName = installedVersion,
                        // Prefer the freshly fetched release, fall back to the known one
                        callback = MainScreenUpdateCheck(updateManager, downloadState, availableUpdate, releaseToDownload)
                    )
                } else {
                    // Start Download
                    downloadState.value = DownloadState.Downloading(0, 0L, releaseToDownload.sizeBytes)
                    // The download receives both the plain download address and the asset API
                    // address of the release, with its expected size. Progress flows back into
                    // downloadState through the setter.
                    updateManager.downloadApk(
                        releaseToDownload.downloadUrl,
                        releaseToDownload.assetApiUrl,
                        releaseToDownload.sizeBytes,
                        DownloadStateSetter(downloadState)
                    )
                }
            },
            onInstall = { file ->
                showUpdateDialog.value = false
                updateManager.installApk(file)
            },
            onDismiss = {
                dismissedUpdateVersion.value = availableUpdate.value?.versionName
                showUpdateDialog.value = false
            }
        )
    }
}

/**
 * Fetches a config from each device's r2Url and stores any changed endpoints in the repository. It
 * reads devices from the repository, not from savedDevices. All fetches are started at once, and
 * isSyncing clears only after every callback has counted in, whether it succeeded or failed. For
 * example, with 3 devices of which 2 have an r2Url, two fetches start. If one changes endpoints,
 * the list is reloaded, and after the second callback isSyncing becomes false, with "Endpoints
 * updated" shown if showToast is set.
 */
internal fun syncEndpoints(
    repository: DeviceRepository,
    isSyncing: MutableState<Boolean>,
    triggerClient: TriggerClient,
    context: Context,
    savedDevices: MutableState<List<DeviceConfig>>,
    showToast: Boolean = false
) {
    val devices = repository.getDevices()
    // With no devices, the function returns before touching isSyncing.
    if (devices.isEmpty()) return

    isSyncing.value = true
    var completed = 0
    var updated = 0
    
    // Devices with an empty or blank r2Url are skipped. They count neither toward completion nor
    // toward updates.
    val targetDevices = devices.filter { it.r2Url.isNotBlank() }
    // isSyncing was already set above, so it has to be cleared here when no device qualifies.
    if (targetDevices.isEmpty()) {
        isSyncing.value = false
        return
    }

    targetDevices.forEach { device ->
        triggerClient.fetchR2Config(device.r2Url) { result ->
            completed++
            result.onSuccess { fetchedConfig ->
                val success = repository.updateEndpoints(
                    deviceId = device.id,
                    powerOnUrl = fetchedConfig.powerOn,
                    powerOffUrl = fetchedConfig.powerOff,
                    rebootUrl = fetchedConfig.reboot,
                    statusUrl = fetchedConfig.status,
                    syspulseUrl = fetchedConfig.syspulse,
                    syspulseSecretKey = fetchedConfig.syspulseSecret
                )
                // The list is reloaded only when the repository reports that endpoints changed.
                // Replacing savedDevices restarts the polling effect with the new endpoints.
                if (success) {
                    updated++
                    // Sync state field
                    savedDevices.value = repository.getDevices()
                }
            }
            // Failed fetches still count toward completion, so a failure does not leave the sync
            // flag set once all callbacks have run.
            if (completed == targetDevices.size) {
                isSyncing.value = false
                if (showToast) {
                    Toast.makeText(context, if (updated > 0) "Endpoints updated" else "Already up to date", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}

/**
 * Starts one status check for every saved device, forcing the spinner so every card shows a
 * checking state during pull-to-refresh.
 */
private fun refreshAllStatuses(
    savedDevices: MutableState<List<DeviceConfig>>,
    nodeStatusMap: SnapshotStateMap<String, NodeStatus>,
    isCheckingMap: SnapshotStateMap<String, Boolean>,
    triggerClient: TriggerClient,
    appSettings: AppSettings
) {
    savedDevices.value.forEach { device ->
        refreshNodeStatus(
            device = device,
            nodeStatusMap = nodeStatusMap,
            isCheckingMap = isCheckingMap,
            triggerClient = triggerClient,
            appSettings = appSettings,
            showSpinner = true
        )
    }
}

/**
 * Despite the name, finding an update sets availableUpdate and opens the update dialog. Only the
 * toasts depend on showToast. The version name is read again from the package manager for each
 * check.
 */
private fun checkForUpdatesSilently(
    updateManager: UpdateManager,
    isUpdateChecking: MutableState<Boolean>,
    appSettings: AppSettings,
    context: Context,
    availableUpdate: MutableState<ReleaseInfo?>,
    showUpdateDialog: MutableState<Boolean>,
    showToast: Boolean = false
) {
    isUpdateChecking.value = true
    val installedVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName
    updateManager.checkForUpdate(
        currentVersionName = installedVersion,
        callback = { checkResult ->
            isUpdateChecking.value = false
            when (checkResult) {
                is UpdateCheckResult.UpdateAvailable -> {
                    availableUpdate.value = checkResult.info
                    showUpdateDialog.value = true
                    // Anti-spam check: Do not send if notification for this version was already shown before
                    val newVersion = checkResult.info.versionName
                    // A notification is sent only for a version not already notified, and that
                    // version is recorded only if sending succeeded, so a failed send is retried
                    // on the next check. For example, if lastNotifiedUpdateVersion is "1.2.0" and
                    // the check finds "1.3.0", a notification goes out, and later checks that find
                    // "1.3.0" again stay quiet.
                    val lastNotified = appSettings.lastNotifiedUpdateVersion
                    if (lastNotified != newVersion) {
                        val success = NotificationHelper.sendUpdateAvailableNotification(
                            context = context,
                            newVersion = newVersion,
                            releaseTitle = checkResult.info.title
                        )
                        if (success) {
                            appSettings.lastNotifiedUpdateVersion = newVersion
                        }
                    }
                    if (showToast) {
                        Toast.makeText(context, "New update available: v${checkResult.info.versionName}!", Toast.LENGTH_SHORT).show()
                    }
                }
                is UpdateCheckResult.UpToDate -> {
                    // Clearing the known update also hides the top bar badge, and the dialog is no
                    // longer composed.
                    availableUpdate.value = null
                    if (showToast) {
                        Toast.makeText(context, "Page refreshed • App is up to date (v$installedVersion)", Toast.LENGTH_SHORT).show()
                    }
                }
                is UpdateCheckResult.Error -> {
                    // An error leaves any previously found update in place, so the badge remains.
                    if (showToast) {
                        Toast.makeText(context, "Page refreshed • Update check failed", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    )
}

/**
 * Shows the spinner when it is forced or when the device has no status yet. It then stores
 * whatever status the client reports and clears the spinner in the callback. The last known online
 * state is saved only for reachable results, so an unreachable check leaves the stored value as it
 * was. For example, an online device that later times out keeps its stored "online" value while
 * its card shows the new status.
 */
internal fun refreshNodeStatus(
    nodeStatusMap: SnapshotStateMap<String, NodeStatus>,
    isCheckingMap: SnapshotStateMap<String, Boolean>,
    triggerClient: TriggerClient,
    appSettings: AppSettings,
    device: DeviceConfig,
    showSpinner: Boolean = false
) {
    if (showSpinner || nodeStatusMap[device.id] == null) {
        isCheckingMap[device.id] = true
    }
    triggerClient.checkStatus(device) { status ->
        isCheckingMap[device.id] = false
        nodeStatusMap[device.id] = status
        if (status.isReachable) {
            appSettings.setLastStatus(device.id, status.isOnline)
        }
    }
}

/**
 * This sends the action through ActionTriggerWorker, after biometric confirmation when that is
 * required. performDispatch then follows up with status checks and history reloads.
 */
internal fun executeAction(
    appSettings: AppSettings,
    context: Context,
    requestBiometricAuth: (title: String, subtitle: String, onResult: (Boolean) -> Unit) -> Unit,
    isLoadingMap: SnapshotStateMap<String, Boolean>,
    statusMessageMap: SnapshotStateMap<String, Pair<String, Boolean>>,
    scope: CoroutineScope,
    historyRepository: TriggerHistoryRepository,
    nodeStatusMap: SnapshotStateMap<String, NodeStatus>,
    isCheckingMap: SnapshotStateMap<String, Boolean>,
    triggerClient: TriggerClient,
    historyLogs: MutableState<List<TriggerLog>>,
    device: DeviceConfig,
    action: TriggerAction
) {
    // This when is an expression, so it must cover every TriggerAction. A new action value will
    // not compile until it gets a label here.
    val actionName = when (action) {
        TriggerAction.POWER_ON -> "Power On"
        TriggerAction.POWER_OFF -> "Shutdown"
        TriggerAction.REBOOT -> "Reboot"
    }
    
    // Wraps the dispatch so it can run either right away or from the biometric callback. It marks
    // the card as loading, drops the previous status message, shows a toast, and enqueues the
    // worker with the source label "App".
    val performExecution = {
        isLoadingMap[device.id] = true
        statusMessageMap.remove(device.id)
        Toast.makeText(context, "Sending $actionName signal to ${device.name}...", Toast.LENGTH_SHORT).show()
        
        // Let WorkManager perform the request
        val sourceLabel = "App"
        ActionTriggerWorker.enqueue(
            context = context,
            deviceId = device.id,
            action = action,
            source = sourceLabel
        )
        
        // Status checks and history reloads follow the dispatch
        scope.launch {
            // This runs in the screen's scope, so the follow-up stops if MainScreen leaves the
            // composition, while the enqueued worker does not depend on that scope.
            performDispatch(device, historyRepository, isLoadingMap, nodeStatusMap, isCheckingMap, triggerClient, appSettings, historyLogs)
        }
    }
    
    val biometricEnabled = appSettings.isBiometricEnabled
    val isBiometricCapable = BiometricHelper.isBiometricAvailable(context)
    
    // Confirmation is asked for only when the setting is on and the device supports biometrics. If
    // the setting is on but the hardware is unavailable, the action runs without a prompt.
    if (biometricEnabled && isBiometricCapable) {
        requestBiometricAuth(
            "Confirm $actionName",
            "Authenticate with fingerprint to trigger ${device.name}",
            { success ->
                if (success) {
                    performExecution()
                } else {
                    // When authentication fails or is cancelled, nothing is enqueued and the
                    // card's loading and status state stay untouched.
                    Toast.makeText(context, "Action cancelled", Toast.LENGTH_SHORT).show()
                }
            }
        )
    } else {
        performExecution()
    }
}
