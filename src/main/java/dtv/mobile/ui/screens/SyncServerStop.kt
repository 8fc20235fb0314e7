/*
 * Stops the sync server, then re-reads its status so the shown info matches what the controller
 * reports.
 */
package dtv.mobile.ui.screens

import dtv.mobile.sync.LanSyncController
import dtv.mobile.sync.LanSyncServerInfo

internal suspend inline fun stopServerExport(
  controller: LanSyncController,
  crossinline setExportError: (String) -> Unit,
  crossinline setServerInfo: (LanSyncServerInfo?) -> Unit,
  crossinline setExportBusy: (Boolean) -> Unit,
) {
  runCatching { controller.stopServer() }.onFailure { setExportError(it.message ?: it.toString()) }
  // Status is read even if stopping failed, and a failing read yields null.
  setServerInfo(runCatching { controller.serverStatus() }.getOrNull())
  setExportBusy(false)
}
