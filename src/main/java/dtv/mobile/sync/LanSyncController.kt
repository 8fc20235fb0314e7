package dtv.mobile.sync

/**
 * LAN sync: this phone exports its data from a server it runs, and finds peers that do the same.
 */
interface LanSyncController {
    suspend fun discoverPeers(timeoutMs: Long = DEFAULT_DISCOVERY_TIMEOUT_MS): List<LanSyncDiscoveredPeer>

    suspend fun startServer(payload: LanSyncPayload): LanSyncServerInfo

    suspend fun stopServer()

    /** The running server's info; throws when no server runs. */
    suspend fun serverStatus(): LanSyncServerInfo
}

const val DEFAULT_DISCOVERY_TIMEOUT_MS = 3_000L

/**
 * A sync server found on the network. token is null when the service does not announce one.
 */
data class LanSyncDiscoveredPeer(
    val name: String,
    val host: String,
    val port: Int,
    val baseUrl: String,
    val token: String?,
)
