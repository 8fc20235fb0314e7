package dtv.mobile.ui.player

import android.view.TextureView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import dtv.mobile.ui.system.FullscreenEffect
import dtv.mobile.util.AppLog

/** Prefix of an onError message that asks the caller to play the address that follows instead. */
const val RETRY_HTTP_PREFIX = "__retry_http__:"

/**
 * Plays a live stream in a TextureView with ExoPlayer. The video keeps its aspect ratio (fitting
 * the height when lockRatio), which is reported through onVideoAspectRatio once known. A failure
 * of an https address is reported as RETRY_HTTP_PREFIX plus the same address over http, any other
 * failure by its message. In fullscreen the system bars hide, and lockOrientation turns the screen
 * to landscape.
 */
@Composable
fun StreamPlayer(
    url: String,
    fullscreen: Boolean,
    lockOrientation: Boolean,
    lockRatio: Boolean,
    onVideoAspectRatio: (Float?) -> Unit,
    onError: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val player = remember { ExoPlayer.Builder(context).build() }
    var aspectRatio by remember { mutableStateOf<Float?>(null) }
    val currentUrl by rememberUpdatedState(url)
    val latestOnVideoAspectRatio by rememberUpdatedState(onVideoAspectRatio)
    val latestOnError by rememberUpdatedState(onError)

    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                if (videoSize.width > 0 && videoSize.height > 0) {
                    val ratio = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
                    aspectRatio = ratio
                    latestOnVideoAspectRatio(ratio)
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                AppLog.w("StreamPlayer", "playback of $currentUrl failed: ${error.errorCodeName}", error)
                latestOnError(playbackErrorMessage(currentUrl, error))
            }
        }
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            player.release()
        }
    }

    LaunchedEffect(url) {
        aspectRatio = null
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        player.playWhenReady = true
    }

    FullscreenEffect(fullscreen = fullscreen, lockLandscape = lockOrientation, lockPortrait = false)

    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        val ratio = aspectRatio
        AndroidView(
            factory = { TextureView(it).also(player::setVideoTextureView) },
            modifier = if (ratio != null) Modifier.aspectRatio(ratio, matchHeightConstraintsFirst = lockRatio) else Modifier.fillMaxSize(),
        )
    }
}

/** What onError reports for a failure: an https address is retried over http once. */
internal fun playbackErrorMessage(url: String, error: PlaybackException): String =
    if (url.startsWith("https://")) {
        RETRY_HTTP_PREFIX + "http://" + url.removePrefix("https://")
    } else {
        error.message ?: error.errorCodeName
    }
