/*
 * Shows Douyin live rooms as a row of top-level categories, a line naming the current sub-category
 * with a subscribe toggle, and a two-column grid of rooms that loads in pages. On first
 * composition the screen fetches the categories and restores the selection from
 * appState.currentPartition, whose id has the form "douyin:<type>:<name>". Each change of
 * sub-category records it as the current partition and reloads the first page. Scrolling near the
 * end appends pages through loadPage, and pull-to-refresh goes through refreshDouyinHome. Screen
 * state lives in MutableState objects passed by reference to loadPage and the helpers, so they
 * change the same values the screen recomposes from; offset, msToken and hasMore carry over
 * between pages until a reset starts the listing over.
 */
package dtv.mobile.ui.screens.douyin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dtv.mobile.model.Platform
import dtv.mobile.model.Streamer
import dtv.mobile.repo.DouyinCate1
import dtv.mobile.repo.DouyinCate2
import dtv.mobile.state.AppState
import dtv.mobile.state.SubscribedPartition
import dtv.mobile.ui.components.LazyGridLoadMoreEffect
import dtv.mobile.ui.components.PullToRefreshBox
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.random.Random

/**
 * Number of rooms asked for per request; the offset grows by the count actually returned, not by
 * this value.
 */
private const val PAGE_SIZE = 15

/**
 * Each piece of state is kept both as a MutableState object and as a delegated var: the var is
 * read and written here, while the object goes to loadPage, the sheet, the grid items and the
 * refresh so they all act on one value.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DouyinHomeScreen(appState: AppState, modifier: Modifier = Modifier) {
    var categories by remember { mutableStateOf<List<DouyinCate1>>(emptyList()) }
    val selectedCate1State = remember { mutableStateOf<DouyinCate1?>(null) }
    var selectedCate1 by selectedCate1State
    val selectedCate2State = remember { mutableStateOf<DouyinCate2?>(null) }
    var selectedCate2 by selectedCate2State
    val showCate2SheetState = remember { mutableStateOf(false) }
    var showCate2Sheet by showCate2SheetState
    val roomsState = remember { mutableStateOf<List<Streamer>>(emptyList()) }
    var rooms by roomsState
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    val loadingMoreState = remember { mutableStateOf(false) }
    var loadingMore by loadingMoreState
    val hasMoreState = remember { mutableStateOf(true) }
    var hasMore by hasMoreState
    val offsetState = remember { mutableIntStateOf(0) }
    var offset by offsetState
    // A random token is made on first composition, and loadPage replaces it on every reset, so all
    // pages of one listing share one token.
    val msTokenState = remember { mutableStateOf(generateMsToken()) }
    var msToken by msTokenState
    val isRefreshingState = remember { mutableStateOf(false) }
    var isRefreshing by isRefreshingState
    val gridState = rememberLazyGridState()
    val coroutineScope = rememberCoroutineScope()

    // Restores the saved choice: an id "douyin:T:N" splits into type T and name N, and the first
    // category holding a sub-category with both values wins. Ids of other platforms, blank parts
    // or no match fall back to the first category and its first sub-category.
    LaunchedEffect(Unit) {
        loading = true
        categories = appState.repo.fetchDouyinCategories()
        val parts = appState.currentPartition.takeIf { it?.platform == Platform.Douyin }?.id?.split(":") ?: emptyList()
        val type = parts.getOrNull(1).orEmpty()
        val name = parts.getOrNull(2).orEmpty()
        val initial = if (type.isNotBlank() && name.isNotBlank()) {
            categories.asSequence().mapNotNull { cat1 ->
                cat1.cate2List.firstOrNull { it.partitionType == type && it.partition == name }?.let { cat1 to it }
            }.firstOrNull()
        } else null
        selectedCate1 = initial?.first ?: categories.firstOrNull()
        selectedCate2 = initial?.second ?: (selectedCate1?.cate2List?.firstOrNull())
        // The first page is not loaded here; setting selectedCate2 above starts the effect below,
        // which raises loading again while that page is fetched.
        loading = false
    }

    // Keyed on the two fields that form the partition id, so the list reloads only when that id
    // changes. It records the choice as current, loads the first page, then scrolls the grid to
    // the top; a null selection does nothing.
    LaunchedEffect(selectedCate2?.partition, selectedCate2?.partitionType) {
        val cate2 = selectedCate2 ?: return@LaunchedEffect
        appState.currentPartition = SubscribedPartition(
            id = "douyin:${cate2.partitionType}:${cate2.partition}",
            name = cate2.name,
            platform = Platform.Douyin,
        )
        loadPage(appState, selectedCate2State, roomsState, hasMoreState, offsetState, msTokenState, loadingState, loadingMoreState, reset = true)
        gridState.scrollToItem(0)
    }

    // canLoadMore blocks a request while the first page or an earlier append is still running, and
    // after hasMore turned false; this keeps two appends from reading the same offset.
    LazyGridLoadMoreEffect(
        state = gridState,
        canLoadMore = !loading && !loadingMore && hasMore,
        itemCount = rooms.size,
    ) {
        loadPage(appState, selectedCate2State, roomsState, hasMoreState, offsetState, msTokenState, loadingState, loadingMoreState, reset = false)
    }

    // The sheet opens from the sub-category label or the icon button, and dismissing it only hides
    // it again.
    if (showCate2Sheet) {
        ModalBottomSheet(onDismissRequest = { showCate2Sheet = false }) {
            DouyinHomeSheetContent(selectedCate1State, selectedCate2State, showCate2SheetState)(this)
        }
    }

    // A pull is ignored while a refresh or a first-page load is running, so two resets never
    // overlap.
    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = {
            if (isRefreshing || loading) return@PullToRefreshBox
            coroutineScope.launch {
                refreshDouyinHome(
                    isRefreshingState, gridState, appState, selectedCate2State, roomsState, hasMoreState,
                    offsetState, msTokenState, loadingState, loadingMoreState,
                )
            }
        },
        modifier = modifier.fillMaxSize(),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 14.dp, top = 6.dp, end = 14.dp),
        ) {
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Categories are keyed by name, so names must be unique in the list; lazy lists
                // reject duplicate keys.
                items(categories.size, key = { categories[it].name }) { index ->
                    CategoryItem(index, categories, selectedCate1State, selectedCate2State)
                }
            }

            Spacer(Modifier.height(6.dp))

            val currentCate2 = selectedCate2
            // Uses the same id format as the load effect, so the subscribe check matches the
            // partition recorded as current.
            val partition = currentCate2?.let { SubscribedPartition(id = "douyin:${it.partitionType}:${it.partition}", name = it.name, platform = Platform.Douyin) }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "当前:",
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
                        style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold),
                    )
                    Text(
                        text = selectedCate2?.name ?: "选择分类",
                        modifier = Modifier.clickable(enabled = selectedCate1 != null) { showCate2Sheet = true },
                        color = MaterialTheme.colorScheme.primary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    IconButton(
                        onClick = { if (selectedCate1 != null) showCate2Sheet = true },
                        content = DouyinHomeScreenParts.moreCategoriesIcon,
                    )
                }
                // The subscribe button appears only once a sub-category is selected.
                if (partition != null) {
                    val subscribed = appState.isPartitionSubscribed(partition)
                    TextButton(onClick = { appState.togglePartition(partition) }) {
                        Icon(if (subscribed) Icons.Outlined.Check else Icons.Outlined.Add, null)
                        Spacer(Modifier.width(4.dp))
                        Text(if (subscribed) "取消" else "订阅", fontSize = 13.sp)
                    }
                }
            }

            Spacer(Modifier.height(8.dp))

            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.fillMaxSize(),
                state = gridState,
                contentPadding = PaddingValues(bottom = 0.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Six placeholder cells show during the first-page load or a platform switch; a
                // reset in loadPage clears the switch flag.
                if (loading || appState.platformSwitchLoading) {
                    items(6, span = { GridItemSpan(1) }, itemContent = DouyinHomeScreenParts.skeletonItem)
                } else {
                    // Rooms are keyed by roomId, and loadPage drops appended rooms whose id is
                    // already listed, so a later page never repeats a key on screen.
                    items(rooms.size, key = { rooms[it].roomId }, span = { GridItemSpan(1) }) { index ->
                        if (partition != null) StreamerItem(index, appState, partition, roomsState)
                    }
                    // Footer across both columns: a spinner while a page is appended, the end text
                    // once hasMore is false, and empty otherwise.
                    item(span = { GridItemSpan(2) }) {
                        Box(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
                            if (loadingMore) CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(24.dp))
                            else if (!hasMore) Text("已经到底啦", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f), fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Each of the length characters is drawn at random from the 62 ASCII letters and digits, giving
 * 107 characters by default.
 */
private fun generateMsToken(length: Int = 107): String {
    return (1..length).map { "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"[Random.nextInt(62)] }.joinToString("")
}

/**
 * Loads the first page (reset) or the next one of the selected partition. Serves both the screen
 * and its refresh.
 */
internal suspend fun loadPage(
    appState: AppState,
    selectedCate2: MutableState<DouyinCate2?>,
    rooms: MutableState<List<Streamer>>,
    hasMore: MutableState<Boolean>,
    offset: MutableIntState,
    msToken: MutableState<String>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    reset: Boolean,
) {
    // Without a selected sub-category there is nothing to fetch, and every state is left
    // unchanged.
    val cate2 = selectedCate2.value ?: return
    // A reset clears the list and sets hasMore back to true, so the hasMore check below never
    // stops a reset.
    if (reset) {
        rooms.value = emptyList()
        hasMore.value = true
        offset.intValue = 0
        msToken.value = generateMsToken()
    }
    // An append does nothing once an earlier page ended the listing.
    if (!hasMore.value) return
    if (reset) loading.value = true else loadingMore.value = true
    val result = appState.repo.fetchDouyinPartitionLiveList(cate2.partition, cate2.partitionType, offset.intValue, PAGE_SIZE, msToken.value)
    val items = result.items
    val current = rooms.value
    // Example: with 15 rooms held, a page of 15 of which 5 ids are already listed gives merged 25
    // and added 10; seen.add also rejects an id repeated within the new page itself.
    val (merged, added) = if (reset) {
        items to items.size
    } else {
        // Drop rooms that are already in the list when appending a page.
        val seen = current.asSequence().map { it.roomId }.toHashSet()
        val fresh = items.filter { seen.add(it.roomId) }
        (current + fresh) to fresh.size
    }
    rooms.value = merged
    // The listing ends on an empty page or on a page that added nothing new; a page of 15 rooms
    // that are all already listed sets hasMore to false.
    hasMore.value = items.isNotEmpty() && added > 0
    // The offset grows by the raw count, duplicates included, so the next request starts after
    // everything already returned: 0, then 15, then 30.
    offset.intValue += items.size
    if (reset) loading.value = false else loadingMore.value = false
    // Only a reset clears the platform-switch flag that keeps placeholders in the grid.
    if (reset) appState.platformSwitchLoading = false
}

/** Heading of the sub-category sheet. */
@Composable
internal fun LazyItemScope.Cate2SheetHeader() {
    DouyinHomeScreenParts.cate2SheetTitle(this)
}

/**
 * Starts the Douyin home over unless a load or refresh runs: the first sub-category is selected
 * when none is, the paging state goes back to its start and retry is bumped for whoever reloads
 * on it; the grid scrolls to the top. Returns the scroll's job, or null when nothing was done.
 */
internal fun runHomeAction(
    scope: CoroutineScope,
    selectedCate1: MutableState<DouyinCate1?>,
    selectedCate2: MutableState<DouyinCate2?>,
    gridState: LazyGridState,
    appState: AppState,
    refreshing: MutableState<Boolean>,
    page: MutableState<Int>,
    loading: MutableState<Boolean>,
    offset: MutableIntState,
    endReached: MutableState<Boolean>,
    retry: MutableState<Int>,
): Any? {
    // Returning null lets the caller tell a skipped action from one whose scroll was launched.
    if (refreshing.value || loading.value) return null
    // Falls back to the first sub-category of the current category; if there is none, the
    // selection stays null.
    if (selectedCate2.value == null) selectedCate2.value = selectedCate1.value?.cate2List?.firstOrNull()
    page.value = 0
    offset.intValue = 0
    endReached.value = false
    // Incrementing rather than setting gives a new value on every call, even when the action is
    // repeated.
    retry.value += 1
    // The scroll is launched in the given scope, so this function returns at once without
    // suspending.
    return scope.launch { gridState.scrollToItem(0) }
}

// State accessors of the Douyin screen's pieces: each reads or writes the state it is given.
internal fun readSelectedCate1(state: MutableState<DouyinCate1?>): DouyinCate1? = state.value
/**
 * Writing through these setters recomposes whatever reads the same state; when given the screen's
 * selectedCate2, a new partition or type restarts its load effect.
 */
internal fun setSelectedCate1(state: MutableState<DouyinCate1?>, value: DouyinCate1?) { state.value = value }
internal fun setSelectedCate2(state: MutableState<DouyinCate2?>, value: DouyinCate2?) { state.value = value }
internal fun readRooms(state: MutableState<List<Streamer>>): List<Streamer> = state.value
internal fun readLoadingMore(state: MutableState<Boolean>): Boolean = state.value
internal fun readHasMore(state: MutableState<Boolean>): Boolean = state.value
