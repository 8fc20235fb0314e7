/*
 * Shows one platform's subscribed partitions as a horizontal row of pills above a two-column grid
 * of live rooms that loads page by page. Paging state (rooms, page, offset, token, loading flags)
 * lives in remembered states keyed on the selected partition id, so picking another partition
 * starts from fresh values. A LaunchedEffect then loads the first page through loadPage, and
 * scrolling near the grid's end calls loadPage again without reset. loadPage turns the partition
 * id into a platform-specific repository call and appends results, skipping rooms whose roomId is
 * already listed.
 */
package dtv.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dtv.mobile.model.Platform
import dtv.mobile.model.Streamer
import dtv.mobile.repo.PagedResult
import dtv.mobile.state.AppState
import dtv.mobile.state.SubscribedPartition
import dtv.mobile.ui.components.LazyGridLoadMoreEffect
import dtv.mobile.ui.components.PullToRefreshBox
import dtv.mobile.ui.components.StreamerCardSkeleton
import kotlinx.coroutines.CoroutineScope
import kotlin.random.Random
import kotlinx.coroutines.launch

// Random alphanumeric token sent along with Douyin partition list requests.
private fun generateMsToken(length: Int = 107): String {
    val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    // The builder is pre-sized to length, and each of the length characters is drawn independently
    // and uniformly from the 62-character set.
    return buildString(length) {
        repeat(length) {
            append(chars[Random.nextInt(chars.length)])
        }
    }
}

@Composable
fun SimpleModePlatformScreen(
    appState: AppState,
    partitions: List<SubscribedPartition>,
    modifier: Modifier = Modifier,
) {
    // An empty partition list falls back to the app's selected platform.
    val platform = partitions.firstOrNull()?.platform ?: appState.selectedPlatform
    // Douyin requests 15 rooms per page, every other platform 20.
    val pageSize = if (platform == Platform.Douyin) 15 else 20
    val refreshScope = rememberCoroutineScope()
    // The stored partition is only reused when it belongs to this platform; otherwise the id is
    // null and the first partition is selected.
    val initialId = appState.currentPartition
        ?.takeIf { candidate -> candidate.platform == platform }
        ?.id

    // Keyed on both the list and initialId, so a new partition list or a different stored
    // partition rebuilds the selection.
    val selectedPartitionState = remember(partitions, initialId) {
        mutableStateOf<SubscribedPartition?>(partitions.firstOrNull { it.id == initialId } ?: partitions.first())
    }
    // If the state is ever set to null, the first partition is shown instead.
    val selectedPartition = selectedPartitionState.value ?: partitions.first()

    // These states are keyed on the partition id, so switching partitions discards the old rooms
    // and counters. loading starts true so skeletons show before the first fetch returns.
    val roomsState = remember(selectedPartition.id) { mutableStateOf<List<Streamer>>(emptyList()) }
    val hasMoreState = remember(selectedPartition.id) { mutableStateOf(true) }
    val loadingState = remember(selectedPartition.id) { mutableStateOf(true) }
    val loadingMoreState = remember(selectedPartition.id) { mutableStateOf(false) }
    val pageState = remember(selectedPartition.id) { mutableIntStateOf(0) }
    val offsetState = remember(selectedPartition.id) { mutableIntStateOf(0) }
    val msTokenState = remember(selectedPartition.id) { mutableStateOf<String?>(generateMsToken()) }
    // Not keyed on the partition, so the refresh indicator survives a partition switch.
    val isRefreshingState = remember { mutableStateOf(false) }
    val rooms by roomsState
    val hasMore by hasMoreState
    val loading by loadingState
    val loadingMore by loadingMoreState
    val isRefreshing by isRefreshingState
    val gridState = rememberLazyGridState()

    // Restarts on every partition change. It records the partition in appState, waits for the
    // first page, and only then scrolls back to the top.
    LaunchedEffect(selectedPartition.id) {
        appState.currentPartition = selectedPartition
        loadPage(platform, appState, pageSize, selectedPartitionState, roomsState, hasMoreState, pageState, offsetState, msTokenState, loadingState, loadingMoreState, reset = true)
        gridState.scrollToItem(0)
    }

    LazyGridLoadMoreEffect(
        state = gridState,
        canLoadMore = !loading && !loadingMore && hasMore && !appState.platformSwitchLoading,
        itemCount = rooms.size,
        onLoadMore = {
            loadPage(platform, appState, pageSize, selectedPartitionState, roomsState, hasMoreState, pageState, offsetState, msTokenState, loadingState, loadingMoreState, reset = false)
        },
    )

    // Remembered per partition id, so the action captures the state objects belonging to the
    // current partition.
    val onRefresh = remember(selectedPartition.id) {
        SimpleModeRefreshAction(
            refreshScope, isRefreshingState, loadingState, gridState, platform, appState, pageSize,
            selectedPartitionState, roomsState, hasMoreState, pageState, offsetState, msTokenState, loadingMoreState,
        )
    }

    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = { onRefresh() },
        modifier = modifier.fillMaxSize(),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 14.dp, vertical = 10.dp),
        ) {
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(partitions.size, key = { partitions[it].id }) { index ->
                    PartitionPillItem(
                        index = index,
                        items = partitions,
                        selectedPartitionState = selectedPartitionState,
                        appState = appState,
                    )
                }
            }

            Spacer(modifier = Modifier.height(10.dp))

            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.fillMaxSize(),
                state = gridState,
                contentPadding = PaddingValues(bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Six placeholder cards stand in for the grid during a first-page load or a
                // platform switch.
                if (loading || appState.platformSwitchLoading) {
                    items(
                        count = 6,
                        span = { GridItemSpan(1) },
                    ) {
                        StreamerCardSkeleton()
                    }
                } else {
                    // Lazy grid keys must be unique. Appended pages are filtered against existing
                    // roomIds in loadPage.
                    items(
                        count = rooms.size,
                        span = { GridItemSpan(1) },
                        key = { rooms[it].roomId },
                    ) { index ->
                        streamerItem(index, appState, selectedPartitionState, roomsState)
                    }

                    // The footer spans both columns, below the last row.
                    item(span = { GridItemSpan(2) }) {
                        loadMoreFooter(loadingMoreState, hasMoreState)
                    }
                }
            }
        }
    }
}

/**
 * Loads the first page (reset) or the next one of the selected partition into rooms. Each
 * platform's partition id is "platform:part:part" and names the list it is fetched from. Serves
 * both the screen and its refresh.
 */
internal suspend fun loadPage(
    platform: Platform,
    appState: AppState,
    pageSize: Int,
    selectedPartition: MutableState<SubscribedPartition?>,
    roomsState: MutableState<List<Streamer>>,
    hasMoreState: MutableState<Boolean>,
    pageState: MutableIntState,
    offsetState: MutableIntState,
    msTokenState: MutableState<String?>,
    loadingState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    reset: Boolean,
) {
    var rooms by roomsState
    var hasMore by hasMoreState
    var page by pageState
    var offset by offsetState
    var msToken by msTokenState
    var loading by loadingState
    var loadingMore by loadingMoreState
    // Reset clears the list and counters first, so the request below sees page 0 and offset 0 and
    // gets a new token.
    if (reset) {
        rooms = emptyList()
        hasMore = true
        page = 0
        offset = 0
        msToken = generateMsToken()
    }
    // After a reset hasMore is true, so a reset always fetches. Appends stop once a page added
    // nothing.
    if (!hasMore) {
        return
    }

    if (reset) {
        loading = true
    } else {
        loadingMore = true
    }

    val id = selectedPartition.value?.id ?: return
    val result = when (platform) {
        Platform.Douyu -> {
            // For an id like "x::123", parts is ["x", "", "123"]. level2Id is then "", so the
            // cate3 list is used with page 1.
            val parts = id.split(':')
            val level2Id = parts.getOrNull(1)
            val level3Id = parts.getOrNull(2).orEmpty()
            if (level2Id == "") {
                appState.repo.fetchDouyuLiveListByCate3(
                    cate3 = level3Id,
                    page = (page + 1).coerceAtLeast(1),
                    limit = pageSize,
                )
            } else {
                // The cate2 list is paged by item offset derived from the page count, e.g. page 2
                // with pageSize 20 requests offset 40.
                appState.repo.fetchDouyuLiveListByCate2(
                    cate2 = level3Id,
                    offset = page * pageSize,
                    limit = pageSize,
                )
            }
        }

        Platform.Huya -> {
            appState.repo.fetchHuyaLiveList(
                iGid = id.substringAfter(":", ""),
                page = (page + 1).coerceAtLeast(1),
                limit = pageSize,
            )
        }

        // Douyin reads the type from the second part and the id from the third. It is paged by the
        // running item offset, not by page number.
        Platform.Douyin -> {
            val parts = id.split(':')
            appState.repo.fetchDouyinPartitionLiveList(
                partitionId = parts.getOrNull(2).orEmpty(),
                partitionType = parts.getOrNull(1).orEmpty(),
                offset = offset,
                limit = pageSize,
                msToken = msToken.orEmpty(),
            )
        }

        Platform.Bilibili -> {
            val parts = id.split(':')
            appState.repo.fetchBilibiliLiveList(
                parentAreaId = parts.getOrNull(1)?.toIntOrNull() ?: 0,
                areaId = parts.getOrNull(2)?.toIntOrNull() ?: 0,
                page = (page + 1).coerceAtLeast(1),
                limit = pageSize,
            )
        }

        else -> PagedResult(emptyList())
    }

    val newRooms = result.items
    // When appending, skip rooms that are already in the list.
    val mergedRooms = if (reset) {
        newRooms
    } else {
        // HashSet.add returns false for an id already seen, so this also drops duplicates repeated
        // within the new page itself.
        val existingRoomIds = rooms.mapTo(HashSet()) { it.roomId }
        rooms + newRooms.filter { room -> existingRoomIds.add(room.roomId) }
    }
    // With 20 existing rooms and a fetched page of 20 of which 5 are new, mergedRooms has 25 and
    // addedCount is 5.
    val addedCount = if (reset) newRooms.size else mergedRooms.size - rooms.size
    rooms = mergedRooms
    // Paging ends on an empty page or on a page made only of known rooms. Without the addedCount
    // check, a backend that keeps repeating the same page would be requested forever.
    hasMore = newRooms.isNotEmpty() && addedCount > 0
    if (platform == Platform.Douyin) {
        // The offset counts every fetched item, duplicates included, so the next Douyin request
        // continues after the raw page.
        offset += newRooms.size
    }
    // The page counter advances after each fetch: page 0 becomes 1, so the next page-based request
    // asks for page 2.
    page += 1

    if (reset) {
        loading = false
    } else {
        loadingMore = false
    }
    if (reset) {
        // Only a first-page load ends a platform switch's loading state.
        appState.platformSwitchLoading = false
    }
}

/** Pull-to-refresh of the simple-mode screen: reloads the first page unless a load is running. */
internal fun startSimpleModeRefresh(
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    gridState: LazyGridState,
    platform: Platform,
    appState: AppState,
    pageSize: Int,
    selectedPartition: MutableState<SubscribedPartition?>,
    rooms: MutableState<List<Streamer>>,
    hasMore: MutableState<Boolean>,
    page: MutableIntState,
    offset: MutableIntState,
    msToken: MutableState<String?>,
    loadingMore: MutableState<Boolean>,
): Unit? {
    // Returns null without doing anything while a refresh or first-page load is running, and Unit
    // once a refresh has been launched.
    if (refreshing.value || loading.value) return null
    // Launched in the caller's scope, so this function returns at once while the reload runs.
    scope.launch {
        refreshFirstPage(refreshing, gridState, platform, appState, pageSize, selectedPartition, rooms, hasMore, page, offset, msToken, loading, loadingMore)
    }
    return Unit
}
