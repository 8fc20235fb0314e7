/*
 * A scripted `DtvRepository` for list-paging tests. Each room-list fetch records a line naming its
 * platform and arguments, then returns the next queued page. Once the queue is empty, every fetch
 * returns an empty page. Methods it does not override answer from a `FakeDtvRepository`, and
 * `rooms` builds the pages to queue.
 */
package dtv.mobile.ui

import dtv.mobile.model.Platform
import dtv.mobile.model.Streamer
import dtv.mobile.repo.DtvRepository
import dtv.mobile.repo.PagedResult
import dtv.mobile.repo.fake.FakeDtvRepository

/** Answers the room lists with the given pages in turn (then empty ones) and records each call. */
class ScriptedRepository(vararg pages: List<Streamer>) : DtvRepository by FakeDtvRepository() {
    /**
     * One queue serves all five list methods, so pages come out in call order whatever the
     * platform.
     */
    private val pages = ArrayDeque(pages.toList())
    val calls = mutableListOf<String>()

    private fun next(call: String): PagedResult<Streamer> {
        calls += call
        // An exhausted queue yields an empty page, which a caller can take as the end of the list.
        return PagedResult(pages.removeFirstOrNull().orEmpty())
    }

    override suspend fun fetchDouyuLiveListByCate2(cate2: String, offset: Int, limit: Int) = next("douyu2 $cate2 offset=$offset")
    override suspend fun fetchDouyuLiveListByCate3(cate3: String, page: Int, limit: Int) = next("douyu3 $cate3 page=$page")
    override suspend fun fetchHuyaLiveList(iGid: String, page: Int, limit: Int) = next("huya $iGid page=$page")
    override suspend fun fetchBilibiliLiveList(parentAreaId: Int, areaId: Int, page: Int, limit: Int) =
        next("bilibili $parentAreaId:$areaId page=$page")

    override suspend fun fetchDouyinPartitionLiveList(partitionId: String, partitionType: String, offset: Int, limit: Int, msToken: String) =
        next("douyin $partitionType:$partitionId offset=$offset token=${msToken.length}")

    companion object {
        /** Rooms numbered from..to of one platform. */
        fun rooms(platform: Platform, from: Int, to: Int) = (from..to).map { Streamer(platform, "$it", "主播$it", isLive = true) }
    }
}
