/*
 * Shows a two-level category picker and a paged, two-column grid of live rooms for the Huya
 * platform, all held in screen-local Compose state. On first composition it fetches the category
 * tree and restores the selection from appState.currentPartition when that names a Huya
 * sub-category; otherwise it picks the first category and its first sub-category. Each change of
 * the selected sub-category's gid writes appState.currentPartition, reloads page 1 through
 * loadPage and scrolls the grid to the top. The grid's load-more effect calls loadPage without
 * reset, and the loading, loadingMore, hasMore and page flags that loadPage maintains decide when
 * that effect and pull-to-refresh may start another request.
 */
package dtv.mobile.ui.screens.huya

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dtv.mobile.model.Platform
import dtv.mobile.model.Streamer
import dtv.mobile.repo.HuyaCate1
import dtv.mobile.repo.HuyaCate2
import dtv.mobile.state.AppState
import dtv.mobile.state.SubscribedPartition
import dtv.mobile.ui.components.LazyGridLoadMoreEffect
import dtv.mobile.ui.components.PullToRefreshBox
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Sent as the page size on every fetchHuyaLiveList request made by loadPage.
 */
private const val PAGE_SIZE = 20

/**
 * Builds the screen: a category strip, a header for the current sub-category with its subscribe
 * toggle, an optional sub-category sheet, and the room grid inside a pull-to-refresh container.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HuyaHomeScreen(appState: AppState, modifier: Modifier = Modifier) {
    val categories = remember { mutableStateOf(emptyList<HuyaCate1>()) }
    val selectedCate1 = remember { mutableStateOf<HuyaCate1?>(null) }
    val selectedCate2 = remember { mutableStateOf<HuyaCate2?>(null) }
    val showCate2Sheet = remember { mutableStateOf(false) }
    val rooms = remember { mutableStateOf(emptyList<Streamer>()) }
    // Starts true so the grid shows skeletons before the first fetch completes.
    val loading = remember { mutableStateOf(true) }
    val loadingMore = remember { mutableStateOf(false) }
    val hasMore = remember { mutableStateOf(true) }
    // Next page number to request; loadPage sets it back to 1 on reset and adds one after each
    // fetch.
    val page = remember { mutableStateOf(1) }
    val refreshing = remember { mutableStateOf(false) }
    val gridState = rememberLazyGridState()
    val scope = rememberCoroutineScope()

    LaunchedEffect(Unit) {
        loading.value = true
        val cate1List = appState.repo.fetchHuyaCategories()
        categories.value = cate1List
        val current = appState.currentPartition
        // Turns an id such as "huya:1663" into "1663"; when the id lacks the "huya:" prefix,
        // substringAfter returns the empty default and takeIf makes the result null.
        val current2Gid = current?.takeIf { it.platform == Platform.Huya }
            ?.id
            ?.substringAfter("huya:", "")
            ?.takeIf { it.isNotBlank() }

        // Walks the categories lazily and stops at the first sub-category with that gid, pairing
        // it with its parent so both selections can be restored together.
        val currentPair = current2Gid?.let { gid ->
            cate1List.asSequence()
                .mapNotNull { cate1 -> cate1.cate2List.firstOrNull { it.gid == gid }?.let { cate1 to it } }
                .firstOrNull()
        }

        // Falls back to the first category, and then its first sub-category; with an empty
        // category list both selections stay null.
        selectedCate1.value = currentPair?.first ?: cate1List.firstOrNull()
        selectedCate2.value = currentPair?.second ?: selectedCate1.value?.cate2List?.firstOrNull()
    }

    // Keyed on the gid, so choosing the already-selected sub-category does not restart the load. A
    // new key cancels the running coroutine, including an unfinished loadPage. The first run sees
    // a null selection and returns at once.
    LaunchedEffect(selectedCate2.value?.gid) {
        val cate2 = selectedCate2.value ?: return@LaunchedEffect
        appState.currentPartition = SubscribedPartition(
            "huya:${cate2.gid}",
            cate2.name,
            Platform.Huya
        )
        loadPage(appState, selectedCate2, rooms, hasMore, page, loading, loadingMore, reset = true)
        // Runs only after the first page has been stored, so the grid returns to the top of the
        // new list.
        gridState.scrollToItem(0)
    }

    // Further pages are requested only when no load is running and the last fetch still reported
    // more.
    LazyGridLoadMoreEffect(
        state = gridState,
        canLoadMore = !loading.value && !loadingMore.value && hasMore.value,
        itemCount = rooms.value.size
    ) { loadPage(appState, selectedCate2, rooms, hasMore, page, loading, loadingMore, reset = false) }

    if (showCate2Sheet.value) {
        ModalBottomSheet(onDismissRequest = { showCate2Sheet.value = false }) {
            val cate1 = selectedCate1.value
            if (cate1 != null) {
                Text(
                    text = "选择二级分区",
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
                )
                LazyColumn(modifier = Modifier.fillMaxWidth()) {
                    items(cate1.cate2List.size) { idx ->
                        val cate2 = cate1.cate2List[idx]
                        // Compared by gid, so the highlight works even when the list holds a
                        // different instance of the selected sub-category.
                        val selected = cate2.gid == selectedCate2.value?.gid
                        // Picking a row changes selectedCate2, and its new gid restarts the
                        // loading effect above.
                        TextButton(
                            onClick = {
                                selectedCate2.value = cate2
                                showCate2Sheet.value = false
                            },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.textButtonColors(
                                containerColor = if (selected) {
                                    // A light tint of the primary colour marks the current
                                    // sub-category.
                                    MaterialTheme.colorScheme.primary.copy(alpha = 0.14f)
                                } else {
                                    Color.Transparent
                                },
                                contentColor = if (selected) {
                                    MaterialTheme.colorScheme.primary
                                } else {
                                    MaterialTheme.colorScheme.onSurface
                                }
                            )
                        ) {
                            Column(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalAlignment = Alignment.Start
                            ) {
                                Text(
                                    text = cate2.name,
                                    style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
                    }
                }
                Spacer(Modifier.height(16.dp))
            }
        }
    }

    // Remembered with no keys, so it keeps the state holders and appState from the first
    // composition; the state holders are remembered too, so they stay the same objects.
    val refresh = remember { HuyaHomeRefresh(refreshing, gridState, appState, selectedCate2, rooms, hasMore, page, loading, loadingMore) }
    PullToRefreshBox(
        isRefreshing = refreshing.value,
        onRefresh = {
            if (!refreshing.value && !loading.value) {
                scope.launch { refresh() }
            }
        },
        modifier = modifier.fillMaxSize()
    ) {
        Column(modifier = Modifier.fillMaxSize().padding(start = 14.dp, end = 14.dp, top = 6.dp)) {
            LazyRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Category names act as item keys, so they must be unique within the list because
                // Compose rejects duplicate keys.
                items(categories.value.size, key = { categories.value[it].name }) { idx ->
                    HuyaCategoryItem(categories.value, idx, selectedCate1, selectedCate2)
                }
            }

            Spacer(Modifier.height(4.dp))
            // Recomputed on each composition with the same "huya:" id format as the partition
            // written in the loading effect, so the subscription check matches it.
            val currentPartition = selectedCate2.value?.let { SubscribedPartition("huya:${it.gid}", it.name, Platform.Huya) }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "当前:",
                        style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f)
                    )
                    Text(
                        text = selectedCate2.value?.name ?: "选择分类",
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.clickable(enabled = selectedCate1.value != null) {
                            showCate2Sheet.value = true
                        },
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    IconButton(
                        onClick = { if (selectedCate1.value != null) showCate2Sheet.value = true }
                    ) {
                        Icon(imageVector = Icons.Filled.KeyboardArrowDown, contentDescription = "选择二级分区")
                    }
                }
                // The subscribe button is hidden until a sub-category is selected.
                if (currentPartition != null) {
                    val subscribed = appState.isPartitionSubscribed(currentPartition)
                    TextButton(onClick = { appState.togglePartition(currentPartition) }) {
                        Icon(
                            imageVector = if (subscribed) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                            contentDescription = null,
                            tint = if (subscribed) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(if (subscribed) "已订阅" else "订阅")
                    }
                }
            }
            Spacer(Modifier.height(8.dp))

            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.fillMaxSize(),
                state = gridState,
                contentPadding = PaddingValues(bottom = 0.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Six placeholder cells cover both the screen's own reset load and a platform
                // switch reported by appState.
                if (loading.value || appState.platformSwitchLoading) {
                    items(6, span = { GridItemSpan(1) }) {
                        HuyaStreamerSkeletonItem()
                    }
                } else {
                    // Keyed by roomId; appended pages are de-duplicated in loadPage, which keeps
                    // these keys unique across pages.
                    items(rooms.value.size, key = { rooms.value[it].roomId }, span = { GridItemSpan(1) }) { idx ->
                        if (currentPartition != null) HuyaRoomItem(idx, rooms, appState, currentPartition)
                    }
                    // Spans both columns, so the footer sits alone under the last row.
                    item(span = { GridItemSpan(2) }) {
                        HuyaLoadMoreFooter(loadingMore, hasMore)
                    }
                }
            }
        }
    }
}

/**
 * Loads the first page (reset) or the next one of the selected sub-category. Serves both the
 * screen and its refresh.
 */
internal suspend fun loadPage(
    appState: AppState,
    selectedCate2: MutableState<HuyaCate2?>,
    rooms: MutableState<List<Streamer>>,
    hasMore: MutableState<Boolean>,
    page: MutableState<Int>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    reset: Boolean,
) {
    // Without a selected sub-category nothing changes, not even the loading flags.
    val cate2 = selectedCate2.value ?: return
    // Read before the reset clears the list, so it records whether anything was on screen before
    // this call.
    val wasEmpty = rooms.value.isEmpty()
    if (reset) {
        rooms.value = emptyList()
        hasMore.value = true
        page.value = 1
    }
    // Only a non-reset call can stop here, since a reset has just set hasMore to true; the flags
    // are not raised first, so no spinner flashes.
    if (!hasMore.value) return
    if (reset) loading.value = true else loadingMore.value = true
    // Timing is recorded only when skeletons replace an empty grid; in every other case the value
    // stays unused.
    val requestStartedAt = if (reset && wasEmpty) System.currentTimeMillis() else 0L
    // Requests the stored page number, for example page 1 right after a reset and page 2 on the
    // next call.
    val result = appState.repo.fetchHuyaLiveList(cate2.gid, page.value, PAGE_SIZE)
    val incoming = result.items
    // A reset takes the response as is; an append adds only rooms not already shown and counts how
    // many were new.
    val (nextRooms, appendedCount) = if (reset) {
        incoming to incoming.size
    } else {
        // HashSet.add returns false for an id already present, which drops rooms already on screen
        // and repeats within the same response.
        val existingIds = rooms.value.mapTo(HashSet()) { it.roomId }
        val appended = buildList {
            for (room in incoming) {
                if (existingIds.add(room.roomId)) add(room)
            }
        }
        (rooms.value + appended) to appended.size
    }
    rooms.value = nextRooms
    // More pages are expected only when the response had items and at least one was new; a page of
    // 20 rooms that are all already shown sets this to false.
    hasMore.value = incoming.isNotEmpty() && appendedCount > 0
    // Advances even when nothing new was appended, so the next request never repeats the same
    // page.
    page.value += 1
    if (reset && wasEmpty) {
        // Hold the first-load skeleton for at least 180 ms.
        val remaining = 180L - (System.currentTimeMillis() - requestStartedAt)
        // If the request took 50 ms this waits the remaining 130 ms; if it took 200 ms the value
        // is -20 and there is no delay.
        if (remaining > 0) delay(remaining)
    }
    if (reset) loading.value = false else loadingMore.value = false
    // A reset load also ends the platform-switch state that the grid checks before showing
    // skeletons.
    if (reset) appState.platformSwitchLoading = false
}
