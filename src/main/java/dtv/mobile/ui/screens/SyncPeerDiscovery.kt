/*
 * Runs peer discovery through the controller and reports the peers or an error through the
 * caller's setters.
 */
package dtv.mobile.ui.screens

import dtv.mobile.sync.LanSyncController
import dtv.mobile.sync.LanSyncDiscoveredPeer

internal suspend inline fun discoverPeersInto(
  controller: LanSyncController,
  crossinline setPeers: (List<LanSyncDiscoveredPeer>) -> Unit,
  crossinline setDiscoverError: (String) -> Unit,
  crossinline setDiscoverBusy: (Boolean) -> Unit,
) {
  runCatching { setPeers(controller.discoverPeers()) }
    .onFailure { setDiscoverError(it.message ?: it.toString()) }
  // Clears the busy flag whether discovery succeeded or failed.
  setDiscoverBusy(false)
}
