/*
 * Plays one room: PlayerScreen keeps the room's state, loads its play options and address,
 * collects its danmaku, and hands all of it to PlayerScreenContent and to the settings sheet.
 * State that belongs to a room (address, loading, error, video aspect, messages, options and
 * quality picks) is remembered under the room key and starts over for a new room. Fullscreen, its
 * entry mode, the settings switch and the danmaku switch are not keyed. reloadUrl is the one path
 * to a new address: the first load, the reload button and every quality change go through it, and
 * it reads the quality picks at the moment it runs.
 */
package dtv.mobile.ui.screens

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dtv.mobile.model.Platform
import dtv.mobile.model.Streamer
import dtv.mobile.repo.DanmakuMessage
import dtv.mobile.repo.PlayOptions
import dtv.mobile.repo.PlayQuality
import dtv.mobile.state.AppState
import dtv.mobile.ui.HubTopBarBackOrHomeIcon
import dtv.mobile.ui.components.CategoryPill
import dtv.mobile.ui.components.StreamerAvatar
import dtv.mobile.util.AppLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Only the newest 200 messages are kept; older ones fall off the front.
 */
private const val MAX_DANMAKU_MESSAGES = 200

/**
 * Plays a room: asks the repository for its address with the platform's quality choice, shows the
 * video with its danmaku, and offers fullscreen, reload and the settings drawer.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlayerScreen(appState: AppState, streamer: Streamer?, modifier: Modifier = Modifier) {
    val roomKey = streamer?.key
    val scope = rememberCoroutineScope()
    // Everything keyed on roomKey starts fresh when the room changes.
    val url = remember(roomKey) { mutableStateOf<String?>(null) }
    // Loading starts true only for a live room, because only a live room starts a fetch; an
    // offline room never shows the spinner.
    val loading = remember(roomKey) { mutableStateOf(streamer?.isLive() == true) }
    val error = remember(roomKey) { mutableStateOf<String?>(null) }
    val videoAspectRatio = remember(roomKey) { mutableStateOf<Float?>(null) }
    val videoReady = remember(roomKey) { mutableStateOf(false) }
    val danmakuMessages = remember(roomKey) { mutableStateOf(emptyList<DanmakuMessage>()) }
    val playOptions = remember(roomKey) { mutableStateOf(PlayOptions()) }
    val selectedDouyuRate = remember(roomKey) { mutableStateOf<String?>(null) }
    val selectedDouyuCdn = remember(roomKey) { mutableStateOf<String?>(null) }
    val selectedDouyinQuality = remember(roomKey) { mutableStateOf<String?>(null) }
    val selectedBilibiliQn = remember(roomKey) { mutableStateOf<Int?>(null) }
    // Not keyed: fullscreen and its entry mode, the settings sheet and the danmaku switch carry
    // over when the room changes while the screen stays.
    val fullscreen = remember { mutableStateOf(false) }
    val fullscreenEntry = remember { mutableStateOf(FullscreenEntry.None) }
    val showSettings = remember { mutableStateOf(false) }
    val danmakuEnabled = remember { mutableStateOf(true) }
    // One lambda serves the first load, the reload button and quality changes; it reads the
    // selected qualities when invoked, not when built.
    val reload = {
        reloadUrl(
            streamer, scope, loading, error, url, videoAspectRatio, videoReady, appState,
            selectedDouyuRate, selectedDouyuCdn, selectedDouyinQuality, selectedBilibiliQn,
        )
    }

    // Play options are fetched before the first address. A failure falls back to a default
    // PlayOptions, and the address is still requested.
    LaunchedEffect(roomKey) {
        if (streamer == null || !streamer.isLive()) return@LaunchedEffect
        playOptions.value = runCatching { appState.repo.fetchPlayOptions(streamer.platform, streamer.roomId) }
            .getOrDefault(PlayOptions())
        reload()
    }

    // Collects for as long as this room is shown; the effect is cancelled on a room change or when
    // the screen leaves. Offline rooms get no stream.
    LaunchedEffect(roomKey) {
        if (streamer == null || !streamer.isLive()) return@LaunchedEffect
        appState.repo.danmaku(streamer.platform, streamer.roomId).collect { message ->
            if (!isDanmakuBlocked(message, appState.danmuBlockKeywords)) {
                // Each message builds a new list capped at 200, so with 200 kept one more drops
                // the oldest. The block list is read for each message, so a word added mid-stream
                // applies to the next one.
                danmakuMessages.value = (danmakuMessages.value + message).takeLast(MAX_DANMAKU_MESSAGES)
            }
        }
    }

    // A new blocked word also takes the messages already shown that contain it.
    LaunchedEffect(appState.danmuBlockKeywords) {
        // Also runs once on entry, when the message list is still empty; a room change alone does
        // not rerun it.
        danmakuMessages.value = danmakuMessages.value.filterNot { isDanmakuBlocked(it, appState.danmuBlockKeywords) }
    }

    // Mirrors the local fullscreen flag into AppState each time it changes.
    LaunchedEffect(fullscreen.value) { appState.setPlayerFullscreen(fullscreen.value) }
    // DisposableEffect needs a result whose dispose runs when the screen leaves the composition;
    // PlayerScreenFullscreenReset supplies it.
    DisposableEffect(Unit) { PlayerScreenFullscreenReset(appState) }

    val isLandscapeLayout = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // An unknown aspect counts as 0, which is neither vertical nor horizontal. 16:9 gives 1.78,
    // horizontal; 9:16 gives 0.56, vertical; a square 1.0 counts as horizontal.
    val aspect = videoAspectRatio.value ?: 0f
    val isVideoAspectKnown = aspect > 0f
    val isVerticalVideo = isVideoAspectKnown && aspect < 1f
    val isHorizontalVideo = isVideoAspectKnown && !isVerticalVideo

    // Turning to landscape enters fullscreen for a horizontal video (Auto) and turning back leaves
    // it; a fullscreen the user left in landscape (ManualOff) is not entered again until then.
    LaunchedEffect(isLandscapeLayout, isHorizontalVideo) {
        val entry = fullscreenEntry.value
        // Landscape with a horizontal video and no entry yet enters fullscreen and marks it Auto.
        // A vertical or not-yet-measured video stays out, and the effect runs again once the
        // aspect becomes known.
        if (isLandscapeLayout && isHorizontalVideo && entry == FullscreenEntry.None) {
            fullscreen.value = true
            fullscreenEntry.value = FullscreenEntry.Auto
        } else if (!isLandscapeLayout && (entry == FullscreenEntry.Auto || entry == FullscreenEntry.ManualOff)) {
            // Back in portrait, Auto also leaves fullscreen, while ManualOff only resets to None
            // so the next turn to landscape can enter again; other entry values are left as they
            // are.
            if (entry == FullscreenEntry.Auto) fullscreen.value = false
            fullscreenEntry.value = FullscreenEntry.None
        }
    }

    Box(modifier = modifier.fillMaxSize()) {
        // Gets the state holders themselves rather than their values, and its result is invoked at
        // once. An unknown or vertical video is laid out at 16:9.
        PlayerScreenContent(
            fullscreenState = fullscreen,
            verticalFullBleed = isVerticalVideo && !fullscreen.value,
            streamer = streamer,
            appState = appState,
            showFullPageLoading = loading.value,
            layoutAspect = if (isHorizontalVideo) aspect else 16f / 9f,
            isVideoAspectKnown = isVideoAspectKnown,
            isHorizontalVideo = isHorizontalVideo,
            isPortraitLayout = !isLandscapeLayout,
            danmakuEnabledState = danmakuEnabled,
            danmakuMessagesState = danmakuMessages,
            videoReadyState = videoReady,
            urlState = url,
            loadingState = loading,
            errorState = error,
            videoAspectRatioState = videoAspectRatio,
            isVerticalVideo = isVerticalVideo,
            fullscreenEntryState = fullscreenEntry,
            isLandscapeLayout = isLandscapeLayout,
            showSettingsState = showSettings,
            scope = scope,
            selectedDouyuRateState = selectedDouyuRate,
            selectedDouyuCdnState = selectedDouyuCdn,
            selectedDouyinQualityState = selectedDouyinQuality,
            selectedBilibiliQnState = selectedBilibiliQn,
        )()
    }

    if (showSettings.value) {
        // Swiping away or tapping outside closes the sheet by clearing showSettings; quality picks
        // inside it call reload.
        ModalBottomSheet(onDismissRequest = { showSettings.value = false }) {
            PlayerSettingsDrawerContent {
                PlayerSettings(
                    appState, streamer, playOptions.value, danmakuEnabled,
                    selectedDouyuRate, selectedDouyuCdn, selectedDouyinQuality, selectedBilibiliQn, onQualityChange = reload,
                )
            }()
        }
    }
}

/** True when the message contains one of the blocked words, case aside. */
internal fun isDanmakuBlocked(message: DanmakuMessage, keywords: List<String>): Boolean =
    keywords.any { it.isNotBlank() && message.content.contains(it.trim(), ignoreCase = true) }

/**
 * Asks the repository for the room's address again with the current quality choice, clearing the
 * old address, video and error first; a failure leaves its message in error.
 */
internal fun reloadUrl(
    streamer: Streamer?,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    url: MutableState<String?>,
    videoAspectRatio: MutableState<Float?>,
    videoReady: MutableState<Boolean>,
    appState: AppState,
    selectedDouyuRate: MutableState<String?>,
    selectedDouyuCdn: MutableState<String?>,
    selectedDouyinQuality: MutableState<String?>,
    selectedBilibiliQn: MutableState<Int?>,
) {
    // A missing or offline room returns at once and leaves every state untouched.
    if (streamer == null || !streamer.isLive()) return
    scope.launch {
        // The old address, error, aspect and ready flag are cleared before the fetch, so nothing
        // of the previous stream stays shown and the aspect counts as unknown until set again.
        loading.value = true
        error.value = null
        url.value = null
        videoAspectRatio.value = null
        videoReady.value = false
        runCatching {
            // The when is the block's value, so it must cover every Platform. A null pick sends no
            // choice for that setting, and Huya takes no quality at all.
            when (streamer.platform) {
                Platform.Douyu -> appState.repo.fetchDouyuPlayUrl(streamer.roomId, selectedDouyuRate.value, selectedDouyuCdn.value)
                Platform.Huya -> appState.repo.fetchHuyaPlayUrl(streamer.roomId)
                Platform.Douyin -> appState.repo.fetchDouyinPlayUrl(streamer.roomId, selectedDouyinQuality.value)
                Platform.Bilibili -> appState.repo.fetchBilibiliPlayUrl(streamer.roomId, selectedBilibiliQn.value)
            }
        }.onSuccess {
            url.value = it
        }.onFailure {
            AppLog.w("Player", "no address for ${streamer.key}", it)
            // A failure with no message falls back to a fixed text; url stays null.
            error.value = it.message ?: "获取播放地址失败"
        }
        // Loading ends after success and failure alike.
        loading.value = false
    }
}

/** The streamer above the player: back, avatar, name and title, and the follow toggle. */
@Composable
internal fun PlayerHeader(
    streamer: Streamer?,
    onBack: () -> Unit,
    isFollowed: Boolean,
    onToggleFollow: (Streamer) -> Unit,
    modifier: Modifier = Modifier,
    controlsEnabled: Boolean = true,
) {
    // Without a streamer only the back button shows; controlsEnabled turns off back and follow
    // together.
    Row(modifier = modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack, enabled = controlsEnabled) { HubTopBarBackOrHomeIcon() }
        if (streamer != null) {
            StreamerAvatar(streamer.name, 36.dp)
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                Text(streamer.name, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    streamer.title,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The click passes this streamer; isFollowed only picks the label.
            FilledTonalButton(onClick = { onToggleFollow(streamer) }, enabled = controlsEnabled) {
                Text(if (isFollowed) "已关注" else "关注")
            }
        }
    }
}

@Composable
internal fun OfflineMessage(isFullscreen: Boolean) {
    // White in fullscreen, the theme's onSurface colour otherwise.
    Text(
        "主播暂未开播",
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
        style = MaterialTheme.typography.titleMedium,
        color = if (isFullscreen) Color.White else MaterialTheme.colorScheme.onSurface,
    )
}

@Composable
internal fun CenteredLoadingIndicator() {
    // Fills its parent and centres the spinner.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

/** The buttons on the player's edge: fullscreen (where the video allows it), settings and reload. */
@Composable
internal fun PlayerSideControlsOverlay(
    fullscreen: Boolean,
    canToggleFullscreen: Boolean,
    onToggleFullscreen: () -> Unit,
    onShowSettings: () -> Unit,
    onReload: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The fullscreen button shows only when canToggleFullscreen; settings and reload are always
    // there. All three sit on a circle of 35% black behind a white icon.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        val buttonModifier = Modifier.clip(CircleShape).background(Color.Black.copy(alpha = 0.35f))
        if (canToggleFullscreen) {
            IconButton(onClick = onToggleFullscreen, modifier = buttonModifier) {
                Icon(
                    if (fullscreen) Icons.Filled.FullscreenExit else Icons.Filled.Fullscreen,
                    contentDescription = if (fullscreen) "退出全屏" else "全屏",
                    tint = Color.White,
                )
            }
        }
        IconButton(onClick = onShowSettings, modifier = buttonModifier) {
            Icon(Icons.Filled.Settings, contentDescription = "播放设置", tint = Color.White)
        }
        IconButton(onClick = onReload, modifier = buttonModifier) {
            Icon(Icons.Filled.Refresh, contentDescription = "刷新", tint = Color.White)
        }
    }
}

/**
 * The settings drawer: danmaku on/off, its sizes, opacity and area, the blocked words, and the
 * room's quality (and Douyu's line). A new quality reloads the room.
 */
@Composable
private fun PlayerSettings(
    appState: AppState,
    streamer: Streamer?,
    playOptions: PlayOptions,
    danmakuEnabled: MutableState<Boolean>,
    selectedDouyuRate: MutableState<String?>,
    selectedDouyuCdn: MutableState<String?>,
    selectedDouyinQuality: MutableState<String?>,
    selectedBilibiliQn: MutableState<Int?>,
    onQualityChange: () -> Unit,
) {
    // Sliders write straight into AppState, so the overlays get the new values on the next
    // recomposition; only quality picks trigger a reload.
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("显示弹幕", modifier = Modifier.weight(1f))
            Switch(checked = danmakuEnabled.value, onCheckedChange = { danmakuEnabled.value = it })
        }
        // Ranges are 0.85 to 1.3 for the portrait font, 0.85 to 2.0 for the landscape font, 0.35
        // to 1.0 for opacity and 0.25 to 1.0 for the area.
        SettingSlider("弹幕字号", appState.danmakuFontScale, 0.85f..1.3f) { appState.danmakuFontScale = it }
        SettingSlider("横屏弹幕字号", appState.landscapeDanmakuFontScale, 0.85f..2.0f) { appState.landscapeDanmakuFontScale = it }
        SettingSlider("弹幕不透明度", appState.danmakuOpacity, 0.35f..1.0f) { appState.danmakuOpacity = it }
        SettingSlider("弹幕区域", appState.danmakuAreaFraction, 0.25f..1.0f) { appState.danmakuAreaFraction = it }

        Text("屏蔽词", style = MaterialTheme.typography.titleSmall)
        // The draft word is remembered only while the sheet is composed, so reopening the sheet
        // starts with an empty field.
        val word = remember { mutableStateOf("") }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = word.value,
                onValueChange = { word.value = it },
                modifier = Modifier.weight(1f),
                singleLine = true,
                label = { Text("添加屏蔽词") },
            )
            // Input is trimmed, and an empty or already present word is skipped; the field is
            // cleared either way, so typing spam with spaces around it adds spam once.
            TextButton(onClick = {
                val added = word.value.trim()
                if (added.isNotEmpty() && added !in appState.danmuBlockKeywords) {
                    // Assigning a new list changes the key of the filter effect in PlayerScreen,
                    // which then removes matching messages already shown.
                    appState.danmuBlockKeywords = appState.danmuBlockKeywords + added
                }
                word.value = ""
            }) { Text("添加") }
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Tapping a chip removes that word; minus takes out its first occurrence.
            items(appState.danmuBlockKeywords) { keyword ->
                AssistChip(
                    onClick = { appState.danmuBlockKeywords = appState.danmuBlockKeywords - keyword },
                    label = { Text(keyword) },
                    trailingIcon = { Icon(Icons.Filled.Close, contentDescription = "删除屏蔽词 $keyword") },
                )
            }
        }

        // Douyu gets quality and line rows, Douyin and Bilibili a quality row, and Huya or no
        // streamer none. Each pick stores the value and then reloads.
        when (streamer?.platform) {
            Platform.Douyu -> {
                QualityRow("画质", playOptions.qualities, selectedDouyuRate.value) {
                    selectedDouyuRate.value = it
                    onQualityChange()
                }
                QualityRow("线路", playOptions.cdns, selectedDouyuCdn.value) {
                    selectedDouyuCdn.value = it
                    onQualityChange()
                }
            }
            Platform.Douyin -> QualityRow("画质", playOptions.qualities, selectedDouyinQuality.value) {
                selectedDouyinQuality.value = it
                onQualityChange()
            }
            // Bilibili stores an Int, so the pill value is parsed back; a non-numeric value
            // becomes null, which sends no choice.
            Platform.Bilibili -> QualityRow("画质", playOptions.qualities, selectedBilibiliQn.value?.toString()) {
                selectedBilibiliQn.value = it.toIntOrNull()
                onQualityChange()
            }
            Platform.Huya, null -> Unit
        }
    }
}

@Composable
private fun SettingSlider(label: String, value: Float, range: ClosedFloatingPointRange<Float>, onChange: (Float) -> Unit) {
    // Shows the value with two decimals in the default locale, such as 0.85 or 1.30; the label
    // also names the slider for accessibility.
    Text("$label ${"%.2f".format(value)}", style = MaterialTheme.typography.bodyMedium)
    Slider(
        value = value,
        onValueChange = onChange,
        valueRange = range,
        modifier = Modifier.semantics { contentDescription = label },
    )
}

/** The options as pills; with no choice made yet, the first (the repository's default) is marked. */
@Composable
private fun QualityRow(title: String, options: List<PlayQuality>, selected: String?, onSelect: (String) -> Unit) {
    // With no options nothing is drawn, not even the title.
    if (options.isEmpty()) return
    Text(title, style = MaterialTheme.typography.titleSmall)
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The marked pill is the pick or, with none made yet, the first option. With options a and
        // b and no pick, a is marked and tapping it does nothing, while tapping b calls onSelect
        // with b; tapping the marked pill never reloads.
        items(options) { option ->
            CategoryPill(
                label = option.label,
                selected = option.value == (selected ?: options.first().value),
                onClick = { if (option.value != (selected ?: options.first().value)) onSelect(option.value) },
            )
        }
    }
}
