/*
 * Draws live chat messages (danmaku) three ways: as a scrolling list under the video, as a
 * bottom-aligned stack of the latest eight over it, and as lines flying right to left in lanes.
 * All three size their text from one base size times a caller's scale and take colours from each
 * message. The flying view keeps its own list of FlyingDanmaku. One effect watches the incoming
 * list and adds only messages that arrive after it starts, while a per-frame loop stamps start
 * times, advances the clock and drops flights that have run out. Drawing reads that clock to place
 * each line.
 */
package dtv.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material.icons.filled.SubtitlesOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dtv.mobile.repo.DanmakuMessage

/**
 * Base text size for every view here; each view multiplies it by its fontScale through scaled.
 */
private val DanmakuTextSize = 14.sp
/**
 * How long one message takes to cross; a flight is removed once this much frame time has passed
 * since its start.
 */
private const val DANMAKU_FLIGHT_MS = 8_000L

/** The message's own colour ("#RRGGBB"), or white. */
private fun DanmakuMessage.textColor(): Color =
    color?.removePrefix("#")?.toLongOrNull(16)?.let { Color(0xFF000000 or it) } ?: Color.White

/**
 * Multiplies the raw number and rebuilds it in sp, so 14.sp scaled by 1.3 gives 18.2.sp.
 */
private fun TextUnit.scaled(scale: Float): TextUnit = (value * scale).sp

/** The danmaku as a list under a horizontal video, newest at the bottom. */
@Composable
internal fun HubDanmakuPanel(
    messages: List<DanmakuMessage>,
    isPortraitLayout: Boolean,
    fontScale: Float,
    modifier: Modifier = Modifier,
) {
    val listState = rememberLazyListState()
    // Keyed on the size and the last message so that an append restarts the effect even when the
    // caller caps the list and the size stays the same; each restart jumps to the newest item.
    LaunchedEffect(messages.size, messages.lastOrNull()) {
        // Guarded because lastIndex of an empty list is -1.
        if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex)
    }
    LazyColumn(
        state = listState,
        modifier = modifier.padding(horizontal = if (isPortraitLayout) 14.dp else 24.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        itemsIndexed(messages) { _, message ->
            Text(
                buildAnnotatedString {
                    withStyle(SpanStyle(color = MaterialTheme.colorScheme.primary)) {
                        // The level prefix appears only above zero: level 5 for user a gives Lv5
                        // a：, while level 0 gives a： alone; the colon is full-width.
                        append(if (message.userLevel > 0) "Lv${message.userLevel} ${message.user}：" else "${message.user}：")
                    }
                    append(message.content)
                },
                fontSize = DanmakuTextSize.scaled(fontScale),
            )
        }
    }
}

/**
 * The latest danmaku over the video (a vertical one), bottom-aligned in the lower areaFraction of
 * the space. showToggle adds a button that hides and shows them.
 */
@Composable
internal fun DanmakuOverlay(
    messages: List<DanmakuMessage>,
    enabled: Boolean,
    areaFraction: Float,
    showToggle: Boolean,
    fontScale: Float,
    opacityFraction: Float,
    modifier: Modifier = Modifier,
) {
    // Local hide switch, reachable only through the toggle. It is remembered without a key, so it
    // survives new messages, and the stack shows only while both it and enabled are true.
    var visible by remember { mutableStateOf(true) }
    Box(modifier = modifier) {
        if (enabled && visible) {
            // Covers 80% of the width and areaFraction of the height from the bottom-left;
            // Alignment.Bottom pushes a short stack down to the bottom edge.
            Column(
                modifier = Modifier.fillMaxWidth(0.8f).fillMaxHeight(areaFraction).align(Alignment.BottomStart).alpha(opacityFraction),
                verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.Bottom),
            ) {
                // Only the last eight are drawn, oldest on top, each cut to one line.
                messages.takeLast(8).forEach { message ->
                    Text(
                        "${message.user}：${message.content}",
                        color = message.textColor(),
                        fontSize = DanmakuTextSize.scaled(fontScale),
                        maxLines = 1,
                    )
                }
            }
        }
        if (showToggle) {
            // The button stays drawn while the messages are hidden, so they can be shown again;
            // its icon follows visible.
            IconButton(onClick = { visible = !visible }, modifier = Modifier.align(Alignment.TopEnd)) {
                Icon(if (visible) Icons.Filled.Subtitles else Icons.Filled.SubtitlesOff, contentDescription = "弹幕开关", tint = Color.White)
            }
        }
    }
}

// startedAt stays -1 until the first frame after the message arrives.
private class FlyingDanmaku(val message: DanmakuMessage, var startedAt: Long, val lane: Int)

/**
 * Danmaku flying across a landscape fullscreen video from right to left, taking the lanes of the
 * top areaFraction of the space in turn. The flights start over for a new room. Sending is not
 * offered, whatever showInput says.
 */
@Composable
internal fun ScrollingDanmakuOverlay(
    roomId: String?,
    messages: List<DanmakuMessage>,
    showInput: Boolean,
    areaFraction: Float,
    fontScale: Float,
    opacityFraction: Float,
    modifier: Modifier = Modifier,
) {
    /**
     * Keyed on roomId, so a new room gets an empty list and the old flights vanish at once.
     */
    val flying = remember(roomId) { mutableStateListOf<FlyingDanmaku>() }
    /**
     * Frame time in milliseconds, set by the loop below; writing it each frame recomposes the
     * texts so their offsets advance.
     */
    var now by remember { mutableLongStateOf(0L) }
    /**
     * Lets the long-running collector below read the newest list without restarting on each
     * message.
     */
    val latestMessages by rememberUpdatedState(messages)
    BoxWithConstraints(modifier = modifier.alpha(opacityFraction)) {
        val density = LocalDensity.current
        val widthPx = constraints.maxWidth
        // Lane height is the text size plus 8dp, in pixels. Lanes are how many of those fit into
        // areaFraction of the height, at least one: with 1080 px, 0.5 and a 66 px line, 540 / 66
        // gives 8 lanes.
        val lineHeight = with(density) { (DanmakuTextSize.scaled(fontScale).toDp() + 8.dp).roundToPx() }
        val lanes = ((constraints.maxHeight * areaFraction) / lineHeight).toInt().coerceAtLeast(1)
        // Restarts when the room or the lane count changes. lastSeen starts at the current last
        // message, so messages already in the list never fly; only later arrivals do.
        LaunchedEffect(roomId, lanes) {
            var lastSeen: DanmakuMessage? = latestMessages.lastOrNull()
            snapshotFlow { latestMessages }.collect { list ->
                val start = list.indexOfLast { it === lastSeen } + 1
                // New flights start at -1 so the frame loop gives them their start time; the
                // modulo keeps the lane between 0 and lanes - 1.
                list.drop(start).forEachIndexed { index, message ->
                    flying.add(FlyingDanmaku(message, -1L, (flying.size + index) % lanes))
                }
                lastSeen = list.lastOrNull()
            }
        }
        LaunchedEffect(roomId) {
            while (true) {
                withFrameMillis { frame ->
                    now = frame
                    // Items added since the last frame get this frame as their start, so 0 ms has
                    // elapsed for them and the removal below keeps them.
                    flying.forEach { if (it.startedAt < 0) it.startedAt = frame }
                    // A flight is removed once more than 8000 ms have passed since its start.
                    flying.removeAll { frame - it.startedAt > DANMAKU_FLIGHT_MS }
                }
            }
        }
        // Progress is the elapsed share of the flight, 0 before the first frame and clamped to
        // 0..1: 4000 ms in gives 0.5.
        flying.forEach { item ->
            val progress = if (item.startedAt < 0) 0f else ((now - item.startedAt).toFloat() / DANMAKU_FLIGHT_MS).coerceIn(0f, 1f)
            // The left edge moves from widthPx to minus half the width. With 1000 px it sits at
            // 1000 at the start, 250 at progress 0.5 and -500 at the end; the lane sets y.
            Text(
                item.message.content,
                color = item.message.textColor(),
                fontSize = DanmakuTextSize.scaled(fontScale),
                maxLines = 1,
                modifier = Modifier.offset { IntOffset((widthPx - progress * widthPx * 1.5f).toInt(), item.lane * lineHeight) },
            )
        }
    }
}
