/*
 * Checks that AppState writes follow, partition, theme and per-platform simple-mode changes
 * through to SubscriptionStoreAndroid. Every check reads back from the store, not from AppState.
 * Each toggle is applied twice to show that the second call undoes the first in storage.
 */
package dtv.mobile.state

import dtv.mobile.model.Platform
import dtv.mobile.model.Streamer
import dtv.mobile.repo.fake.FakeDtvRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStateTest : dtv.mobile.AppTest() {
    private val store = SubscriptionStoreAndroid(RuntimeEnvironment.getApplication())
    private val streamer = Streamer(Platform.Douyu, "1001", "主播", isLive = true)

    @Test
    fun followingAndSubscribingReachTheStore() {
        val appState = AppState(FakeDtvRepository(), store)
        val partition = SubscribedPartition("douyu:1:1", "英雄联盟", Platform.Douyu)
        appState.toggleFollow(streamer)
        appState.togglePartition(partition)
        assertEquals(listOf(streamer), store.loadFollowedStreamers())
        assertEquals(listOf(partition), store.loadSubscribedPartitions())
        // A second AppState over the same store recognises the streamer even after a name change,
        // so the followed state is not matched by name.
        assertTrue(AppState(FakeDtvRepository(), store).isFollowed(streamer.copy(name = "改名")))

        appState.toggleFollow(streamer)
        appState.togglePartition(partition)
        assertEquals(emptyList<Streamer>(), store.loadFollowedStreamers())
        assertEquals(emptyList<SubscribedPartition>(), store.loadSubscribedPartitions())
    }

    @Test
    fun themeAndSimpleModeReachTheStore() {
        val appState = AppState(FakeDtvRepository(), store)
        // With the system reported as dark, the first toggle stores Light and the second stores
        // Dark, never System.
        appState.systemDark = true
        appState.toggleDayNight()
        assertEquals(ThemeMode.Light, store.loadThemeMode())
        appState.toggleDayNight()
        assertEquals(ThemeMode.Dark, store.loadThemeMode())

        appState.selectPlatform(Platform.Huya)
        appState.toggleSimpleModeForSelectedPlatform()
        assertTrue(appState.simpleModeForSelectedPlatform)
        // Only the toggled platform gets an entry; switching to Douyu reads false, and toggling
        // Huya again rewrites its one entry to false instead of adding a second entry.
        assertEquals(listOf(SimpleModeEntry(Platform.Huya, true)), store.loadSimpleModeByPlatform())
        appState.selectPlatform(Platform.Douyu)
        assertFalse(appState.simpleModeForSelectedPlatform)
        appState.selectPlatform(Platform.Huya)
        appState.toggleSimpleModeForSelectedPlatform()
        assertEquals(listOf(SimpleModeEntry(Platform.Huya, false)), store.loadSimpleModeByPlatform())
    }
}
