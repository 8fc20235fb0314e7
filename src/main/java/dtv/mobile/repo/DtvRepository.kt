package dtv.mobile.repo

import dtv.mobile.model.Platform
import dtv.mobile.model.Streamer
import kotlinx.coroutines.flow.Flow

/**
 * What the screens fetch: categories and live rooms of each platform, a room's play address and
 * danmaku, search, and Bilibili's QR login with its cookie.
 */
interface DtvRepository {
    suspend fun fetchDouyuCategories(): List<DouyuCate1>

    suspend fun fetchDouyuCate3List(cate2Id: String): List<DouyuCate3>

    suspend fun fetchDouyuLiveListByCate2(cate2: String, offset: Int, limit: Int): PagedResult<Streamer>

    /** Pages start at 1. */
    suspend fun fetchDouyuLiveListByCate3(cate3: String, page: Int, limit: Int): PagedResult<Streamer>

    suspend fun fetchHuyaCategories(): List<HuyaCate1>

    /** Pages start at 1. */
    suspend fun fetchHuyaLiveList(iGid: String, page: Int, limit: Int): PagedResult<Streamer>

    suspend fun fetchDouyinCategories(): List<DouyinCate1>

    suspend fun fetchDouyinPartitionLiveList(
        partitionId: String,
        partitionType: String,
        offset: Int,
        limit: Int,
        msToken: String,
    ): PagedResult<Streamer>

    suspend fun fetchBilibiliCategories(): List<BilibiliCate1>

    /** Pages start at 1. */
    suspend fun fetchBilibiliLiveList(parentAreaId: Int, areaId: Int, page: Int, limit: Int): PagedResult<Streamer>

    suspend fun searchStreamers(platform: Platform, keyword: String): List<Streamer>

    /** The room's current card (live status, title, name), or null when the platform has no such room. */
    suspend fun fetchStreamer(platform: Platform, roomId: String): Streamer?

    suspend fun fetchPlayOptions(platform: Platform, roomId: String): PlayOptions

    suspend fun fetchDouyuPlayUrl(roomId: String, rate: String?, cdn: String?): String

    suspend fun fetchHuyaPlayUrl(roomId: String): String

    suspend fun fetchDouyinPlayUrl(roomId: String, quality: String?): String

    suspend fun fetchBilibiliPlayUrl(roomId: String, qn: Int?): String

    /** The room's danmaku as they arrive; collecting starts the connection, cancelling ends it. */
    fun danmaku(platform: Platform, roomId: String): Flow<DanmakuMessage>

    suspend fun fetchBilibiliQrCode(): BilibiliQrCode

    /** On Confirmed, message holds the cookie header the login yields. */
    suspend fun pollBilibiliQrCode(qrcodeKey: String): BilibiliQrPollResult

    fun getBilibiliCookie(): String?

    fun mergeBilibiliCookie(cookieHeader: String)

    fun clearBilibiliCookie()
}
