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
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dtv.mobile.model.Streamer
import dtv.mobile.repo.DanmakuMessage
import dtv.mobile.state.AppState
import kotlinx.coroutines.CoroutineScope

/**
 * States are read through .value inside invoke, so changes made elsewhere recompose this content.
 */
private class PlayerScreenContent(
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
    private val videoAspectRatioState: MutableState<Float>,
    private val isVerticalVideo: Boolean,
    private val fullscreenEntryState: MutableState<FullscreenEntry>,
    private val isLandscapeLayout: Boolean,
    private val showSettingsState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val selectedDouyuRateState: MutableState<String>,
    private val selectedDouyuCdnState: MutableState<String>,
    private val selectedDouyinQualityState: MutableState<String>,
    private val selectedBilibiliQnState: MutableState<Int>,
) {
    @Composable
    operator fun invoke() {
        // Black is applied only in fullscreen, so areas the video does not cover stay black.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .then(if (fullscreenState.value) Modifier.background(Color.Black) else Modifier),
        ) {
            // The header and its 10 dp gap are left out in fullscreen and full-bleed, so the
            // player gets the full height.
            if (!fullscreenState.value && !verticalFullBleed) {
                PlayerHeader(
                    streamer = streamer,
                    onBack = appState::navigateBack,
                    followed = streamer?.let(appState::isFollowed) ?: false,
                    onToggleFollow = appState::toggleFollow,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(modifier = Modifier.height(10.dp))
            }

            // While the whole page loads, an indicator takes the remaining height in place of both
            // the player and the panel.
            if (showFullPageLoading) {
                Box(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentAlignment = Alignment.Center,
                ) {
                    CenteredLoadingIndicator()
                }
            } else {
                // Fullscreen and vertical full-bleed fill the space left. Otherwise height follows
                // width through layoutAspect: 16/9 on a 360 dp wide screen gives about 202 dp.
                val surfaceModifier =
                    when {
                        fullscreenState.value -> Modifier.fillMaxSize()
                        verticalFullBleed -> Modifier.fillMaxSize()
                        else -> Modifier.fillMaxWidth().aspectRatio(layoutAspect)
                    }

                // This single flag gates both the panel below the player and what SurfaceContent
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

                // A zero radius keeps the player's corners square.
                Surface(
                    modifier = surfaceModifier,
                    shape = RoundedCornerShape(0.dp),
                    color = Color.Black,
                ) {
                    SurfaceContent(
                        verticalFullBleed = verticalFullBleed,
                        videoAspectRatioState = videoAspectRatioState,
                        videoReadyState = videoReadyState,
                        errorState = errorState,
                        urlState = urlState,
                        streamer = streamer,
                        appState = appState,
                        showDanmakuPanel = showDanmakuPanel,
                        isVerticalVideo = isVerticalVideo,
                        isHorizontalVideo = isHorizontalVideo,
                        isVideoAspectKnown = isVideoAspectKnown,
                        fullscreenState = fullscreenState,
                        fullscreenEntryState = fullscreenEntryState,
                        isLandscapeLayout = isLandscapeLayout,
                        showSettingsState = showSettingsState,
                        scope = scope,
                        loadingState = loadingState,
                        selectedDouyuRateState = selectedDouyuRateState,
                        selectedDouyuCdnState = selectedDouyuCdnState,
                        selectedDouyinQualityState = selectedDouyinQualityState,
                        selectedBilibiliQnState = selectedBilibiliQnState,
                        danmakuMessagesState = danmakuMessagesState,
                    )
                }

                // Below the player, only for horizontal video outside fullscreen
                if (!fullscreenState.value && !verticalFullBleed && showDanmakuPanel && isHorizontalVideo) {
                    // weight(1f) gives the panel all the height left under the fixed-aspect
                    // player. The panel is drawn only outside fullscreen and full-bleed.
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
