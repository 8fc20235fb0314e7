/*
 * Implements SubscriptionStore by keeping settings and lists in a private SharedPreferences file
 * named dtv_subscriptions. Lists are written as JSON strings under fixed keys and read back with a
 * lenient Json instance. Floats are stored natively and clamped to a range per setting on both
 * save and load. String-backed loads fall back to a default (an empty list or ThemeMode.System)
 * when the key is missing, blank or fails to parse. Every save uses apply(), which updates the
 * in-memory prefs at once and writes to disk in the background.
 */
package dtv.mobile.state

import android.content.Context
import android.content.SharedPreferences
import dtv.mobile.model.Streamer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class SubscriptionStoreAndroid(appContext: Context) : SubscriptionStore {
    private val prefs: SharedPreferences =
        appContext.getSharedPreferences("dtv_subscriptions", Context.MODE_PRIVATE)

    /**
     * Ignoring unknown keys lets stored objects with fields the current classes lack still decode,
     * instead of failing and sending the whole list to the empty fallback.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override fun loadThemeMode(): ThemeMode {
        // Trim strips stray whitespace; a missing key becomes an empty string below, which valueOf
        // rejects.
        val raw = prefs.getString(KEY_THEME_MODE, null)?.trim()
        // valueOf matches case-sensitively, so "dark" or "" throws and is caught, yielding System.
        return runCatching { ThemeMode.valueOf(raw ?: "") }.getOrElse { ThemeMode.System }
    }

    override fun saveThemeMode(value: ThemeMode) {
        prefs.edit().putString(KEY_THEME_MODE, value.name).apply()
    }

    override fun loadFollowedStreamers(): List<Streamer> {
        val raw = prefs.getString(KEY_FOLLOWED_STREAMERS, null)
        if (!raw.isNullOrBlank()) {
            // A parse failure yields an empty list but leaves the bad string stored until the next
            // save overwrites it.
            return runCatching {
                json.decodeFromString(ListSerializer(Streamer.serializer()), raw)
            }.getOrDefault(emptyList())
        }
        return emptyList()
    }

    /**
     * The whole list is rewritten on each call, in the caller's order.
     */
    override fun saveFollowedStreamers(items: List<Streamer>) {
        val raw = json.encodeToString(ListSerializer(Streamer.serializer()), items)
        prefs.edit().putString(KEY_FOLLOWED_STREAMERS, raw).apply()
    }

    /**
     * Pinned keys live under their own key and are not checked against the followed streamers
     * here.
     */
    override fun loadPinnedFollowedStreamerKeys(): List<String> {
        val raw = prefs.getString(KEY_PINNED_FOLLOWED_STREAMER_KEYS, null)
        return if (raw.isNullOrBlank()) {
            emptyList()
        } else {
            runCatching {
                json.decodeFromString(ListSerializer(String.serializer()), raw)
            }.getOrDefault(emptyList())
        }
    }

    override fun savePinnedFollowedStreamerKeys(items: List<String>) {
        val raw = json.encodeToString(ListSerializer(String.serializer()), items)
        prefs.edit().putString(KEY_PINNED_FOLLOWED_STREAMER_KEYS, raw).apply()
    }

    /**
     * The default 1.2 already lies inside the range; a stored 2.5 would load as 2.0.
     */
    override fun loadLandscapeDanmakuFontScale(): Float =
        prefs.getFloat(KEY_LANDSCAPE_DANMAKU_FONT_SCALE, 1.2f).coerceIn(0.85f, 2.0f)

    override fun saveLandscapeDanmakuFontScale(value: Float) {
        // Clamping on save as well keeps the stored value in range, so load and save agree.
        prefs.edit().putFloat(KEY_LANDSCAPE_DANMAKU_FONT_SCALE, value.coerceIn(0.85f, 2.0f)).apply()
    }

    /**
     * This scale's range, 0.85–1.3, is narrower than the landscape one; a stored 1.5 loads as 1.3.
     */
    override fun loadDanmakuFontScale(): Float =
        prefs.getFloat(KEY_DANMAKU_FONT_SCALE, 1.0f).coerceIn(0.85f, 1.3f)

    override fun saveDanmakuFontScale(value: Float) {
        prefs.edit().putFloat(KEY_DANMAKU_FONT_SCALE, value.coerceIn(0.85f, 1.3f)).apply()
    }

    /**
     * Opacity never drops below 0.35, so a saved 0.1 reads back as 0.35.
     */
    override fun loadDanmakuOpacity(): Float =
        prefs.getFloat(KEY_DANMAKU_OPACITY, 1.0f).coerceIn(0.35f, 1.0f)

    override fun saveDanmakuOpacity(value: Float) {
        prefs.edit().putFloat(KEY_DANMAKU_OPACITY, value.coerceIn(0.35f, 1.0f)).apply()
    }

    /**
     * Defaults to 0.5, with a floor of 0.25 and a ceiling of 1.0.
     */
    override fun loadDanmakuAreaFraction(): Float =
        prefs.getFloat(KEY_DANMAKU_AREA_FRACTION, 0.5f).coerceIn(0.25f, 1.0f)

    override fun saveDanmakuAreaFraction(value: Float) {
        prefs.edit().putFloat(KEY_DANMAKU_AREA_FRACTION, value.coerceIn(0.25f, 1.0f)).apply()
    }

    override fun loadSubscribedPartitions(): List<SubscribedPartition> {
        val raw = prefs.getString(KEY_SUBSCRIBED_PARTITIONS, null)
        if (!raw.isNullOrBlank()) {
            return runCatching {
                // Entries saved without a platform decode with platform set to null.
                json.decodeFromString(ListSerializer(SubscribedPartition.serializer()), raw)
            }.getOrDefault(emptyList())
        }
        return emptyList()
    }

    override fun saveSubscribedPartitions(items: List<SubscribedPartition>) {
        val raw = json.encodeToString(ListSerializer(SubscribedPartition.serializer()), items)
        prefs.edit().putString(KEY_SUBSCRIBED_PARTITIONS, raw).apply()
    }

    override fun loadDanmuBlockKeywords(): List<String> {
        val raw = prefs.getString(KEY_DANMU_BLOCK_KEYWORDS, null)
        return if (raw.isNullOrBlank()) {
            emptyList()
        } else {
            runCatching {
                json.decodeFromString(ListSerializer(String.serializer()), raw)
            }.getOrDefault(emptyList())
        }
    }

    override fun saveDanmuBlockKeywords(items: List<String>) {
        val raw = json.encodeToString(ListSerializer(String.serializer()), items)
        prefs.edit().putString(KEY_DANMU_BLOCK_KEYWORDS, raw).apply()
    }

    /**
     * Entries are kept as a list, so duplicates for one platform are not merged here.
     */
    override fun loadSimpleModeByPlatform(): List<SimpleModeEntry> {
        val raw = prefs.getString(KEY_SIMPLE_MODE_BY_PLATFORM, null)
        return if (raw.isNullOrBlank()) {
            emptyList()
        } else {
            runCatching {
                json.decodeFromString(ListSerializer(SimpleModeEntry.serializer()), raw)
            }.getOrDefault(emptyList())
        }
    }

    override fun saveSimpleModeByPlatform(items: List<SimpleModeEntry>) {
        val raw = json.encodeToString(ListSerializer(SimpleModeEntry.serializer()), items)
        prefs.edit().putString(KEY_SIMPLE_MODE_BY_PLATFORM, raw).apply()
    }

    /**
     * These strings name the stored entries; changing one orphans existing data, and loads then
     * return defaults.
     */
    private companion object {
        private const val KEY_FOLLOWED_STREAMERS = "followed_streamers"
        private const val KEY_PINNED_FOLLOWED_STREAMER_KEYS = "pinned_followed_streamer_keys"
        private const val KEY_THEME_MODE = "theme_mode"
        private const val KEY_SUBSCRIBED_PARTITIONS = "subscribed_partitions"
        private const val KEY_DANMU_BLOCK_KEYWORDS = "danmu_block_keywords"
        private const val KEY_SIMPLE_MODE_BY_PLATFORM = "simple_mode_by_platform"
        private const val KEY_LANDSCAPE_DANMAKU_FONT_SCALE = "landscape_danmaku_font_scale"
        private const val KEY_DANMAKU_FONT_SCALE = "danmaku_font_scale"
        private const val KEY_DANMAKU_OPACITY = "danmaku_opacity"
        private const val KEY_DANMAKU_AREA_FRACTION = "danmaku_area_fraction"
    }
}
