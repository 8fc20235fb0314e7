/*
 * Exercises SubscriptionStoreAndroid persistence through the "dtv_subscriptions" shared
 * preferences. Values written by one instance must load in a fresh instance. Malformed raw strings
 * planted directly under the store's keys must load as empty lists or the System theme. Float
 * settings must come back within bounds. The planted tests write with commit(), which is
 * synchronous, so the store built on the next line already sees the values.
 */
package dtv.mobile.state

import android.content.Context
import dtv.mobile.model.Platform
import dtv.mobile.model.Streamer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SubscriptionStoreAndroidTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val streamer = Streamer(Platform.Huya, "1001", "主播", "标题", isLive = true)
    private val partition = SubscribedPartition("huya:1", "英雄联盟", Platform.Huya)

    @Test
    fun everySettingAndListSurvivesANewInstance() {
        // One instance writes every setting and list, so that the second instance below can only
        // find them in storage.
        SubscriptionStoreAndroid(context).apply {
            saveThemeMode(ThemeMode.Dark)
            saveFollowedStreamers(listOf(streamer))
            savePinnedFollowedStreamerKeys(listOf(streamer.key))
            saveSubscribedPartitions(listOf(partition))
            saveDanmuBlockKeywords(listOf("剧透"))
            saveSimpleModeByPlatform(listOf(SimpleModeEntry(Platform.Douyu, true)))
            saveDanmakuFontScale(1.1f)
            saveLandscapeDanmakuFontScale(1.5f)
            saveDanmakuOpacity(0.6f)
            saveDanmakuAreaFraction(0.75f)
        }
        // A separate instance, so each load goes to the saved data instead of the object that
        // wrote it.
        val reopened = SubscriptionStoreAndroid(context)
        assertEquals(ThemeMode.Dark, reopened.loadThemeMode())
        assertEquals(listOf(streamer), reopened.loadFollowedStreamers())
        assertEquals(listOf(streamer.key), reopened.loadPinnedFollowedStreamerKeys())
        assertEquals(listOf(partition), reopened.loadSubscribedPartitions())
        assertEquals(listOf("剧透"), reopened.loadDanmuBlockKeywords())
        assertEquals(listOf(SimpleModeEntry(Platform.Douyu, true)), reopened.loadSimpleModeByPlatform())
        assertEquals(1.1f, reopened.loadDanmakuFontScale())
        assertEquals(1.5f, reopened.loadLandscapeDanmakuFontScale())
        assertEquals(0.6f, reopened.loadDanmakuOpacity())
        assertEquals(0.75f, reopened.loadDanmakuAreaFraction())
    }

    @Test
    fun corruptOrBlankValuesReadAsEmptyOrDefault() {
        // The file name and keys must match the store's own, or the defaults below would appear
        // for the wrong reason. The cases are a blank theme, truncated JSON, an unclosed array, an
        // empty string, an object where a list is expected, and an unknown platform name.
        context.getSharedPreferences("dtv_subscriptions", Context.MODE_PRIVATE).edit()
            .putString("theme_mode", "  ")
            .putString("followed_streamers", "{not json")
            .putString("pinned_followed_streamer_keys", "[1, 2")
            .putString("subscribed_partitions", "")
            .putString("danmu_block_keywords", "{\"a\":1}")
            .putString("simple_mode_by_platform", "[{\"platform\":\"Nowhere\",\"enabled\":true}]")
            .commit()
        val store = SubscriptionStoreAndroid(context)
        assertEquals(ThemeMode.System, store.loadThemeMode())
        assertEquals(emptyList<Streamer>(), store.loadFollowedStreamers())
        assertEquals(emptyList<String>(), store.loadPinnedFollowedStreamerKeys())
        assertEquals(emptyList<SubscribedPartition>(), store.loadSubscribedPartitions())
        assertEquals(emptyList<String>(), store.loadDanmuBlockKeywords())
        // A list whose only entry names an unknown platform loads as empty instead of failing.
        assertEquals(emptyList<SimpleModeEntry>(), store.loadSimpleModeByPlatform())
    }

    @Test
    fun unknownFieldsAreIgnoredAndScalesAreClamped() {
        val prefs = context.getSharedPreferences("dtv_subscriptions", Context.MODE_PRIVATE)
        prefs.edit().putString("subscribed_partitions", "[{\"id\":\"huya:1\",\"name\":\"LOL\",\"extra\":3}]").commit()
        val store = SubscriptionStoreAndroid(context)
        // The unknown "extra" field is ignored, and the missing platform takes
        // SubscribedPartition's default.
        assertEquals(listOf(SubscribedPartition("huya:1", "LOL")), store.loadSubscribedPartitions())
        store.saveDanmakuFontScale(5f)
        store.saveDanmakuOpacity(0f)
        prefs.edit().putFloat("danmaku_area_fraction", 0.1f).commit()
        // A font scale saved as 5 loads as 1.3 and an opacity of 0 loads as 0.35. An area fraction
        // of 0.1 planted straight into the file loads as 0.25, so at least the load path clamps.
        assertEquals(1.3f, store.loadDanmakuFontScale())
        assertEquals(0.35f, store.loadDanmakuOpacity())
        assertEquals(0.25f, store.loadDanmakuAreaFraction())
    }
}
