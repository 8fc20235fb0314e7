/*
 * Fetches the server status and passes null to the setter when the call throws, instead of
 * propagating the error.
 */
package dtv.mobile.ui.screens

import dtv.mobile.sync.LanSyncController
import dtv.mobile.sync.LanSyncServerInfo

internal suspend inline fun refreshServerInfo(
  controller: LanSyncController,
  crossinline setServerInfo: (LanSyncServerInfo?) -> Unit,
) = setServerInfo(runCatching { controller.serverStatus() }.getOrNull())
