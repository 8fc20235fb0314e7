/*
 * Draws the cards that list streamers: a grid card with a 16:9 cover, live label and follow
 * toggle, a compact row card for followed streamers, and a skeleton shaped like the grid card. The
 * three cards share CardShape, and the first two share StreamerAvatar and LiveMark. Nothing is
 * remembered here: follow state, dimming and every click arrive as parameters, so the caller
 * decides what each tap changes.
 */
package dtv.mobile.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dtv.mobile.model.Streamer

/**
 * Used both to clip each card and as its Surface shape, so the drawn corners and the touch ripple
 * match.
 */
private val CardShape = RoundedCornerShape(14.dp)

/** A room in a platform grid: a cover with the live mark and the follow toggle, then name and title. */
@Composable
fun StreamerCard(
    streamer: Streamer,
    onClick: () -> Unit,
    isFollowed: Boolean,
    onToggleFollow: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clipping before clickable keeps the ripple inside the rounded corners; the caller's modifier
    // comes first, so its size and padding apply outside the clickable area.
    Surface(
        modifier = modifier.fillMaxWidth().clip(CardShape).clickable(onClick = onClick),
        shape = CardShape,
        tonalElevation = 2.dp,
    ) {
        Column(Modifier.padding(8.dp)) {
            // The cover height follows from the width at 16:9, so a 160dp wide cover is 90dp tall;
            // no image is loaded into it.
            Box(
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(MaterialTheme.colorScheme.secondaryContainer),
            ) {
                // The padding comes after align, so the label is inset 6dp from the top-left
                // corner.
                LiveMark(streamer.isLive, Modifier.align(Alignment.TopStart).padding(6.dp))
                // This button handles its own tap, so toggling follow does not also fire the
                // card's onClick.
                IconButton(onClick = onToggleFollow, modifier = Modifier.align(Alignment.TopEnd)) {
                    // Icon, description and tint all switch on isFollowed; the description is what
                    // Ui.label reads, so tests can find the toggle by it.
                    Icon(
                        imageVector = if (isFollowed) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                        contentDescription = if (isFollowed) "取消关注" else "关注",
                        tint = if (isFollowed) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSecondaryContainer,
                    )
                }
            }
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                StreamerAvatar(streamer.name, 28.dp)
                Spacer(Modifier.width(6.dp))
                Column {
                    // One line each with an ellipsis, so long names or titles never make one card
                    // taller than its neighbours.
                    Text(streamer.name, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(
                        streamer.title,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/**
 * A followed streamer on Home: avatar, name and live status. In home mode an offline streamer is
 * dimmed. A long press calls onLongClick. The caller's modifier goes inside the click handling,
 * so a drag gesture in it still gets the moves after a long press.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun HomeStreamerCard(
    streamer: Streamer,
    modifier: Modifier = Modifier,
    isHomeMode: Boolean = false,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // Order matters: clip before combinedClickable keeps the ripple rounded, and alpha comes last
    // so it dims everything, to 0.55 only when isHomeMode and isOffline() both hold.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(CardShape)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .then(modifier)
            .alpha(if (isHomeMode && streamer.isOffline()) 0.55f else 1f),
        shape = CardShape,
        tonalElevation = 2.dp,
    ) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            StreamerAvatar(streamer.name, 36.dp)
            Spacer(Modifier.width(8.dp))
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(streamer.name, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                LiveMark(streamer.isLive)
            }
        }
    }
}

/** Grey stand-in for a card while its page loads. */
@Composable
fun StreamerCardSkeleton(modifier: Modifier = Modifier) {
    // Same padding and 16:9 cover as StreamerCard, so the placeholder's cover area matches the
    // card that replaces it.
    Surface(modifier = modifier.fillMaxWidth(), shape = CardShape, tonalElevation = 1.dp) {
        Column(Modifier.padding(8.dp)) {
            // Derived from onSurface at low alpha, so the shade follows the light or dark theme.
            val shade = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)
            Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(10.dp)).background(shade))
            Spacer(Modifier.height(8.dp))
            // Two rounded bars at 70% and 45% width stand in for the name and title lines.
            Box(Modifier.fillMaxWidth(0.7f).height(12.dp).clip(CircleShape).background(shade))
            Spacer(Modifier.height(6.dp))
            Box(Modifier.fillMaxWidth(0.45f).height(10.dp).clip(CircleShape).background(shade))
        }
    }
}

/** A round avatar with the name's first character, as no image is loaded. */
@Composable
internal fun StreamerAvatar(name: String, size: Dp) {
    Box(
        modifier = Modifier.size(size).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer),
        contentAlignment = Alignment.Center,
    ) {
        // An empty name gives an empty string here, so the circle shows no letter rather than
        // failing.
        Text(name.take(1), color = MaterialTheme.colorScheme.onPrimaryContainer, fontWeight = FontWeight.Bold)
    }
}

/**
 * A pill-shaped label whose text and background both depend on isLive.
 */
@Composable
private fun LiveMark(isLive: Boolean, modifier: Modifier = Modifier) {
    // Background comes after clip so the colour fills the pill, and padding after background so
    // the colour reaches around the text.
    Text(
        text = if (isLive) "直播中" else "未开播",
        modifier = modifier
            .clip(CircleShape)
            .background(if (isLive) Color(0xFFE53935) else Color(0xFF6B7280))
            .padding(horizontal = 6.dp, vertical = 1.dp),
        color = Color.White,
        style = MaterialTheme.typography.labelSmall,
    )
}
