/*
 * Runs LAN sync for this phone. The export card reads server info from an AndroidLanSyncController
 * and shows it as port, hosts, token and a QR code of the JSON-encoded info. It also starts and
 * stops export, each behind an exportBusy flag. The import section lists discovered peers and can
 * scan a QR code. importFromQrCode and syncScreenStartImport both check and set one importBusy
 * state before starting, and share the error and result states. The scan path gets these states
 * from the remembered QrCodeImportAction built here.
 */
package dtv.mobile.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import dtv.mobile.state.AppState
import dtv.mobile.sync.AndroidLanSyncController
import dtv.mobile.sync.LanSyncDiscoveredPeer
import dtv.mobile.sync.LanSyncServerInfo
import dtv.mobile.sync.fetchLanSyncPayload
import dtv.mobile.sync.importLanSyncPayload
import dtv.mobile.ui.qrBitmap
import dtv.mobile.ui.system.rememberQrCodeScanLauncher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * LAN sync: export this phone's data from a server it runs (shown as address, token and a QR code
 * of them), or import another device's, found on the network or scanned from its QR code.
 */
@Composable
fun SyncScreen(appState: AppState, modifier: Modifier = Modifier) {
    // The application context is the remember key, so the controller is rebuilt only when that
    // context changes.
    val appContext = LocalContext.current.applicationContext
    val controller = remember(appContext) { AndroidLanSyncController(appContext) }
    val scope = rememberCoroutineScope()
    // A null value enables the start button and disables stop; a non-null value shows the details
    // and the QR code.
    var serverInfo by remember { mutableStateOf<LanSyncServerInfo?>(null) }
    var exportBusy by remember { mutableStateOf(false) }
    var exportError by remember { mutableStateOf("") }
    var peers by remember { mutableStateOf(emptyList<LanSyncDiscoveredPeer>()) }
    var discoverBusy by remember { mutableStateOf(false) }
    var discoverError by remember { mutableStateOf("") }
    // These are kept as MutableState objects, not delegated vars, because they are passed into
    // QrCodeImportAction and the import functions, which write them from coroutines.
    val importBusy = remember { mutableStateOf(false) }
    val importError = remember { mutableStateOf("") }
    val importResult = remember { mutableStateOf("") }
    val qrError = remember { mutableStateOf("") }
    // Without remember keys, the action keeps the scope and appState from the first composition.
    val onScanned = remember { QrCodeImportAction(importBusy, scope, importError, importResult, qrError, appState) }
    // A null scan result is ignored and leaves all import messages as they were.
    val scanQrCode = rememberQrCodeScanLauncher { text -> if (text != null) onScanned(text) }

    // Runs once for each controller when the screen appears, so a server that is already running
    // is shown.
    LaunchedEffect(controller) { refreshServerInfo(controller) { serverInfo = it } }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("导出到其他设备", style = MaterialTheme.typography.titleMedium)
                    val info = serverInfo
                    if (info != null) {
                        Text("端口：${info.port}")
                        Text("地址：${info.hosts.joinToString("、")}")
                        Text("令牌：${info.token}")
                        // The QR code holds the same LanSyncServerInfo JSON that importFromQrCode
                        // decodes, so the two must use one serializer. Keying on info re-renders
                        // the bitmap only when the info changes.
                        val qr = remember(info) { qrBitmap(Json.encodeToString(LanSyncServerInfo.serializer(), info)) }
                        // FilterQuality.None keeps the modules' edges hard when the small bitmap
                        // is scaled to 180dp.
                        Image(
                            qr,
                            contentDescription = "同步二维码",
                            modifier = Modifier.size(180.dp).align(Alignment.CenterHorizontally),
                            filterQuality = FilterQuality.None,
                        )
                    } else {
                        Text("未开启", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The busy flag and the cleared error are set synchronously before the
                        // launch. The setters let the launched call report back into this screen's
                        // state.
                        Button(
                            enabled = !exportBusy && info == null,
                            onClick = {
                                exportBusy = true
                                exportError = ""
                                scope.launch {
                                    startServerExport(appState, controller, { serverInfo = it }, { exportError = it }, { exportBusy = it })
                                }
                            },
                        ) { Text("开启导出") }
                        // Stopping leaves exportError as it is and only marks the export as busy.
                        OutlinedButton(
                            enabled = !exportBusy && info != null,
                            onClick = {
                                exportBusy = true
                                scope.launch {
                                    stopServerExport(controller, { exportError = it }, { serverInfo = it }, { exportBusy = it })
                                }
                            },
                        ) { Text("停止") }
                        // Refresh ignores exportBusy and can run while a start or stop is in
                        // progress.
                        TextButton(onClick = { scope.launch { refreshServerInfo(controller) { serverInfo = it } } }) { Text("刷新状态") }
                    }
                    if (exportError.isNotEmpty()) Text(exportError, color = MaterialTheme.colorScheme.error)
                }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("从其他设备导入", style = MaterialTheme.typography.titleMedium)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        enabled = !discoverBusy,
                        onClick = {
                            discoverBusy = true
                            discoverError = ""
                            scope.launch { discoverPeersInto(controller, { peers = it }, { discoverError = it }, { discoverBusy = it }) }
                        },
                    ) { Text(if (discoverBusy) "搜索中…" else "搜索设备") }
                    // Disabled during any import. importFromQrCode also refuses to start while
                    // importBusy is set.
                    OutlinedButton(enabled = !importBusy.value, onClick = scanQrCode) { Text("扫码导入") }
                }
                // Errors from discovery, QR decoding and import are listed together, and empty
                // strings are skipped.
                listOf(discoverError, qrError.value, importError.value).filter { it.isNotEmpty() }.forEach {
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
                if (importResult.value.isNotEmpty()) Text(importResult.value, color = MaterialTheme.colorScheme.primary)
                // Because peers starts empty, this text also shows before the first search.
                if (!discoverBusy && peers.isEmpty()) {
                    Text("未发现设备", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f))
                }
            }
        }
        // baseUrl is the item key, so two peers with the same URL would make the list throw.
        items(peers, key = { it.baseUrl }) { peer ->
            Card(Modifier.fillMaxWidth()) { PeerCardContent(scope, appState, peer, importBusy, importError, importResult) }
        }
    }
}

/** Imports a peer's payload with its token into AppState and shows the outcome; one import at a time. */
internal fun syncScreenStartImport(
    scope: CoroutineScope,
    importBusy: MutableState<Boolean>,
    importError: MutableState<String>,
    importResult: MutableState<String>,
    appState: AppState,
    baseUrl: String,
    token: String,
) {
    // When another import is running, from a peer or a QR code, the call returns with no state
    // change.
    if (importBusy.value) return
    importBusy.value = true
    importError.value = ""
    // Clearing the earlier outcome keeps a success from being shown next to a stale error, or the
    // reverse.
    importResult.value = ""
    scope.launch {
        // Fetches with the token and then imports. A failure in either step shows its message, or
        // toString when the message is null. importBusy is cleared on both paths.
        runCatching { importLanSyncPayload(appState, fetchLanSyncPayload(baseUrl, token)) }
            .onSuccess { importResult.value = it }
            .onFailure { importError.value = it.message ?: it.toString() }
        importBusy.value = false
    }
}

/**
 * Handles a scanned QR code: a LanSyncServerInfo as JSON, whose hosts are tried in turn until one
 * answers; the import then runs as for a found peer. Text that does not decode is reported in
 * qrError. Returns the import's job, or null when none was started.
 */
internal fun importFromQrCode(
    importBusy: MutableState<Boolean>,
    scope: CoroutineScope,
    importError: MutableState<String>,
    importResult: MutableState<String>,
    qrError: MutableState<String>,
    appState: AppState,
    value: String,
): Job? {
    // The return inside getOrElse leaves importFromQrCode itself, so undecodable text sets qrError
    // and never touches importBusy.
    val info = runCatching { Json.decodeFromString(LanSyncServerInfo.serializer(), value) }.getOrElse {
        qrError.value = "无法识别的二维码"
        return null
    }
    // The QR error is cleared once decoding succeeds, even if the import is refused next.
    qrError.value = ""
    // A valid code scanned during an import is dropped, and null is returned.
    if (importBusy.value) return null
    importBusy.value = true
    importError.value = ""
    importResult.value = ""
    return scope.launch {
        // This default is reported only when hosts is empty and no fetch ran.
        var failure: Throwable = IllegalStateException("二维码中没有地址")
        // Hosts are tried in order and the first payload wins. Each failure overwrites failure, so
        // the shown error is the last host's. For example, with hosts [a, b], if a times out and b
        // refuses, b's error appears.
        for (host in info.hosts) {
            val payload = runCatching { fetchLanSyncPayload("http://$host:${info.port}", info.token) }
                .onFailure { failure = it }
                .getOrNull() ?: continue
            // return@launch skips the error path below, so a successful import never also shows an
            // error.
            importResult.value = importLanSyncPayload(appState, payload)
            importBusy.value = false
            return@launch
        }
        importError.value = failure.message ?: failure.toString()
        importBusy.value = false
    }
}
