/*
 * Declares the load and save pairs for each persisted setting and list, and gives an in-memory
 * implementation. Each pair covers one value: save replaces it whole, and the next load returns
 * what was saved. InMemorySubscriptionStore is a single object, so its values are shared by every
 * user in the process and are gone when the process ends.
 */
package dtv.mobile.state

import dtv.mobile.model.Streamer

/**
 * Where AppState keeps its settings and lists between starts.
 */
interface SubscriptionStore {
    fun loadThemeMode(): ThemeMode
    fun saveThemeMode(value: ThemeMode)
    fun loadFollowedStreamers(): List<Streamer>
    fun saveFollowedStreamers(items: List<Streamer>)
    fun loadPinnedFollowedStreamerKeys(): List<String>
    fun savePinnedFollowedStreamerKeys(items: List<String>)
    fun loadLandscapeDanmakuFontScale(): Float
    fun saveLandscapeDanmakuFontScale(value: Float)
    fun loadDanmakuFontScale(): Float
    fun saveDanmakuFontScale(value: Float)
    fun loadDanmakuOpacity(): Float
    fun saveDanmakuOpacity(value: Float)
    fun loadDanmakuAreaFraction(): Float
    fun saveDanmakuAreaFraction(value: Float)
    fun loadSubscribedPartitions(): List<SubscribedPartition>
    fun saveSubscribedPartitions(items: List<SubscribedPartition>)
    fun loadDanmuBlockKeywords(): List<String>
    fun saveDanmuBlockKeywords(items: List<String>)
    fun loadSimpleModeByPlatform(): List<SimpleModeEntry>
    fun saveSimpleModeByPlatform(items: List<SimpleModeEntry>)
}

/**
 * Keeps everything in memory for the life of the process, with the defaults of the Android store.
 */
object InMemorySubscriptionStore : SubscriptionStore {
    /**
     * Starting values: System theme, landscape danmaku font scale 1.2 and normal 1.0, opacity 1.0,
     * area fraction 0.5, and empty lists.
     */
    private var themeMode = ThemeMode.System
    private var followedStreamers = emptyList<Streamer>()
    private var pinnedKeys = emptyList<String>()
    private var landscapeDanmakuFontScale = 1.2f
    private var danmakuFontScale = 1.0f
    private var danmakuOpacity = 1.0f
    private var danmakuAreaFraction = 0.5f
    private var subscribedPartitions = emptyList<SubscribedPartition>()
    private var blockKeywords = emptyList<String>()
    private var simpleMode = emptyList<SimpleModeEntry>()

    override fun loadThemeMode() = themeMode
    override fun saveThemeMode(value: ThemeMode) { themeMode = value }
    override fun loadFollowedStreamers() = followedStreamers
    /**
     * toList copies the list, so later changes to a mutable list the caller passed do not reach
     * the store; a load returns the stored copy itself.
     */
    override fun saveFollowedStreamers(items: List<Streamer>) { followedStreamers = items.toList() }
    override fun loadPinnedFollowedStreamerKeys() = pinnedKeys
    override fun savePinnedFollowedStreamerKeys(items: List<String>) { pinnedKeys = items.toList() }
    override fun loadLandscapeDanmakuFontScale() = landscapeDanmakuFontScale
    override fun saveLandscapeDanmakuFontScale(value: Float) { landscapeDanmakuFontScale = value }
    override fun loadDanmakuFontScale() = danmakuFontScale
    override fun saveDanmakuFontScale(value: Float) { danmakuFontScale = value }
    override fun loadDanmakuOpacity() = danmakuOpacity
    /**
     * Nothing is checked on save, so any Float, even an opacity above 1, comes back unchanged from
     * the next load.
     */
    override fun saveDanmakuOpacity(value: Float) { danmakuOpacity = value }
    override fun loadDanmakuAreaFraction() = danmakuAreaFraction
    override fun saveDanmakuAreaFraction(value: Float) { danmakuAreaFraction = value }
    override fun loadSubscribedPartitions() = subscribedPartitions
    override fun saveSubscribedPartitions(items: List<SubscribedPartition>) { subscribedPartitions = items.toList() }
    override fun loadDanmuBlockKeywords() = blockKeywords
    override fun saveDanmuBlockKeywords(items: List<String>) { blockKeywords = items.toList() }
    override fun loadSimpleModeByPlatform() = simpleMode
    /**
     * Saving an empty list clears the entries, and the next load returns that empty list, not a
     * default.
     */
    override fun saveSimpleModeByPlatform(items: List<SimpleModeEntry>) { simpleMode = items.toList() }
}
