/*
 * Renders the live-stream player page with Jetpack Compose: an optional header, then either a
 * full-page spinner or a black video surface, and, for horizontal video, a danmaku panel beneath
 * it. PlayerScreenContent holds the screen's MutableState objects and passes them on to
 * PlayerVideoArea, which reads them and also writes to them from player callbacks, the fullscreen
 * toggle and reload. Because the same state objects are shared, a write in the video area
 * recomposes the whole screen. PlayerVideoArea stacks several layers in one Box: the stream player
 * or a status message, a header in vertical full-bleed mode, a danmaku overlay, and side controls.
 */
package dtv.mobile.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import dtv.mobile.ui.player.RETRY_HTTP_PREFIX
import dtv.mobile.ui.player.StreamPlayer
import kotlinx.coroutines.CoroutineScope

/**
 * The plain Boolean and Float parameters are fixed for the life of an instance. Each MutableState
 * is shared with the caller and is read through .value inside invoke, so a change to any of them
 * triggers recomposition of whatever reads it.
 */
internal class PlayerScreenContent(
    private val fullscreenState: MutableState<Boolean>,
    private val verticalFullBleed: Boolean,
    private val streamer: Streamer?,
    private val appState: AppState,
    private val showFullPageLoading: Boolean,
    private val layoutAspect: Float,
    private val isVideoAspectKnown: Boolean,
    private val isHorizontalVideo: Boolean,
    private val isPortraitLayout: Boolean,
    private val danmakuEnabledState: MutableState<Boolean>,
    private val danmakuMessagesState: MutableState<List<DanmakuMessage>>,
    private val videoReadyState: MutableState<Boolean>,
    private val urlState: MutableState<String?>,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val videoAspectRatioState: MutableState<Float?>,
    private val isVerticalVideo: Boolean,
    private val fullscreenEntryState: MutableState<FullscreenEntry>,
    private val isLandscapeLayout: Boolean,
    private val showSettingsState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val selectedDouyuRateState: MutableState<String?>,
    private val selectedDouyuCdnState: MutableState<String?>,
    private val selectedDouyinQualityState: MutableState<String?>,
    private val selectedBilibiliQnState: MutableState<Int?>,
) {
    /**
     * Declared as operator invoke so an instance can be called like a composable function, for
     * example content().
     */
    @Composable
    operator fun invoke() {
        // The Column takes the whole screen. It paints black only in fullscreen, so the space
        // around a letterboxed video stays dark there.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .then(if (fullscreenState.value) Modifier.background(Color.Black) else Modifier),
        ) {
            // The normal header and its 10dp spacer appear only outside fullscreen and outside
            // vertical full-bleed. In full-bleed mode PlayerVideoArea draws its own header over
            // the video, and fullscreen shows no header at all.
            if (!fullscreenState.value && !verticalFullBleed) {
                // isFollowed falls back to false when there is no streamer, so the header can
                // still render with a null streamer.
                PlayerHeader(
                    streamer = streamer,
                    onBack = appState::back,
                    isFollowed = streamer?.let(appState::isFollowed) ?: false,
                    onToggleFollow = appState::toggleFollow,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(modifier = Modifier.height(10.dp))
            }

            // While the full-page loading flag is set, the player surface and danmaku panel are
            // not composed at all. The weighted Box centres the spinner in the height left below
            // the header.
            if (showFullPageLoading) {
                Box(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentAlignment = Alignment.Center,
                ) {
                    CenteredLoadingIndicator()
                }
            } else {
                // Fullscreen and full-bleed let the surface fill all remaining space. Otherwise
                // the height comes from the width and the aspect ratio: a 360dp-wide screen with
                // layoutAspect 16/9 gets a surface about 202.5dp tall.
                val surfaceModifier =
                    when {
                        fullscreenState.value -> Modifier.fillMaxSize()
                        verticalFullBleed -> Modifier.fillMaxSize()
                        else -> Modifier.fillMaxWidth().aspectRatio(layoutAspect)
                    }

                // This single flag gates both the panel below the player and what PlayerVideoArea
                // receives. It is true only when danmaku is enabled, at least one message exists,
                // the video aspect is known, the video is ready with a URL, nothing is loading and
                // there is no error.
                val showDanmakuPanel =
                    danmakuEnabledState.value &&
                        danmakuMessagesState.value.isNotEmpty() &&
                        isVideoAspectKnown &&
                        videoReadyState.value &&
                        urlState.value != null &&
                        !loadingState.value &&
                        errorState.value == null

                // A zero-radius shape keeps the video edges square on the black surface.
                Surface(
                    modifier = surfaceModifier,
                    shape = RoundedCornerShape(0.dp),
                    color = Color.Black,
                ) {
                    // The MutableState objects themselves are passed, not their values, so the
                    // callbacks inside PlayerVideoArea can change url, error, fullscreen and the
                    // other states that this screen also reads.
                    PlayerVideoArea(
                        verticalFullBleed = verticalFullBleed,
                        videoAspectRatio = videoAspectRatioState,
                        videoReady = videoReadyState,
                        error = errorState,
                        url = urlState,
                        streamer = streamer,
                        appState = appState,
                        canShowDanmaku = showDanmakuPanel,
                        isVerticalVideo = isVerticalVideo,
                        isHorizontalVideo = isHorizontalVideo,
                        isVideoAspectKnown = isVideoAspectKnown,
                        fullscreen = fullscreenState,
                        fullscreenEntry = fullscreenEntryState,
                        isLandscapeLayout = isLandscapeLayout,
                        showSettings = showSettingsState,
                        scope = scope,
                        loading = loadingState,
                        selectedDouyuRate = selectedDouyuRateState,
                        selectedDouyuCdn = selectedDouyuCdnState,
                        selectedDouyinQuality = selectedDouyinQualityState,
                        selectedBilibiliQn = selectedBilibiliQnState,
                        danmakuMessages = danmakuMessagesState,
                    )
                }

                // Below the player, only for horizontal video outside fullscreen
                if (!fullscreenState.value && !verticalFullBleed && showDanmakuPanel && isHorizontalVideo) {
                    // weight(1f) gives the panel all of the Column height left after the header
                    // and the fixed-ratio player. The 12dp top padding separates it from the
                    // video.
                    HubDanmakuPanel(
                        danmakuMessagesState.value,
                        isPortraitLayout,
                        appState.danmakuFontScale,
                        Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .padding(top = 12.dp, bottom = 0.dp),
                    )
                }
            }
        }
    }
}

/**
 * Draws its children in order inside one Box, so each later layer sits on top: the video or a
 * status message, then the full-bleed header, then the danmaku overlay, and last the side
 * controls.
 */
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
        // A non-null url is the only condition for composing StreamPlayer. Setting url to null
        // swaps the player out for the status branch below.
        if (url.value != null) {
            // onVideoAspectRatio always stores the reported ratio, but it marks the video ready
            // only for a positive value. For example, 1.78 sets videoReady to true, while null or
            // 0f leaves videoReady as it was.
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
                    if (message.startsWith(RETRY_HTTP_PREFIX)) {
                        // Clearing the error and replacing the URL keeps the player branch active,
                        // so StreamPlayer recomposes with the plain-HTTP address.
                        error.value = null
                        url.value = message.removePrefix(RETRY_HTTP_PREFIX)
                    } else {
                        // Any other message is stored as the error and the URL is dropped. This
                        // removes the player, and the error text can then show in the status
                        // branch, provided the streamer is live and nothing is loading.
                        error.value = message
                        url.value = null
                    }
                },
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            Box(modifier = Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.Center) {
                // Branch order sets priority: missing streamer, then offline, then loading, then
                // error. If none of these match, for example a live streamer with no URL, no load
                // in progress and no error, the box stays empty.
                when {
                    streamer == null -> {
                        Text(
                            "未选择直播间",
                            style = MaterialTheme.typography.titleMedium,
                            color = if (fullscreen.value) Color.White.copy(alpha = 0.9f) else MaterialTheme.colorScheme.onSecondary.copy(alpha = 0.85f),
                        )
                    }
                    // streamer is smart-cast to non-null here because the branch above already
                    // handled null.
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

        if (verticalFullBleed) {
            // remember keyed on appState keeps the same callback reference across recompositions,
            // as long as appState does not change.
            val onBack = remember(appState) { appState::back }
            // Follow status is recomputed on every composition and is false when no streamer is
            // selected.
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

        // The overlay is used only in fullscreen or for vertical video. Horizontal video outside
        // fullscreen shows its messages in the panel under the player instead, so for horizontal
        // video not in fullscreen this is false.
        val showDanmaku = canShowDanmaku && (fullscreen.value || isVerticalVideo)
        if (showDanmaku) {
            // Horizontal fullscreen uses the scrolling overlay with its input hidden. Every other
            // case that reaches here uses DanmakuOverlay with the general font scale only. As a
            // worked number, a general scale of 1.2 and a landscape factor of 1.5 give the
            // scrolling overlay 1.8.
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

        // Entering fullscreen always records Manual as the entry. Leaving it records ManualOff in
        // a landscape layout and None otherwise.
        fun toggleFullscreen() {
            if (fullscreen.value) {
                fullscreen.value = false
                fullscreenEntry.value = if (isLandscapeLayout) FullscreenEntry.ManualOff else FullscreenEntry.None
            } else {
                fullscreen.value = true
                fullscreenEntry.value = FullscreenEntry.Manual
            }
        }

        // Fullscreen can be toggled only once the aspect ratio is known and the video is not
        // vertical. Reload passes the shared states and the current Douyu rate and CDN, Douyin
        // quality and Bilibili qn choices to reloadUrl. The controls sit at the centre of the
        // right edge, inset 16dp.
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
