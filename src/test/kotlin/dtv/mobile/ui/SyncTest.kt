/*
 * Robolectric tests of LAN sync. The app's export runs a server registered through NSD and guarded
 * by a token; the tests fetch and import its payload over HTTP. `peer` starts that same runtime
 * with its own payload to stand in for another device. Discovery and resolution are driven by
 * calling the shadow NSD manager's listeners by hand. A QR-code scan is simulated by answering the
 * scan activity's result. Each test stops the runtime afterwards, and imports are checked both in
 * memory and in `SubscriptionStoreAndroid`.
 */
package dtv.mobile.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.google.zxing.client.android.Intents
import dtv.mobile.AppTest
import dtv.mobile.Ui
import dtv.mobile.model.Platform
import dtv.mobile.model.Streamer
import dtv.mobile.repo.fake.FakeDtvRepository
import dtv.mobile.state.AppState
import dtv.mobile.state.InMemorySubscriptionStore
import dtv.mobile.state.SubscribedPartition
import dtv.mobile.state.SubscriptionStoreAndroid
import dtv.mobile.sync.AndroidLanSyncRuntime
import dtv.mobile.sync.DesktopCustomCategoryEntry
import dtv.mobile.sync.LanSyncPayload
import dtv.mobile.sync.LanSyncServerInfo
import dtv.mobile.sync.LanSyncSource
import dtv.mobile.sync.fetchLanSyncPayload
import dtv.mobile.sync.importLanSyncPayload
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SyncTest : AppTest() {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val store = SubscriptionStoreAndroid(context)
    /**
     * A getter, so each use looks up the shadow of the current NSD service.
     */
    private val nsd get() = shadowOf(context.getSystemService(Context.NSD_SERVICE) as NsdManager)
    private val streamers = listOf(Streamer(Platform.Huya, "7", "虎牙七号", isLive = true), Streamer(Platform.Bilibili, "9", "B站九号"))
    private val partitions = listOf(SubscribedPartition("huya:1", "英雄联盟", Platform.Huya), SubscribedPartition("douyu:1:1", "英雄联盟", Platform.Douyu))

    /**
     * Stops any server a test or `peer` started, so the next test begins with none running.
     */
    @After
    fun stopServer() = runBlocking { AndroidLanSyncRuntime.stop() }

    private fun openSync() {
        start()
        Ui.click("局域网同步")
        // A running server's card (a peer's, here) pushes the import part below the fold.
        Ui.scrollBy(1_000f)
    }

    /** Starts a peer's server with its own data, as another device would. */
    private fun peer(vararg hosts: String): LanSyncServerInfo = runBlocking {
        val payload = LanSyncPayload(
            LanSyncSource("desktop"), streamers,
            listOf(DesktopCustomCategoryEntry("bilibili:2:86", "bilibili", "英雄联盟"), DesktopCustomCategoryEntry("x", "youtube", "不认识")),
        )
        // The returned info's hosts are replaced with the given list, so a test controls the
        // addresses that a scanned code offers.
        AndroidLanSyncRuntime.start(context, payload, "desk").let { it.copy(hosts = hosts.toList()) }
    }

    @Test
    fun exportHandsTheWholePayloadToItsTokenOnlyAndStopEndsIt() {
        store.saveFollowedStreamers(streamers)
        store.saveSubscribedPartitions(partitions)
        openSync()
        Ui.click("开启导出")
        Ui.waitUntil { Ui.has("令牌：") }
        // The token and port are read from the export card's labels by stripping their prefixes.
        val token = Ui.find("令牌：").let { Ui.run { it.label() } }.removePrefix("令牌：")
        val port = Ui.find("端口：").let { Ui.run { it.label() } }.removePrefix("端口：").toInt()
        // The export must register an NSD service named "dtv" whose port and "token" attribute
        // match the card.
        val registered = nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(NsdServiceInfo().apply {
            serviceName = "dtv"
            serviceType = "_dtv._tcp"
        }))!!
        assertEquals(port, registered.port)
        assertEquals(token, registered.attributes["token"]!!.decodeToString())

        // A second, in-memory state imports the fetched payload, as another device would, and must
        // end up holding every streamer and partition.
        val second = AppState(FakeDtvRepository(), InMemorySubscriptionStore)
        runBlocking { importLanSyncPayload(second, fetchLanSyncPayload("http://127.0.0.1:$port", token)) }
        assertTrue(second.followedStreamers.containsAll(streamers))
        assertTrue(second.subscribedPartitions.containsAll(partitions))
        // A wrong token is refused with HTTP 401.
        val refused = runCatching { runBlocking { fetchLanSyncPayload("http://127.0.0.1:$port", "wrong") } }
        assertTrue(refused.exceptionOrNull()!!.message!!.contains("401"))

        Ui.click("停止")
        Ui.waitUntil { Ui.has("未开启") }
        Ui.click("刷新状态")
        assertTrue(Ui.has("未开启"))
        // After stopping, the same address and token no longer answer.
        assertTrue(runCatching { runBlocking { fetchLanSyncPayload("http://127.0.0.1:$port", token) } }.isFailure)
    }

    @Test
    fun discoveryListsAFoundPeerWhoseImportMergesItsDataOnce() {
        val info = peer()
        openSync()
        Ui.click("搜索设备")
        assertTrue(Ui.has("搜索中…"))
        val found = NsdServiceInfo().apply {
            serviceName = "desk"
            serviceType = "_dtv._tcp"
        }
        // Calls the app's own discovery and resolve listeners to report the peer at localhost with
        // its real port and token.
        nsd.getDiscoveryListeners("_dtv._tcp")!!.single().onServiceFound(found)
        nsd.getResolveListeners(found)!!.single().onServiceResolved(found.apply {
            host = InetAddress.getByName("127.0.0.1")
            port = info.port
            setAttribute("token", info.token)
        })
        // Gives the discovery list time to show the resolved peer.
        Ui.idle(3_500)
        assertTrue(Ui.has("desk") && Ui.has("127.0.0.1:${info.port}"))
        // The first import adds two follows but only one partition, because the entry for an
        // unknown platform is skipped. Importing again adds nothing, because everything is already
        // present.
        for (result in listOf("已导入 2 个关注、1 个分区（来自 desktop）", "已导入 0 个关注、0 个分区（来自 desktop）")) {
            Ui.scrollBy(1_000f)
            Ui.click("一键导入")
            Ui.waitUntil { Ui.has(result) }
        }
        assertEquals(streamers, store.loadFollowedStreamers())
        // The desktop entry "bilibili:2:86" is stored as a Bilibili partition with the same id and
        // name.
        assertEquals(listOf(SubscribedPartition("bilibili:2:86", "英雄联盟", Platform.Bilibili)), store.loadSubscribedPartitions())
    }

    @Test
    fun aScannedCodeImportsThroughTheFirstHostThatAnswersAndOtherTextIsRefused() {
        // The first host cannot resolve, so the import has to fall through to localhost.
        val info = peer("no-such-host.invalid", "127.0.0.1")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        openSync()
        val activity = startedActivity()
        // Clicks the scan button, takes the activity the app started for a result, and answers it
        // with the given text as the scanned content.
        fun scan(text: String) {
            Ui.click("扫码导入")
            val request = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, text))
            Ui.idle()
        }
        scan("不是同步二维码")
        assertTrue(Ui.has("无法识别的二维码"))
        // A real code is the peer's server info encoded as JSON.
        scan(Json.encodeToString(LanSyncServerInfo.serializer(), info))
        Ui.waitUntil(10_000) { Ui.has("已导入 2 个关注、1 个分区（来自 desktop）") }
        assertEquals(streamers, store.loadFollowedStreamers())
    }
}
