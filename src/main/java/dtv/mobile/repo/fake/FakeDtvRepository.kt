/*
 * Answers every DtvRepository call from an in-memory catalog after a short delay. The init block
 * turns each second-level category, plus two generated third-level ones per Douyu category, into a
 * numbered partition under a string key. Each live-list call rebuilds that key from its arguments
 * and pages through rooms computed from the partition, and fetchStreamer reverses a room id back
 * to its partition and place. Play calls return asset clip addresses, and danmaku is an endless
 * timed flow. QR login and the cookie keep mutable state in two maps that persist between calls.
 */
package dtv.mobile.repo.fake

import dtv.mobile.model.Platform
import dtv.mobile.model.Streamer
import dtv.mobile.repo.BilibiliCate1
import dtv.mobile.repo.BilibiliCate2
import dtv.mobile.repo.BilibiliQrCode
import dtv.mobile.repo.BilibiliQrPollResult
import dtv.mobile.repo.BilibiliQrStatus
import dtv.mobile.repo.DanmakuMessage
import dtv.mobile.repo.DouyinCate1
import dtv.mobile.repo.DouyinCate2
import dtv.mobile.repo.DouyuCate1
import dtv.mobile.repo.DouyuCate2
import dtv.mobile.repo.DouyuCate3
import dtv.mobile.repo.DtvRepository
import dtv.mobile.repo.HuyaCate1
import dtv.mobile.repo.HuyaCate2
import dtv.mobile.repo.PagedResult
import dtv.mobile.repo.PlayOptions
import dtv.mobile.repo.PlayQuality
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Stand-in for the four platforms' servers and Bilibili's login service, which are outside this
 * project. It answers offline from its own catalog: every partition holds ROOMS_PER_PARTITION
 * live rooms whose ids encode the partition and the room's place in it, so each answer is computed
 * from the call's inputs. Every room plays a placeholder clip from the app's assets.
 */
class FakeDtvRepository : DtvRepository {
    /**
     * number is 1-based, follows insertion order, and forms the thousands part of every room id in
     * the partition.
     */
    private class Partition(val number: Int, val platform: Platform, val name: String)

    // Partitions by their key; numbers follow catalog order and make the room ids unique.
    private val partitions = LinkedHashMap<String, Partition>()

    /**
     * Each Douyu cate2 id keys a douyu2: partition, and each also gets two third-level children
     * from douyuCate3List that key douyu3: partitions.
     */
    private val douyuCategories = listOf(
        douyuCate1("1", "网游竞技", "1" to "英雄联盟", "270" to "绝地求生"),
        douyuCate1("2", "单机热游", "15" to "主机游戏", "19" to "我的世界"),
        douyuCate1("3", "娱乐天地", "201" to "颜值", "311" to "户外"),
    )
    private val huyaCategories = listOf(
        HuyaCate1("网游", listOf(HuyaCate2("1", "英雄联盟"), HuyaCate2("2336", "王者荣耀"))),
        HuyaCate1("单机", listOf(HuyaCate2("1732", "主机游戏"), HuyaCate2("1749", "我的世界"))),
        HuyaCate1("娱乐", listOf(HuyaCate2("1663", "星秀"), HuyaCate2("2135", "一起看"))),
    )
    /**
     * Douyin partitions are keyed by partitionType and partition together, the same pair
     * fetchDouyinPartitionLiveList rebuilds.
     */
    private val douyinCategories = listOf(
        DouyinCate1("游戏", cate2List = listOf(DouyinCate2("1", "1", "王者荣耀"), DouyinCate2("2", "1", "和平精英"))),
        DouyinCate1("娱乐", cate2List = listOf(DouyinCate2("10", "2", "聊天"), DouyinCate2("11", "2", "才艺"))),
    )
    /**
     * Bilibili partitions are keyed by parentAreaId and areaId, matching fetchBilibiliLiveList's
     * key.
     */
    private val bilibiliCategories = listOf(
        BilibiliCate1(2, "网游", cate2List = listOf(BilibiliCate2(86, 2, "英雄联盟"), BilibiliCate2(89, 2, "CS2"))),
        BilibiliCate1(6, "单机", cate2List = listOf(BilibiliCate2(236, 6, "主机游戏"), BilibiliCate2(216, 6, "我的世界"))),
        BilibiliCate1(1, "娱乐", cate2List = listOf(BilibiliCate2(21, 1, "视频唱见"), BilibiliCate2(207, 1, "舞见"))),
    )

    /**
     * The init block must stay below the catalog properties, because Kotlin runs initializers in
     * declaration order. Order also fixes the numbers: Douyu cate2 1 is partition 1, its children
     * 101 and 102 are 2 and 3, and cate2 270 is 4. Reordering the catalogs changes every room id.
     */
    init {
        douyuCategories.flatMap { it.cate2List }.forEach { cate2 ->
            addPartition("douyu2:${cate2.id}", Platform.Douyu, cate2.name)
            douyuCate3List(cate2).forEach { addPartition("douyu3:${it.id}", Platform.Douyu, it.name) }
        }
        huyaCategories.flatMap { it.cate2List }.forEach { addPartition("huya:${it.gid}", Platform.Huya, it.name) }
        douyinCategories.flatMap { it.cate2List }.forEach {
            addPartition("douyin:${it.partitionType}:${it.partition}", Platform.Douyin, it.name)
        }
        bilibiliCategories.flatMap { it.cate2List }.forEach {
            addPartition("bilibili:${it.parentAreaId}:${it.areaId}", Platform.Bilibili, it.name)
        }
    }

    private fun douyuCate1(id: String, name: String, vararg cate2: Pair<String, String>) =
        DouyuCate1(id, name, cate2.map { (cate2Id, cate2Name) -> DouyuCate2(cate2Id, cate2Name) })

    /**
     * Ids are the cate2 id with 01 or 02 appended, so cate2 270 gives 27001 and 27002.
     */
    private fun douyuCate3List(cate2: DouyuCate2) =
        listOf(DouyuCate3("${cate2.id}01", "${cate2.name}·高手"), DouyuCate3("${cate2.id}02", "${cate2.name}·娱乐"))

    /**
     * Each number is the map's size before the insert plus one, so distinct keys are numbered 1,
     * 2, 3 in order.
     */
    private fun addPartition(key: String, platform: Platform, name: String) {
        partitions[key] = Partition(partitions.size + 1, platform, name)
    }

    /**
     * Example: partition 4 with index 0 gives room id 4001 and suffix 1 in the name and title.
     * With 45 rooms, the last id of a partition is its number times 1000 plus 45.
     */
    private fun room(partition: Partition, index: Int) = Streamer(
        platform = partition.platform,
        roomId = (partition.number * 1000 + index + 1).toString(),
        name = "${partition.name}主播${index + 1}",
        title = "${partition.name}直播 ${index + 1}号房",
        isLive = true,
    )

    private fun rooms(key: String): List<Streamer> {
        // An unknown key gives no rooms, which the page helpers turn into an empty page, the
        // end-of-list signal.
        val partition = partitions[key] ?: return emptyList()
        return List(ROOMS_PER_PARTITION) { room(partition, it) }
    }

    /**
     * A negative offset counts as 0. drop and take stop at the end, so offset 40 with limit 20
     * gives rooms 41 to 45, and offset 45 gives an empty page.
     */
    private fun pageByOffset(key: String, offset: Int, limit: Int) =
        PagedResult(rooms(key).drop(offset.coerceAtLeast(0)).take(limit))

    /**
     * Converts 1-based pages to offsets: page 2 with limit 20 starts at offset 20, and a page of 0
     * or below is read as page 1.
     */
    private fun pageByNumber(key: String, page: Int, limit: Int) =
        pageByOffset(key, (page.coerceAtLeast(1) - 1) * limit, limit)

    // A server answers over the network, frames later; the screens are written for that (a reload
    // clears the address before the new one comes, a refresh shows its indicator until the answer).
    private suspend fun <T> answer(value: () -> T): T {
        // delay suspends, so cancelling the caller's coroutine ends the call here before value
        // runs.
        delay(ANSWER_DELAY_MS)
        return value()
    }

    override suspend fun fetchDouyuCategories() = answer { douyuCategories }

    override suspend fun fetchDouyuCate3List(cate2Id: String) = answer {
        // An unknown cate2Id gives an empty list.
        douyuCategories.flatMap { it.cate2List }.firstOrNull { it.id == cate2Id }?.let(::douyuCate3List).orEmpty()
    }

    override suspend fun fetchDouyuLiveListByCate2(cate2: String, offset: Int, limit: Int) = answer {
        pageByOffset("douyu2:$cate2", offset, limit)
    }

    override suspend fun fetchDouyuLiveListByCate3(cate3: String, page: Int, limit: Int) = answer {
        pageByNumber("douyu3:$cate3", page, limit)
    }

    override suspend fun fetchHuyaCategories() = answer { huyaCategories }

    override suspend fun fetchHuyaLiveList(iGid: String, page: Int, limit: Int) = answer { pageByNumber("huya:$iGid", page, limit) }

    override suspend fun fetchDouyinCategories() = answer { douyinCategories }

    override suspend fun fetchDouyinPartitionLiveList(
        partitionId: String,
        partitionType: String,
        offset: Int,
        limit: Int,
        msToken: String,
    ) = answer { pageByOffset("douyin:$partitionType:$partitionId", offset, limit) }

    override suspend fun fetchBilibiliCategories() = answer { bilibiliCategories }

    override suspend fun fetchBilibiliLiveList(parentAreaId: Int, areaId: Int, page: Int, limit: Int) = answer {
        pageByNumber("bilibili:$parentAreaId:$areaId", page, limit)
    }

    override suspend fun searchStreamers(platform: Platform, keyword: String): List<Streamer> {
        delay(ANSWER_DELAY_MS)
        val word = keyword.trim()
        // A blank keyword returns nothing instead of matching every room.
        if (word.isEmpty()) return emptyList()
        return partitions.values.filter { it.platform == platform }
            .flatMap { partition -> List(ROOMS_PER_PARTITION) { room(partition, it) } }
            .filter { it.name.contains(word, ignoreCase = true) || it.roomId == word }
    }

    override suspend fun fetchStreamer(platform: Platform, roomId: String): Streamer? {
        delay(ANSWER_DELAY_MS)
        val number = roomId.toIntOrNull() ?: return null
        // Reverses room: 4001 gives partition 4 and index 0. An id with suffix 000, or one above
        // 045, falls outside the range and gives null; so do a non-numeric id and a partition of
        // another platform.
        val index = number % 1000 - 1
        val partition = partitions.values.firstOrNull { it.number == number / 1000 && it.platform == platform }
        return partition?.takeIf { index in 0 until ROOMS_PER_PARTITION }?.let { room(it, index) }
    }

    override suspend fun fetchPlayOptions(platform: Platform, roomId: String): PlayOptions {
        delay(ANSWER_DELAY_MS)
        // The values offered are what the play calls take back. Huya gets empty lists, and only
        // Douyu gets CDNs.
        return when (platform) {
            Platform.Douyu -> PlayOptions(
                qualities = listOf(PlayQuality("原画", "0"), PlayQuality("蓝光", "4"), PlayQuality("超清", "3")),
                cdns = listOf(PlayQuality("主线路", "ws-h5"), PlayQuality("备用线路", "tct-h5")),
            )
            Platform.Douyin -> PlayOptions(listOf(PlayQuality("原画", "origin"), PlayQuality("超清", "hd"), PlayQuality("标清", "sd")))
            Platform.Bilibili -> PlayOptions(listOf(PlayQuality("原画", "10000"), PlayQuality("蓝光", "400"), PlayQuality("超清", "250")))
            Platform.Huya -> PlayOptions()
        }
    }

    // The clip's path is what plays; the query records the room and the choice that was asked for.
    private fun clipUrl(clip: String, roomId: String, choice: String) = "asset:///$clip?room=$roomId$choice"

    override suspend fun fetchDouyuPlayUrl(roomId: String, rate: String?, cdn: String?) = answer {
        // A missing rate or cdn is recorded as the first Douyu choice, 0 and ws-h5; the Douyin and
        // Bilibili calls below likewise default to their first offered value.
        clipUrl(LANDSCAPE_CLIP, roomId, "&rate=${rate ?: "0"}&cdn=${cdn ?: "ws-h5"}")
    }

    override suspend fun fetchHuyaPlayUrl(roomId: String) = answer { clipUrl(LANDSCAPE_CLIP, roomId, "") }

    // Douyin rooms are phone streams, so they play the vertical clip.
    override suspend fun fetchDouyinPlayUrl(roomId: String, quality: String?) = answer {
        clipUrl(PORTRAIT_CLIP, roomId, "&quality=${quality ?: "origin"}")
    }

    override suspend fun fetchBilibiliPlayUrl(roomId: String, qn: Int?) = answer {
        clipUrl(LANDSCAPE_CLIP, roomId, "&qn=${qn ?: 10000}")
    }

    /**
     * Cold flow: each collector gets its own counter from 0 and one message every
     * DANMAKU_INTERVAL_MS until it is cancelled at a delay. Example: count 10 gives the fifth
     * line, viewer number 2, user level 10 and fans club level 10.
     */
    override fun danmaku(platform: Platform, roomId: String): Flow<DanmakuMessage> = flow {
        var count = 0
        while (true) {
            delay(DANMAKU_INTERVAL_MS)
            val line = DANMAKU_LINES[count % DANMAKU_LINES.size].replace("{room}", roomId)
            emit(DanmakuMessage(roomId, "观众${count % 9 + 1}", line, userLevel = count % 40, fansClubLevel = count % 12))
            count++
        }
    }

    // QR login: each poll of a code moves it on, Waiting, Scanned, then Confirmed with a cookie.
    private class QrLogin(val createdAt: Long, var polls: Int = 0)

    /**
     * Open codes by key. A code is removed on expiry or on confirming, so any later poll of it
     * reports it invalid.
     */
    private val qrLogins = mutableMapOf<String, QrLogin>()
    /**
     * Cookie parts by name, kept in order of first insertion; merging a name again replaces its
     * value but keeps its place.
     */
    private val cookies = LinkedHashMap<String, String>()

    override suspend fun fetchBilibiliQrCode(): BilibiliQrCode {
        delay(ANSWER_DELAY_MS)
        /**
         * A random UUID with dashes removed, which gives 32 hex characters.
         */
        val key = UUID.randomUUID().toString().replace("-", "")
        qrLogins[key] = QrLogin(System.currentTimeMillis())
        return BilibiliQrCode(url = "https://passport.bilibili.com/h5-app/passport/login/scan?qrcode_key=$key", qrcodeKey = key)
    }

    override suspend fun pollBilibiliQrCode(qrcodeKey: String): BilibiliQrPollResult {
        delay(ANSWER_DELAY_MS)
        val login = qrLogins[qrcodeKey] ?: return BilibiliQrPollResult(BilibiliQrStatus.Failed, "二维码无效")
        // Age is checked before the poll count, so a code older than QR_LIFETIME_MS expires even
        // on its first poll.
        if (System.currentTimeMillis() - login.createdAt > QR_LIFETIME_MS) {
            qrLogins.remove(qrcodeKey)
            return BilibiliQrPollResult(BilibiliQrStatus.Expired, "二维码已过期")
        }
        // polls++ yields the count before incrementing: the first poll gives Waiting, the second
        // Scanned, and the third Confirmed. The cookie header uses the key as SESSDATA and its
        // first 8 characters as DedeUserID.
        return when (login.polls++) {
            0 -> BilibiliQrPollResult(BilibiliQrStatus.Waiting)
            1 -> BilibiliQrPollResult(BilibiliQrStatus.Scanned)
            else -> {
                qrLogins.remove(qrcodeKey)
                val user = qrcodeKey.take(8)
                BilibiliQrPollResult(BilibiliQrStatus.Confirmed, "SESSDATA=$qrcodeKey; DedeUserID=$user")
            }
        }
    }

    /**
     * Null when nothing is stored, so MainActivity's check reads logged out; otherwise the
     * name=value pairs are joined with a semicolon and a space.
     */
    override fun getBilibiliCookie(): String? =
        cookies.takeIf { it.isNotEmpty() }?.entries?.joinToString("; ") { "${it.key}=${it.value}" }

    override fun mergeBilibiliCookie(cookieHeader: String) {
        // Parts without '=' are dropped, and a value is everything after the first '='. So "a=x=y;
        // b" stores only a, with the value x=y.
        cookieHeader.split(';').map { it.trim() }.filter { '=' in it }.forEach {
            cookies[it.substringBefore('=')] = it.substringAfter('=')
        }
    }

    override fun clearBilibiliCookie() {
        cookies.clear()
    }

    /**
     * ANSWER_DELAY_MS delays each suspend call. The cookie calls return at once, and the danmaku
     * flow is paced by DANMAKU_INTERVAL_MS instead.
     */
    private companion object {
        const val ROOMS_PER_PARTITION = 45
        const val ANSWER_DELAY_MS = 100L
        const val LANDSCAPE_CLIP = "placeholder_landscape.mp4"
        const val PORTRAIT_CLIP = "placeholder_portrait.mp4"
        const val DANMAKU_INTERVAL_MS = 600L
        const val QR_LIFETIME_MS = 180_000L
        /**
         * A {room} in a line is replaced by the room id when the line is emitted.
         */
        val DANMAKU_LINES = listOf("欢迎来到{room}直播间", "主播好", "来了来了", "这波操作可以", "666", "晚上好")
    }
}
