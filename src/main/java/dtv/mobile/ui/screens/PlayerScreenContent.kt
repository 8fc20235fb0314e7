package dtv.mobile.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dtv.mobile.model.Streamer
import dtv.mobile.repo.DanmakuMessage
import dtv.mobile.state.AppState
import dtv.mobile.ui.player.StreamPlayer
import kotlinx.coroutines.CoroutineScope

@Composable
private fun PlayerVideoArea(
    verticalFullBleed: Boolean,
    videoAspectRatio: MutableState<Float?>,
    videoReady: MutableState<Boolean>,
    error: MutableState<String?>,
    url: MutableState<String?>,
    streamer: Streamer?,
    appState: AppState,
    canShowDanmaku: Boolean,
    isVerticalVideo: Boolean,
    isHorizontalVideo: Boolean,
    isVideoAspectKnown: Boolean,
    fullscreen: MutableState<Boolean>,
    fullscreenEntry: MutableState<FullscreenEntry>,
    isLandscapeLayout: Boolean,
    showSettings: MutableState<Boolean>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    selectedDouyuRate: MutableState<String?>,
    selectedDouyuCdn: MutableState<String?>,
    selectedDouyinQuality: MutableState<String?>,
    selectedBilibiliQn: MutableState<Int?>,
    danmakuMessages: MutableState<List<DanmakuMessage>>,
) {
    Box(modifier = Modifier.fillMaxSize()) {
        if (url.value != null) {
            StreamPlayer(
                url = url.value!!,
                fullscreen = fullscreen.value,
                lockOrientation = true,
                lockRatio = verticalFullBleed,
                onVideoAspectRatio = {
                    videoAspectRatio.value = it
                    if (it != null && it > 0f) videoReady.value = true
                },
                onError = { message ->
                    // The player signals a plain-HTTP retry by prefixing the new URL with a marker.
                    if (message.startsWith("__retry_http__:")) {
                        error.value = null
                        // Clearing the error before swapping the URL keeps the player branch
                        // active, so the retry plays without a placeholder shown in between.
                        url.value = message.removePrefix("__retry_http__:")
                    } else {
                        error.value = message
                        // A null URL switches the box to the placeholder branch, where this
                        // message appears only if the streamer is live and nothing is loading.
                        url.value = null
                    }
                },
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            Box(modifier = Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.Center) {
                // Branch order sets priority: no streamer, then offline, then loading, then error.
                // If none match, the area stays empty.
                when {
                    streamer == null -> {
                        Text(
                            "未选择直播间",
                            style = MaterialTheme.typography.titleMedium,
                            color = if (fullscreen.value) Color.White.copy(alpha = 0.9f) else MaterialTheme.colorScheme.onSecondary.copy(alpha = 0.85f),
                        )
                    }
                    !streamer.isLive() -> {
                        Surface(
                            shape = RoundedCornerShape(28.dp),
                            color = if (fullscreen.value) Color.Black.copy(alpha = 0.30f) else MaterialTheme.colorScheme.surface.copy(alpha = 0.75f),
                            tonalElevation = 0.dp,
                            shadowElevation = 0.dp,
                        ) {
                            OfflineMessage(isFullscreen = fullscreen.value)
                        }
                    }
                    loading.value -> {
                        CircularProgressIndicator(
                            color = if (fullscreen.value) Color.White.copy(alpha = 0.85f) else MaterialTheme.colorScheme.primary,
                            strokeWidth = 3.dp,
                        )
                    }
                    error.value != null -> {
                        Text(
                            error.value!!,
                            style = MaterialTheme.typography.bodyMedium,
                            color = if (fullscreen.value) Color.White.copy(alpha = 0.9f) else MaterialTheme.colorScheme.onSecondary.copy(alpha = 0.85f),
                        )
                    }
                }
            }
        }

        // Children of a Box stack in call order, so the header drawn here sits above the video.
        if (verticalFullBleed) {
            // Keyed on appState, so the bound reference is reused across recompositions until
            // appState changes.
            val onBack = remember(appState) { appState::clearSelectedStreamer }
            // Follow state is false whenever no streamer is selected.
            val isFollowed = streamer != null && appState.isFollowed(streamer)
            val onToggleFollow: (Streamer) -> Unit = { s -> appState.toggleFollow(s) }
            PlayerHeader(
                streamer = streamer,
                onBack = onBack,
                isFollowed = isFollowed,
                onToggleFollow = onToggleFollow,
                modifier = Modifier.align(Alignment.TopStart).fillMaxWidth(),
                controlsEnabled = true,
            )
        }

        // Danmaku appears only in fullscreen or for vertical video; a horizontal video outside
        // fullscreen shows none.
        val showDanmaku = canShowDanmaku && (fullscreen.value || isVerticalVideo)
        if (showDanmaku) {
            // The two scales multiply, so a general scale of 1.2 with a landscape scale of 0.8
            // draws text at 0.96.
            if (fullscreen.value && isHorizontalVideo) {
                // 横屏全屏：在通用弹幕字号之上再乘以横屏单独的字号系数。
                ScrollingDanmakuOverlay(
                    roomId = streamer?.roomId,
                    messages = danmakuMessages.value,
                    showInput = false,
                    areaFraction = appState.danmakuAreaFraction,
                    fontScale = appState.danmakuFontScale * appState.landscapeDanmakuFontScale,
                    opacityFraction = appState.danmakuOpacity,
                    modifier = Modifier.fillMaxSize().padding(10.dp),
                )
            } else {
                DanmakuOverlay(
                    messages = danmakuMessages.value,
                    enabled = true,
                    areaFraction = appState.danmakuAreaFraction,
                    showToggle = false,
                    fontScale = appState.danmakuFontScale,
                    opacityFraction = appState.danmakuOpacity,
                    modifier = Modifier.fillMaxSize().padding(10.dp),
                )
            }
        }

        fun toggleFullscreen() {
            if (fullscreen.value) {
                fullscreen.value = false
                // Leaving fullscreen in a landscape layout records ManualOff instead of None, so
                // the exit is kept apart from never having entered.
                fullscreenEntry.value = if (isLandscapeLayout) FullscreenEntry.ManualOff else FullscreenEntry.None
            } else {
                fullscreen.value = true
                // Marks fullscreen as user-entered, as distinct from the ManualOff and None states
                // set on exit.
                fullscreenEntry.value = FullscreenEntry.Manual
            }
        }

        // Drawn last so the side controls stay on top of the video, the header and the danmaku
        // layers.
        PlayerSideControlsOverlay(
            fullscreen = fullscreen.value,
            canToggleFullscreen = isVideoAspectKnown && !isVerticalVideo,
            onToggleFullscreen = { toggleFullscreen() },
            onShowSettings = { showSettings.value = true },
            onReload = {
                reloadUrl(
                    streamer = streamer,
                    scope = scope,
                    loading = loading,
                    error = error,
                    url = url,
                    videoAspectRatio = videoAspectRatio,
                    videoReady = videoReady,
                    appState = appState,
                    selectedDouyuRate = selectedDouyuRate,
                    selectedDouyuCdn = selectedDouyuCdn,
                    selectedDouyinQuality = selectedDouyinQuality,
                    selectedBilibiliQn = selectedBilibiliQn,
                )
            },
            modifier = Modifier.align(Alignment.CenterEnd).padding(end = 16.dp),
        )
    }
}
