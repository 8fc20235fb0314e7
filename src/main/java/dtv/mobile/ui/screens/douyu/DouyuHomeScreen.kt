/*
 * Shows Douyu live rooms in a two-column grid under a row of top-level categories, a current
 * sub-category with a picker sheet and a subscribe toggle, and optional third-level chips. A
 * startup effect fetches the categories and restores the selection from appState.currentPartition.
 * A change of sub-category fetches its chips, and any change of sub-category or chip records the
 * partition and reloads the first page through loadPage. Scrolling near the end asks loadPage for
 * the next page, and pull-to-refresh goes through DouyuHomeRefreshAction to startDouyuHomeRefresh.
 * All of these share the same remembered MutableState objects, so loadPage's writes to rooms,
 * page, hasMore and the loading flags decide what the grid shows.
 */
package dtv.mobile.ui.screens.douyu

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
import androidx.compose.foundation.lazy.grid.LazyGridState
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
import androidx.compose.runtime.MutableState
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
import dtv.mobile.repo.DouyuCate1
import dtv.mobile.repo.DouyuCate2
import dtv.mobile.repo.DouyuCate3
import dtv.mobile.state.AppState
import dtv.mobile.state.SubscribedPartition
import dtv.mobile.ui.components.LazyGridLoadMoreEffect
import dtv.mobile.ui.components.PullToRefreshBox
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Rooms requested per page. For sub-category lists it is also the offset step, so page 3 starts at
 * offset 40.
 */
private const val PAGE_SIZE = 20

/**
 * The partition a selection stands for. Ids are "douyu:<cate1Id>:<cate2Id>" for a sub-category and
 * "douyu::<cate3Id>:<cate2Id>" for a third-level one, so the simple-mode screen tells them apart by
 * the empty second part and the last part leads back to the sub-category.
 */
private fun douyuPartition(cate1: DouyuCate1?, cate2: DouyuCate2, cate3: DouyuCate3?): SubscribedPartition =
    if (cate3 != null) {
        SubscribedPartition("douyu::${cate3.id}:${cate2.id}", cate3.name, Platform.Douyu)
    } else {
        SubscribedPartition("douyu:${cate1?.id.orEmpty()}:${cate2.id}", cate2.name, Platform.Douyu)
    }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DouyuHomeScreen(appState: AppState, modifier: Modifier = Modifier) {
    val categories = remember { mutableStateOf(emptyList<DouyuCate1>()) }
    val selectedCate1 = remember { mutableStateOf<DouyuCate1?>(null) }
    val selectedCate2 = remember { mutableStateOf<DouyuCate2?>(null) }
    val cate3List = remember { mutableStateOf(emptyList<DouyuCate3>()) }
    val selectedCate3 = remember { mutableStateOf<DouyuCate3?>(null) }
    // A third-level id restored from the saved partition, applied once its list has loaded.
    val restoredCate3Id = remember { mutableStateOf<String?>(null) }
    val showCate2Sheet = remember { mutableStateOf(false) }
    val rooms = remember { mutableStateOf(emptyList<Streamer>()) }
    // Starts true, so the grid shows skeletons until the first page arrives.
    val loading = remember { mutableStateOf(true) }
    val loadingMore = remember { mutableStateOf(false) }
    val hasMore = remember { mutableStateOf(true) }
    // Counts from 1. loadPage sends it as the page number for third-level lists, derives the
    // offset from it otherwise, and raises it by one after each page.
    val page = remember { mutableStateOf(1) }
    val refreshing = remember { mutableStateOf(false) }
    val gridState = rememberLazyGridState()
    val scope = rememberCoroutineScope()

    LaunchedEffect(Unit) {
        loading.value = true
        val cate1List = appState.repo.fetchDouyuCategories()
        categories.value = cate1List
        // For "douyu::c3:c2" the split gives ["douyu", "", "c3", "c2"], so isCate3 is true and the
        // sub-category id is the fourth part. For "douyu:5:12" it gives ["douyu", "5", "12"] and
        // the id is "12". With no partition, or one of another platform, parts is empty, cate2Id
        // is null and the first category is used.
        val parts = appState.currentPartition?.takeIf { it.platform == Platform.Douyu }?.id?.split(':').orEmpty()
        val isCate3 = parts.getOrNull(1) == ""
        val cate2Id = if (isCate3) parts.getOrNull(3) else parts.getOrNull(2)
        // Searches every top-level category for the sub-category with that id, because the
        // third-level form carries no top-level id.
        val currentPair = cate2Id?.let { id ->
            cate1List.asSequence()
                .mapNotNull { cate1 -> cate1.cate2List.firstOrNull { it.id == id }?.let { cate1 to it } }
                .firstOrNull()
        }
        // The chip id is kept only when its sub-category was found, so it is never applied to the
        // fallback sub-category.
        restoredCate3Id.value = parts.getOrNull(2).takeIf { isCate3 && currentPair != null }
        selectedCate1.value = currentPair?.first ?: cate1List.firstOrNull()
        selectedCate2.value = currentPair?.second ?: selectedCate1.value?.cate2List?.firstOrNull()
    }

    // A new sub-category starts on "全部" (or the restored chip) and loads its chips. The id is
    // the one this effect was keyed with, so a run that starts late does not take the next one.
    val cate2Id = selectedCate2.value?.id
    LaunchedEffect(cate2Id) {
        if (cate2Id == null) return@LaunchedEffect
        // Clears the old chips at once, so their row disappears while the new list loads.
        cate3List.value = emptyList()
        val list = appState.repo.fetchDouyuCate3List(cate2Id)
        cate3List.value = list
        // With no restored id this matches no chip, so a new sub-category starts on "全部" (null).
        selectedCate3.value = list.firstOrNull { it.id == restoredCate3Id.value }
        // Cleared after one use, so later sub-category changes are not affected by the restored
        // chip.
        restoredCate3Id.value = null
    }

    // A key change cancels the running load and starts a new one. When the sub-category changes
    // while a chip was chosen, the chip reset in the effect above changes the key again and
    // restarts this run with the new chip.
    LaunchedEffect(selectedCate2.value?.id, selectedCate3.value?.id) {
        val cate2 = selectedCate2.value ?: return@LaunchedEffect
        // Records the selection in appState before the load starts.
        appState.currentPartition = douyuPartition(selectedCate1.value, cate2, selectedCate3.value)
        loadPage(appState, selectedCate2, rooms, hasMore, page, loading, loadingMore, selectedCate3, resetPage = true)
        // Returns the grid to the top for the new list.
        gridState.scrollToItem(0)
    }

    // Next pages are blocked while either load runs and after loadPage has ended paging; resetPage
    // = false appends to the current rooms.
    LazyGridLoadMoreEffect(
        state = gridState,
        canLoadMore = !loading.value && !loadingMore.value && hasMore.value,
        itemCount = rooms.value.size,
    ) { loadPage(appState, selectedCate2, rooms, hasMore, page, loading, loadingMore, selectedCate3, resetPage = false) }

    if (showCate2Sheet.value) {
        ModalBottomSheet(onDismissRequest = { showCate2Sheet.value = false }) {
            Cate2SheetContent(selectedCate1, selectedCate2, showCate2Sheet)(this)
        }
    }

    // Built once without keys. It holds the state objects themselves, so it reads their current
    // values each time it runs.
    val onRefresh = remember {
        DouyuHomeRefreshAction(scope, refreshing, loading, gridState, appState, selectedCate2, rooms, hasMore, page, loadingMore, selectedCate3)
    }
    PullToRefreshBox(
        isRefreshing = refreshing.value,
        onRefresh = onRefresh,
        modifier = modifier.fillMaxSize(),
    ) {
        Column(modifier = Modifier.fillMaxSize().padding(start = 14.dp, end = 14.dp, top = 6.dp)) {
            LazyRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                val cate1List = categories.value
                items(
                    cate1List.size,
                    key = DouyuHomeItemKey({ it.id }, cate1List),
                    contentType = DouyuHomeItemContentType({ null }, cate1List),
                ) { index -> DouyuHomeItemContent(cate1List, selectedCate1, selectedCate2).invoke(this, index) }
            }

            Spacer(Modifier.height(4.dp))
            val cate2 = selectedCate2.value
            // Recomputed on each composition from the current selection. It stays null until a
            // sub-category is chosen, which hides the subscribe button and keeps skeletons in the
            // grid.
            val currentPartition = cate2?.let { douyuPartition(selectedCate1.value, it, selectedCate3.value) }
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
                        text = cate2?.name ?: "选择分类",
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.clickable(enabled = selectedCate1.value != null) { showCate2Sheet.value = true },
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    IconButton(onClick = { if (selectedCate1.value != null) showCate2Sheet.value = true }, content = moreCategoriesIcon)
                }
                if (currentPartition != null) {
                    // Read during composition, so the button label follows each toggle.
                    val subscribed = appState.isPartitionSubscribed(currentPartition)
                    TextButton(onClick = { appState.togglePartition(currentPartition) }) {
                        SubscribeButtonText(subscribed)(this)
                    }
                }
            }

            if (cate3List.value.isNotEmpty()) {
                // Writing a chip into selectedCate3 changes the key of the loading effect, which
                // reloads the first page.
                val onSelect: (DouyuCate3?) -> Unit = { selectedCate3.value = it }
                val selectedId = selectedCate3.value?.id
                LazyRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    item(key = "all") { Cate3ChipsAllItem(selectedId, onSelect)(this) }
                    val chips = cate3List.value
                    items(chips.size, key = { chips[it].id }) { index -> Cate3ChipsItem(chips, selectedId, onSelect)(this, index) }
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
                // Six placeholder cells show while the first page loads, during a platform switch,
                // or while no sub-category is selected.
                if (loading.value || appState.platformSwitchLoading || currentPartition == null) {
                    items(6, span = { GridItemSpan(1) }, itemContent = skeletonItem)
                } else {
                    val streamerItem = StreamerItem(appState, currentPartition, rooms)
                    // Rooms are keyed by roomId. loadPage never adds an id twice, so the keys stay
                    // unique.
                    items(rooms.value.size, key = { rooms.value[it].roomId }, span = { GridItemSpan(1) }) { index ->
                        streamerItem(this, index)
                    }
                    // The footer spans both columns beneath the rooms.
                    item(span = { GridItemSpan(2) }) { LoadMoreFooter(loadingMore, hasMore)(this) }
                }
            }
        }
    }
}

/**
 * Loads the first page (resetPage) or the next one of the selected third-level category, or of
 * the sub-category while "全部" is chosen. Rooms already shown are not added again, and an empty or
 * repeated page ends paging. Serves both the screen and its refresh.
 */
internal suspend fun loadPage(
    appState: AppState,
    selectedCate2: MutableState<DouyuCate2?>,
    rooms: MutableState<List<Streamer>>,
    hasMore: MutableState<Boolean>,
    page: MutableState<Int>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    selectedCate3: MutableState<DouyuCate3?>,
    resetPage: Boolean,
) {
    // With no sub-category selected, nothing is loaded and no flag changes.
    val cate2 = selectedCate2.value ?: return
    // The reset comes before the hasMore check, so a refresh or a new selection fetches even after
    // paging has ended.
    if (resetPage) {
        rooms.value = emptyList()
        hasMore.value = true
        page.value = 1
    }
    // Once paging has ended, only a reset fetches again.
    if (!hasMore.value) return
    if (resetPage) loading.value = true else loadingMore.value = true
    val cate3 = selectedCate3.value
    // Third-level lists page by number from 1; sub-category lists by offset.
    val result = if (cate3 != null) {
        appState.repo.fetchDouyuLiveListByCate3(cate3.id, page.value, PAGE_SIZE)
    } else {
        appState.repo.fetchDouyuLiveListByCate2(cate2.id, (page.value - 1) * PAGE_SIZE, PAGE_SIZE)
    }
    val incoming = result.items
    // HashSet.add returns false for an id already present, so this also drops repeats within the
    // incoming page. For example, shown {1, 2} with incoming [2, 3, 3] appends [3].
    val existingIds = rooms.value.mapTo(HashSet()) { it.roomId }
    val appended = incoming.filter { existingIds.add(it.roomId) }
    rooms.value = rooms.value + appended
    // Paging ends on an empty page or on a page made only of rooms already shown.
    hasMore.value = incoming.isNotEmpty() && appended.isNotEmpty()
    // After the first page this is 2, so the next sub-category request starts at offset 20.
    page.value += 1
    if (resetPage) loading.value = false else loadingMore.value = false
    // Only a first-page load ends the platform-switch flag that keeps the grid on skeletons.
    if (resetPage) appState.platformSwitchLoading = false
}

/** Pull-to-refresh of the Douyu home: reloads the first page unless a load is running. */
internal fun startDouyuHomeRefresh(
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    gridState: LazyGridState,
    appState: AppState,
    selectedCate2: MutableState<DouyuCate2?>,
    rooms: MutableState<List<Streamer>>,
    hasMore: MutableState<Boolean>,
    page: MutableState<Int>,
    loadingMore: MutableState<Boolean>,
    selectedCate3: MutableState<DouyuCate3?>,
) {
    // A refresh is skipped while another runs or a first-page load is running. A next-page load
    // does not block it.
    if (refreshing.value || loading.value) return
    val refresh = DouyuHomeRefresh(
        refreshing,
        gridState,
        appState,
        selectedCate2,
        rooms,
        hasMore,
        page,
        loading,
        loadingMore,
        selectedCate3,
    )
    // Runs in the screen's coroutine scope and hands that coroutine's scope to the refresh for its
    // cancellation check.
    scope.launch { refresh(this) }
}
