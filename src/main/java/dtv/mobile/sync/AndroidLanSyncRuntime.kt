package dtv.mobile.sync

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import dtv.mobile.util.AppLog
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import java.net.Inet4Address
import java.net.NetworkInterface
import java.security.SecureRandom
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json

internal const val LAN_SYNC_SERVICE_TYPE = "_dtv._tcp"
internal const val LAN_SYNC_PATH = "/sync"

/**
 * The export server: one HTTP server at a time, on a free port, handing out its payload to callers
 * that give its token, and announced over NSD with the token in its attributes.
 */
object AndroidLanSyncRuntime {
    private var server: EmbeddedServer<*, *>? = null
    private var info: LanSyncServerInfo? = null
    private var registration: Pair<NsdManager, NsdManager.RegistrationListener>? = null

    suspend fun start(appContext: Context, payload: LanSyncPayload, serviceName: String): LanSyncServerInfo {
        stop()
        val token = ByteArray(6).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        val body = Json.encodeToString(LanSyncPayload.serializer(), payload)
        val started = embeddedServer(CIO, port = 0) {
            routing {
                get(LAN_SYNC_PATH) {
                    if (call.request.queryParameters["token"] == token) {
                        call.respondText(body, ContentType.Application.Json)
                    } else {
                        call.respondText("token 不正确", status = HttpStatusCode.Unauthorized)
                    }
                }
            }
        }
        withContext(Dispatchers.IO) { started.start(wait = false) }
        server = started
        val port = started.engine.resolvedConnectors().first().port
        val serverInfo = LanSyncServerInfo(port = port, hosts = localHosts(), token = token)
        info = serverInfo
        register(appContext, serviceName, serverInfo)
        AppLog.i("LanSync", "server on port $port, hosts ${serverInfo.hosts}")
        return serverInfo
    }

    suspend fun stop() {
        registration?.let { (nsdManager, listener) -> runCatching { nsdManager.unregisterService(listener) } }
        registration = null
        server?.let { withContext(Dispatchers.IO) { it.stop(100, 500) } }
        server = null
        info = null
    }

    fun status(): LanSyncServerInfo = info ?: throw IllegalStateException("同步服务未启动")

    private fun register(appContext: Context, serviceName: String, serverInfo: LanSyncServerInfo) {
        val nsdManager = appContext.getSystemService(Context.NSD_SERVICE) as NsdManager
        val service = NsdServiceInfo().apply {
            this.serviceName = serviceName
            serviceType = LAN_SYNC_SERVICE_TYPE
            port = serverInfo.port
            setAttribute("token", serverInfo.token)
        }
        val listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(info: NsdServiceInfo) = AppLog.i("LanSync", "registered ${info.serviceName}")
            override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) =
                AppLog.w("LanSync", "NSD registration failed: $errorCode")
            override fun onServiceUnregistered(info: NsdServiceInfo) = AppLog.i("LanSync", "unregistered")
            override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) =
                AppLog.w("LanSync", "NSD unregistration failed: $errorCode")
        }
        nsdManager.registerService(service, NsdManager.PROTOCOL_DNS_SD, listener)
        registration = nsdManager to listener
    }

    /** The phone's IPv4 addresses on the LAN; loopback when it has none. */
    private fun localHosts(): List<String> {
        val hosts = NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .filterIsInstance<Inet4Address>()
            .map { it.hostAddress.orEmpty() }
            .filter { it.isNotEmpty() }
        return hosts.ifEmpty { listOf("127.0.0.1") }
    }
}

/**
 * Browses NSD for sync services for timeoutMs and returns each one resolved into a peer.
 */
internal suspend fun discoverPeersInternal(nsdManager: NsdManager, timeoutMs: Long): List<LanSyncDiscoveredPeer> {
    val peers = java.util.concurrent.ConcurrentHashMap<String, LanSyncDiscoveredPeer>()
    val startFailure = CompletableDeferred<Int>()
    val resolveListener = object : NsdManager.ResolveListener {
        override fun onServiceResolved(info: NsdServiceInfo) {
            val host = info.host?.hostAddress ?: return
            peers[info.serviceName] = LanSyncDiscoveredPeer(
                name = info.serviceName,
                host = host,
                port = info.port,
                baseUrl = "http://$host:${info.port}",
                token = info.attributes["token"]?.decodeToString(),
            )
        }

        override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) =
            AppLog.w("LanSync", "resolve ${info.serviceName} failed: $errorCode")
    }
    val discoveryListener = object : NsdManager.DiscoveryListener {
        override fun onServiceFound(info: NsdServiceInfo) = nsdManager.resolveService(info, resolveListener)
        override fun onServiceLost(info: NsdServiceInfo) {
            peers.remove(info.serviceName)
        }
        override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
            startFailure.complete(errorCode)
        }
        override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
        override fun onDiscoveryStarted(serviceType: String) = Unit
        override fun onDiscoveryStopped(serviceType: String) = Unit
    }
    nsdManager.discoverServices(LAN_SYNC_SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener)
    val failure = withTimeoutOrNull(timeoutMs) { startFailure.await() }
    if (failure != null) throw IllegalStateException("局域网发现失败（$failure）")
    runCatching { nsdManager.stopServiceDiscovery(discoveryListener) }
    return peers.values.sortedBy { it.name }
}
