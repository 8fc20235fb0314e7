package dtv.mobile.state

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import dtv.mobile.model.Platform
import dtv.mobile.model.Streamer
import dtv.mobile.repo.DtvRepository
import dtv.mobile.repo.fake.FakeDtvRepository

@Composable
fun rememberAppState(
    repository: DtvRepository = FakeDtvRepository(),
    store: SubscriptionStore = InMemorySubscriptionStore,
): AppState {
    // Rebuilt only when repository or store changes; otherwise recompositions keep this AppState.
    return remember(repository, store) { AppState(repository, store) }
}

/**
 * What the screens read and every action they call. Lists and settings are loaded from the store
 * once and saved to it on each change.
 */
class AppState(
    val repo: DtvRepository,
    private val store: SubscriptionStore,
) {
    var screen by mutableStateOf(Screen.Home)
        private set
    private val backStack = mutableListOf<Screen>()

    var themeMode by mutableStateOf(store.loadThemeMode())
        private set

    /** The device's dark setting, which ThemeMode.System follows; the activity keeps it current. */
    var systemDark by mutableStateOf(false)
    val isDark: Boolean
        get() = if (themeMode == ThemeMode.System) systemDark else themeMode == ThemeMode.Dark

    var selectedPlatform by mutableStateOf(Platform.Douyu)
        private set

    /** True from a platform switch until the new platform's first page has loaded. */
    var platformSwitchLoading by mutableStateOf(false)

    /** The partition last shown, so a platform screen reopens on it. */
    var currentPartition by mutableStateOf<SubscribedPartition?>(null)

    var currentStreamer by mutableStateOf<Streamer?>(null)
        private set

    private val playerFullscreenState = mutableStateOf(false)
    val playerFullscreen: Boolean
        get() = playerFullscreenState.value

    val followedStreamers = mutableStateListOf<Streamer>().apply { addAll(store.loadFollowedStreamers()) }

    var pinnedFollowedStreamerKeys by mutableStateOf(store.loadPinnedFollowedStreamerKeys())
        private set

    /** The streamer whose unfollow waits for confirmation, or null. */
    var unfollowConfirm by mutableStateOf<Streamer?>(null)

    var subscribedPartitions by mutableStateOf(store.loadSubscribedPartitions())
        private set

    var simpleModeByPlatform by mutableStateOf(store.loadSimpleModeByPlatform())
        private set

    val simpleModeForSelectedPlatform: Boolean
        get() = simpleModeByPlatform.any { it.platform == selectedPlatform && it.enabled }

    private val danmakuFontScaleState = mutableFloatStateOf(store.loadDanmakuFontScale())
    private val landscapeDanmakuFontScaleState = mutableFloatStateOf(store.loadLandscapeDanmakuFontScale())
    private val danmakuOpacityState = mutableFloatStateOf(store.loadDanmakuOpacity())
    private val danmakuAreaFractionState = mutableFloatStateOf(store.loadDanmakuAreaFraction())
    private val danmuBlockKeywordsState = mutableStateOf(store.loadDanmuBlockKeywords())

    // Each setting is saved first and read back, so the store's clamps apply to what is shown too.
    var danmakuFontScale: Float
        get() = danmakuFontScaleState.floatValue
        set(value) {
            store.saveDanmakuFontScale(value)
            danmakuFontScaleState.floatValue = store.loadDanmakuFontScale()
        }

    var landscapeDanmakuFontScale: Float
        get() = landscapeDanmakuFontScaleState.floatValue
        set(value) {
            store.saveLandscapeDanmakuFontScale(value)
            landscapeDanmakuFontScaleState.floatValue = store.loadLandscapeDanmakuFontScale()
        }

    var danmakuOpacity: Float
        get() = danmakuOpacityState.floatValue
        set(value) {
            store.saveDanmakuOpacity(value)
            danmakuOpacityState.floatValue = store.loadDanmakuOpacity()
        }

    var danmakuAreaFraction: Float
        get() = danmakuAreaFractionState.floatValue
        set(value) {
            store.saveDanmakuAreaFraction(value)
            danmakuAreaFractionState.floatValue = store.loadDanmakuAreaFraction()
        }

    var danmuBlockKeywords: List<String>
        get() = danmuBlockKeywordsState.value
        set(value) {
            store.saveDanmuBlockKeywords(value)
            danmuBlockKeywordsState.value = store.loadDanmuBlockKeywords()
        }

    private fun navigate(target: Screen) {
        if (screen != target) backStack.add(screen)
        screen = target
    }

    fun openHome() {
        backStack.clear()
        currentStreamer = null
        screen = Screen.Home
    }

    fun openSearch() = navigate(Screen.Search)

    fun openSync() = navigate(Screen.Sync)

    fun selectPlatform(platform: Platform) {
        if (platform != selectedPlatform) {
            selectedPlatform = platform
            platformSwitchLoading = true
        }
        navigate(Screen.Platform)
    }

    /** Opens the player on a streamer; the partition it was found under becomes the current one. */
    fun openPlayer(streamer: Streamer, partition: SubscribedPartition? = null) {
        currentStreamer = streamer
        if (partition != null) currentPartition = partition
        navigate(Screen.Player)
    }

    /** Returns to the previous screen, or Home; leaving the player forgets its streamer. */
    fun back() {
        if (screen == Screen.Player) currentStreamer = null
        screen = backStack.removeLastOrNull() ?: Screen.Home
    }

    fun setPlayerFullscreen(value: Boolean) {
        playerFullscreenState.value = value
    }

    fun toggleDayNight() {
        themeMode = if (isDark) ThemeMode.Light else ThemeMode.Dark
        store.saveThemeMode(themeMode)
    }

    fun isFollowed(streamer: Streamer): Boolean = followedStreamers.any { it.key == streamer.key }

    /** Follows a streamer, or unfollows it and drops its pinned key. */
    fun toggleFollow(streamer: Streamer) {
        val index = followedStreamers.indexOfFirst { it.key == streamer.key }
        if (index >= 0) {
            followedStreamers.removeAt(index)
            if (streamer.key in pinnedFollowedStreamerKeys) {
                pinnedFollowedStreamerKeys = pinnedFollowedStreamerKeys - streamer.key
                store.savePinnedFollowedStreamerKeys(pinnedFollowedStreamerKeys)
            }
        } else {
            followedStreamers.add(streamer)
        }
        store.saveFollowedStreamers(followedStreamers.toList())
    }

    fun openUnfollowConfirm(streamer: Streamer) {
        unfollowConfirm = streamer
    }

    fun moveFollowedStreamer(from: Int, to: Int) {
        followedStreamers.add(to, followedStreamers.removeAt(from))
        store.saveFollowedStreamers(followedStreamers.toList())
    }

    fun togglePinned(streamer: Streamer) {
        val key = streamer.key
        pinnedFollowedStreamerKeys =
            if (key in pinnedFollowedStreamerKeys) pinnedFollowedStreamerKeys - key else pinnedFollowedStreamerKeys + key
        store.savePinnedFollowedStreamerKeys(pinnedFollowedStreamerKeys)
    }

    /**
     * Asks the repository for every followed streamer's current card; a room the platform no longer
     * has shows as offline. The list changes only once all answers are in, so a failure leaves it
     * as it was.
     */
    suspend fun refreshFollowedStreamerCards() {
        val fresh = followedStreamers.toList().map {
            repo.fetchStreamer(it.platform, it.roomId) ?: it.copy(isLive = false)
        }
        fresh.forEach { card ->
            val index = followedStreamers.indexOfFirst { it.key == card.key }
            if (index >= 0) followedStreamers[index] = card
        }
        store.saveFollowedStreamers(followedStreamers.toList())
    }

    fun isPartitionSubscribed(partition: SubscribedPartition): Boolean =
        subscribedPartitions.any { it.id == partition.id }

    fun togglePartition(partition: SubscribedPartition) {
        subscribedPartitions = if (isPartitionSubscribed(partition)) {
            subscribedPartitions.filterNot { it.id == partition.id }
        } else {
            subscribedPartitions + partition
        }
        store.saveSubscribedPartitions(subscribedPartitions)
    }

    /**
     * Adds the followed streamers and partitions that are not here yet (each once), saves both, and
     * returns how many of each were added.
     */
    fun importSynced(streamers: List<Streamer>, partitions: List<SubscribedPartition>): Pair<Int, Int> {
        val newStreamers = streamers.distinctBy { it.key }.filterNot(::isFollowed)
        val newPartitions = partitions.distinctBy { it.id }.filterNot(::isPartitionSubscribed)
        followedStreamers.addAll(newStreamers)
        subscribedPartitions = subscribedPartitions + newPartitions
        store.saveFollowedStreamers(followedStreamers.toList())
        store.saveSubscribedPartitions(subscribedPartitions)
        return newStreamers.size to newPartitions.size
    }

    fun toggleSimpleModeForSelectedPlatform() {
        val enabled = !simpleModeForSelectedPlatform
        simpleModeByPlatform =
            simpleModeByPlatform.filterNot { it.platform == selectedPlatform } + SimpleModeEntry(selectedPlatform, enabled)
        store.saveSimpleModeByPlatform(simpleModeByPlatform)
    }
}
