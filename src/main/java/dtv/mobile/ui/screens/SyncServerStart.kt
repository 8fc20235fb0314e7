/*
 * Starts the sync server with a payload built from app state and reports its info or an error.
 */
package dtv.mobile.ui.screens

import dtv.mobile.state.AppState
import dtv.mobile.sync.LanSyncController
import dtv.mobile.sync.LanSyncServerInfo
import dtv.mobile.sync.buildMobileLanSyncPayload

internal suspend inline fun startServerExport(
  appState: AppState,
  controller: LanSyncController,
  crossinline setServerInfo: (LanSyncServerInfo) -> Unit,
  crossinline setExportError: (String) -> Unit,
  crossinline setExportBusy: (Boolean) -> Unit,
) {
  val outcome = runCatching { setServerInfo(controller.startServer(buildMobileLanSyncPayload(appState))) }
  // An exception without a message falls back to toString, so the error setter always gets text.
  outcome.onFailure { setExportError(it.message ?: it.toString()) }
  setExportBusy(false)
}
