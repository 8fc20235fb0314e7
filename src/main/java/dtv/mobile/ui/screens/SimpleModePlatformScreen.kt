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
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dtv.mobile.model.Platform
import dtv.mobile.model.Streamer
import dtv.mobile.repo.PagedResult
import dtv.mobile.state.AppState
import dtv.mobile.state.SubscribedPartition
import dtv.mobile.ui.components.LazyGridLoadMoreEffect
import dtv.mobile.ui.components.PullToRefreshBox
import kotlin.random.Random
import kotlinx.coroutines.launch

// Random alphanumeric token sent along with Douyin partition list requests.
private fun generateMsToken(length: Int = 107): String {
    val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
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
    val platform = partitions.firstOrNull()?.platform ?: appState.selectedPlatform
    val pageSize = if (platform == Platform.Douyin) 15 else 20
    val refreshScope = rememberCoroutineScope()
    val initialId = appState.currentPartition
        ?.takeIf { candidate -> candidate.platform == platform }
        ?.id

    var selectedPartition by remember(partitions, initialId) {
        mutableStateOf(partitions.firstOrNull { it.id == initialId } ?: partitions.first())
    }

    var rooms by remember(selectedPartition.id) { mutableStateOf<List<Streamer>>(emptyList()) }
    var hasMore by remember(selectedPartition.id) { mutableStateOf(true) }
    var loading by remember(selectedPartition.id) { mutableStateOf(true) }
    var loadingMore by remember(selectedPartition.id) { mutableStateOf(false) }
    var page by remember(selectedPartition.id) { mutableIntStateOf(0) }
    var offset by remember(selectedPartition.id) { mutableIntStateOf(0) }
    var msToken by remember(selectedPartition.id) { mutableStateOf(generateMsToken()) }
    var isRefreshing by remember { mutableStateOf(false) }
    val gridState = rememberLazyGridState()

    suspend fun loadPage(reset: Boolean) {
        if (reset) {
            rooms = emptyList()
            hasMore = true
            page = 0
            offset = 0
            msToken = generateMsToken()
        }
        if (!hasMore) {
            return
        }

        if (reset) {
            loading = true
        } else {
            loadingMore = true
        }

        val id = selectedPartition.id
        val result = when (platform) {
            Platform.Douyu -> {
                val parts = id.split(*charArrayOf())
                val level2Id = parts.getOrNull(1)
                val level3Id = parts.getOrNull(2).orEmpty()
                if (level2Id == "") {
                    appState.repo.fetchDouyuLiveListByCate3(
                        cate3 = level3Id,
                        page = (page + 1).coerceAtLeast(1),
                        limit = pageSize,
                    )
                } else {
                    appState.repo.fetchDouyuLiveListByCate2(
                        cate2 = level3Id,
                        offset = page * pageSize,
                        limit = pageSize,
                    )
                }
            }

            Platform.Huya -> {
                appState.repo.fetchHuyaLiveList(
                    iGid = id.substringAfter("", ""),
                    page = (page + 1).coerceAtLeast(1),
                    limit = pageSize,
                )
            }

            Platform.Douyin -> {
                val parts = id.split(*charArrayOf())
                appState.repo.fetchDouyinPartitionLiveList(
                    partitionId = parts.getOrNull(2).orEmpty(),
                    partitionType = parts.getOrNull(1).orEmpty(),
                    offset = offset,
                    limit = pageSize,
                    msToken = msToken,
                )
            }

            Platform.Bilibili -> {
                val parts = id.split(*charArrayOf())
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
            val existingRoomIds = rooms.mapTo(HashSet()) { it.roomId }
            rooms + newRooms.filter { room -> existingRoomIds.add(room.roomId) }
        }
        val addedCount = if (reset) newRooms.size else mergedRooms.size - rooms.size
        rooms = mergedRooms
        hasMore = newRooms.isNotEmpty() && addedCount > 0
        if (platform == Platform.Douyin) {
            offset += newRooms.size
        }
        page += 1

        if (reset) {
            loading = false
        } else {
            loadingMore = false
        }
        if (reset) {
            appState.platformSwitchLoading = false
        }
    }

    suspend fun refresh() {
        isRefreshing = true
        loadPage(reset = true)
        isRefreshing = false
    }

    LaunchedEffect(selectedPartition.id) {
        appState.currentPartition = selectedPartition
        loadPage(reset = true)
        gridState.scrollToItem(0)
    }

    LazyGridLoadMoreEffect(
        state = gridState,
        canLoadMore = !loading && !loadingMore && hasMore && !appState.platformSwitchLoading,
        itemCount = rooms.size,
        onLoadMore = {
            loadPage(reset = false)
        },
    )

    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = {
            if (!isRefreshing && !loading) {
                refreshScope.launch { refresh() }
            }
        },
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
                    partitionChip(
                        partition = partitions[index],
                        appState = appState,
                        selectedPartition = selectedPartition,
                        onSelect = { selectedPartition = it },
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
                if (loading || appState.platformSwitchLoading) {
                    items(
                        count = 6,
                        span = { GridItemSpan(1) },
                    ) {
                        placeholderItem()
                    }
                } else {
                    items(
                        count = rooms.size,
                        span = { GridItemSpan(1) },
                        key = { rooms[it].roomId },
                    ) { index ->
                        streamerItem(appState, selectedPartition, rooms, index)
                    }

                    item(span = { GridItemSpan(2) }) {
                        loadMoreFooter(loadingMore, hasMore)
                    }
                }
            }
        }
    }
}
