/*
 * Chooses what fills the main area for the selected platform. Simple mode takes over only when it
 * is on for that platform and at least one subscribed partition belongs to it. Otherwise the
 * platform picks its home screen, and any other platform gets a text line with its title.
 */
package dtv.mobile.ui.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import dtv.mobile.model.Platform
import dtv.mobile.state.AppState
import dtv.mobile.ui.screens.bilibili.BilibiliHomeScreen
import dtv.mobile.ui.screens.douyin.DouyinHomeScreen
import dtv.mobile.ui.screens.douyu.DouyuHomeScreen
import dtv.mobile.ui.screens.huya.HuyaHomeScreen

@Composable
fun PlatformScreen(appState: AppState, modifier: Modifier = Modifier) {
    // With simple mode on but no partitions here, the list is empty and the full home screen is
    // shown.
    val commonPartitions = appState.subscribedPartitions
        .filter { it.platform == appState.selectedPlatform }
    if (appState.simpleModeForSelectedPlatform && commonPartitions.isNotEmpty()) {
        SimpleModePlatformScreen(
            appState = appState,
            partitions = commonPartitions,
            modifier = modifier.fillMaxSize()
        )
        // Returning here stops the platform home screen from also being drawn below the
        // simple-mode screen.
        return
    }

    when (appState.selectedPlatform) {
        Platform.Douyu -> {
            DouyuHomeScreen(appState = appState, modifier = modifier.fillMaxSize())
        }

        Platform.Huya -> {
            HuyaHomeScreen(appState = appState, modifier = modifier.fillMaxSize())
        }

        Platform.Douyin -> {
            DouyinHomeScreen(appState = appState, modifier = modifier.fillMaxSize())
        }

        Platform.Bilibili -> {
            BilibiliHomeScreen(appState = appState, modifier = modifier.fillMaxSize())
        }

        else -> {
            // Unlike the other branches, this text is not given fillMaxSize, so it takes only the
            // size it needs.
            Text(
                text = "暂未实现：${appState.selectedPlatform.title}",
                modifier = modifier,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
