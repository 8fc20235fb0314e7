/*
 * Implements LanSyncController on Android: peer discovery uses the system NsdManager, while
 * starting, stopping and querying the server go to AndroidLanSyncRuntime, which keeps server state
 * between calls.
 */
package dtv.mobile.sync

import android.content.Context
import android.net.nsd.NsdManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AndroidLanSyncController(
    private val appContext: Context,
) : LanSyncController {
    /**
     * Switches to the main dispatcher before getting NsdManager, and passes the caller's timeout
     * unchanged to discoverPeersInternal.
     */
    override suspend fun discoverPeers(timeoutMs: Long): List<LanSyncDiscoveredPeer> = withContext(Dispatchers.Main) {
        val nsdManager = appContext.getSystemService(Context.NSD_SERVICE) as NsdManager
        discoverPeersInternal(nsdManager, timeoutMs)
    }

    /**
     * Each server started here is advertised under the fixed service name dtv.
     */
    override suspend fun startServer(payload: LanSyncPayload): LanSyncServerInfo = AndroidLanSyncRuntime.start(
        appContext = appContext,
        payload = payload,
        serviceName = "dtv",
    )

    override suspend fun stopServer() {
        AndroidLanSyncRuntime.stop()
    }

    override suspend fun serverStatus(): LanSyncServerInfo = AndroidLanSyncRuntime.status()
}
