package dtv.mobile.sync

import dtv.mobile.model.Platform
import dtv.mobile.model.Streamer
import dtv.mobile.state.AppState
import dtv.mobile.state.SubscribedPartition
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * What a sync server hands out: who sent it, the followed streamers, and the subscribed partitions
 * as the desktop app's custom categories.
 */
@Serializable
data class LanSyncPayload(
    val source: LanSyncSource,
    val followedStreamers: List<Streamer> = emptyList(),
    val customCategories: List<DesktopCustomCategoryEntry> = emptyList(),
)

fun buildMobileLanSyncPayload(appState: AppState): LanSyncPayload = LanSyncPayload(
    source = LanSyncSource(client = "mobile"),
    followedStreamers = appState.followedStreamers.toList(),
    customCategories = appState.subscribedPartitions.mapNotNull { partition ->
        val platform = partition.platform ?: return@mapNotNull null
        DesktopCustomCategoryEntry(
            key = partition.id,
            platform = platform.name.lowercase(),
            cate2Name = partition.name,
            douyuId = partition.id.substringAfterLast(':').takeIf { platform == Platform.Douyu },
        )
    },
)

/**
 * Merges a peer's payload into the app: its followed streamers and its categories as partitions of
 * their platform (entries of a platform this app lacks are left out). Returns what was added.
 */
fun importLanSyncPayload(appState: AppState, payload: LanSyncPayload): String {
    val partitions = payload.customCategories.mapNotNull { entry ->
        val platform = Platform.entries.firstOrNull { it.name.equals(entry.platform, ignoreCase = true) }
        platform?.let { SubscribedPartition(id = entry.key, name = entry.cate2Name, platform = it) }
    }
    val (streamers, added) = appState.importSynced(payload.followedStreamers, partitions)
    return "已导入 $streamers 个关注、$added 个分区（来自 ${payload.source.client}）"
}

/**
 * Fetches a peer's payload with its token. A refused token or an unreachable peer throws, with the
 * server's answer in the message.
 */
suspend fun fetchLanSyncPayload(baseUrl: String, token: String): LanSyncPayload =
    HttpClient(CIO) { install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) } }.use { client ->
        val response = client.get(baseUrl.trimEnd('/') + LAN_SYNC_PATH) { parameter("token", token) }
        if (!response.status.isSuccess()) {
            throw IllegalStateException("同步失败：${response.status.value} ${response.bodyAsText()}")
        }
        response.body()
    }
