/*
 * Browses Bilibili live rooms by a two-level area choice. A row of parent-area pills and a bottom
 * sheet of sub-areas select the area; a paged two-column grid shows its rooms. The first effect
 * loads the categories and restores the selection from appState.currentPartition. Changing the
 * sub-area restarts the second effect, which saves the partition and loads page one. Scrolling to
 * the end and pull-to-refresh also reach loadPage. The rooms, page, hasMore and loading flags are
 * MutableState objects passed to loadPage and to the item helpers.
 */
package dtv.mobile.ui.screens.bilibili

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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dtv.mobile.model.Platform
import dtv.mobile.model.Streamer
import dtv.mobile.repo.BilibiliCate1
import dtv.mobile.repo.BilibiliCate2
import dtv.mobile.state.AppState
import dtv.mobile.state.SubscribedPartition
import dtv.mobile.ui.components.LazyGridLoadMoreEffect
import dtv.mobile.ui.components.PullToRefreshBox
import kotlinx.coroutines.launch

/**
 * loadPage requests this many rooms per page but never compares the count with it; only an empty
 * or fully repeated page ends paging.
 */
private const val PAGE_SIZE = 20

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BilibiliHomeScreen(appState: AppState, modifier: Modifier = Modifier) {
    // Held as MutableState objects rather than delegates so that loadPage, refreshRooms and the
    // item helpers can read and write them.
    val categories = remember { mutableStateOf(emptyList<BilibiliCate1>()) }
    val selectedCate1 = remember { mutableStateOf<BilibiliCate1?>(null) }
    val selectedCate2 = remember { mutableStateOf<BilibiliCate2?>(null) }
    val showCate2Sheet = remember { mutableStateOf(false) }
    val rooms = remember { mutableStateOf(emptyList<Streamer>()) }
    // Starts true so the skeleton shows before the first page arrives.
    val loading = remember { mutableStateOf(true) }
    val loadingMore = remember { mutableStateOf(false) }
    val hasMore = remember { mutableStateOf(true) }
    // The next page to request, starting at 1; loadPage advances it after each fetch.
    val page = remember { mutableIntStateOf(1) }
    val refreshing = remember { mutableStateOf(false) }
    val gridState = rememberLazyGridState()
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so it runs once each time the screen enters composition.
    LaunchedEffect(Unit) {
        loading.value = true
        val cate1List = appState.repo.fetchBilibiliCategories()
        categories.value = cate1List
        // Ids have the form "bilibili:<parentAreaId>:<areaId>", the form the simple-mode screen reads.
        val parts = appState.currentPartition?.takeIf { it.platform == Platform.Bilibili }?.id?.split(':').orEmpty()
        // For "bilibili:3:21" the split gives ["bilibili", "3", "21"], so parentAreaId is 3 and
        // areaId is 21. A partition that is null or not Bilibili gives an empty list, so both
        // values are null.
        val parentAreaId = parts.getOrNull(1)?.toIntOrNull()
        val areaId = parts.getOrNull(2)?.toIntOrNull()
        // The saved pair is used only if both the parent area and its sub-area are found. For
        // example, if parent 3 exists but has no area 21, current is null and the very first
        // parent area is selected, not parent 3.
        val current = cate1List.firstOrNull { it.parentAreaId == parentAreaId }
            ?.let { cate1 -> cate1.cate2List.firstOrNull { it.areaId == areaId }?.let { cate1 to it } }
        selectedCate1.value = current?.first ?: cate1List.firstOrNull()
        // With an empty category list both selections stay null, and the room effect returns
        // before loading anything.
        selectedCate2.value = current?.second ?: selectedCate1.value?.cate2List?.firstOrNull()
    }

    // Keyed on the ids rather than the object, so a new object with the same ids does not reload.
    // A change of ids cancels a load still running for the previous area.
    LaunchedEffect(selectedCate2.value?.parentAreaId, selectedCate2.value?.areaId) {
        val cate2 = selectedCate2.value ?: return@LaunchedEffect
        // The id written here is the one the first effect parses the next time the screen opens.
        appState.currentPartition = bilibiliPartition(cate2)
        loadPage(appState, selectedCate2, rooms, hasMore, page, loading, loadingMore, reset = true)
        // Scrolling runs after the load, so a new area's rooms start at the top.
        gridState.scrollToItem(0)
    }

    // canLoadMore is false while any load runs or after paging has ended, so page requests never
    // overlap.
    LazyGridLoadMoreEffect(
        state = gridState,
        canLoadMore = !loading.value && !loadingMore.value && hasMore.value,
        itemCount = rooms.value.size,
    ) { loadPage(appState, selectedCate2, rooms, hasMore, page, loading, loadingMore, reset = false) }

    // Dismissing the sheet clears the flag; BilibiliCate2Sheet receives the same flag and can
    // clear it too.
    if (showCate2Sheet.value) {
        ModalBottomSheet(onDismissRequest = { showCate2Sheet.value = false }) {
            BilibiliCate2Sheet(selectedCate1, selectedCate2, showCate2Sheet)
        }
    }

    // A pull is ignored while a refresh or the first-page load is running.
    PullToRefreshBox(
        isRefreshing = refreshing.value,
        onRefresh = {
            if (!refreshing.value && !loading.value) {
                scope.launch { refreshRooms(refreshing, gridState, appState, selectedCate2, rooms, hasMore, page, loading, loadingMore) }
            }
        },
        modifier = modifier.fillMaxSize(),
    ) {
        Column(modifier = Modifier.fillMaxSize().padding(start = 14.dp, end = 14.dp, top = 6.dp)) {
            LazyRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                val cate1List = categories.value
                val pill = CategoryPillItem(cate1List, selectedCate1, selectedCate2)
                // parentAreaId must be unique across parent areas, because it is the item key.
                items(cate1List.size, key = { cate1List[it].parentAreaId }) { index -> with(pill) { Item(index) } }
            }

            Spacer(Modifier.height(4.dp))
            // Null until a sub-area is chosen; it builds the same id format as bilibiliPartition,
            // so subscription checks match the saved partition.
            val currentPartition = selectedCate2.value?.let(::bilibiliPartition)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "当前:",
                        style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
                    )
                    Text(
                        text = selectedCate2.value?.name ?: "选择分区",
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.clickable(enabled = selectedCate1.value != null) { showCate2Sheet.value = true },
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    IconButton(
                        onClick = { if (selectedCate1.value != null) showCate2Sheet.value = true },
                        content = BilibiliHomeScreenParts.moreAreasIcon,
                    )
                }
                if (currentPartition != null) {
                    val subscribed = appState.isPartitionSubscribed(currentPartition)
                    TextButton(onClick = { appState.togglePartition(currentPartition) }) {
                        with(SubscribeButtonLabel(subscribed)) { Content() }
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
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Six placeholder cells show during the first-page load and while the
                // platform-switch flag is set.
                if (loading.value || appState.platformSwitchLoading) {
                    items(6, span = { GridItemSpan(1) }, itemContent = BilibiliHomeScreenParts.skeletonItem)
                } else {
                    val gridItem = StreamerGridItem(appState, currentPartition, rooms)
                    // roomId is safe as a key because loadPage never adds a room id twice.
                    items(rooms.value.size, key = { rooms.value[it].roomId }, span = { GridItemSpan(1) }) { index ->
                        with(gridItem) { Item(index) }
                    }
                    val footer = LoadMoreFooter(loadingMore, hasMore)
                    // Spanning both columns places the footer on its own full row under the grid.
                    item(span = { GridItemSpan(2) }) { with(footer) { Footer() } }
                }
            }
        }
    }
}

/**
 * The id has the form "bilibili:<parentAreaId>:<areaId>"; parent 3 and area 21 give
 * "bilibili:3:21", the form the first effect parses.
 */
private fun bilibiliPartition(cate2: BilibiliCate2) =
    SubscribedPartition("bilibili:${cate2.parentAreaId}:${cate2.areaId}", cate2.name, Platform.Bilibili)

/**
 * Loads the first page (reset) or the next one of the selected area. Rooms already shown are not
 * added again, and an empty or repeated page ends paging. Serves both the screen and its refresh.
 */
internal suspend fun loadPage(
    appState: AppState,
    selectedCate2: MutableState<BilibiliCate2?>,
    rooms: MutableState<List<Streamer>>,
    hasMore: MutableState<Boolean>,
    page: MutableIntState,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    reset: Boolean,
) {
    // With no sub-area selected, nothing loads and no flag changes.
    val cate2 = selectedCate2.value ?: return
    // Reset restores hasMore and page 1 before the check below, so a reset always fetches.
    if (reset) {
        rooms.value = emptyList()
        hasMore.value = true
        page.intValue = 1
    }
    // Once paging has ended, a non-reset call returns without a request.
    if (!hasMore.value) return
    if (reset) loading.value = true else loadingMore.value = true
    val incoming = appState.repo.fetchBilibiliLiveList(cate2.parentAreaId, cate2.areaId, page.intValue, PAGE_SIZE).items
    // add returns false for an id already in the set, so the filter drops rooms already shown and
    // repeats within the same page. Existing {1, 2} with incoming [2, 3, 3] appends only [3].
    val existingIds = rooms.value.mapTo(HashSet()) { it.roomId }
    val appended = incoming.filter { existingIds.add(it.roomId) }
    rooms.value = rooms.value + appended
    // A page that is empty, or holds only rooms already shown, ends paging.
    hasMore.value = incoming.isNotEmpty() && appended.isNotEmpty()
    // The page still advances when paging ends; a reset sets it back to 1.
    page.intValue += 1
    if (reset) loading.value = false else loadingMore.value = false
    // The platform-switch flag, which also keeps the skeleton visible, is cleared only after a
    // first-page load.
    if (reset) appState.platformSwitchLoading = false
}
