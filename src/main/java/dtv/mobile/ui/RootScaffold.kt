package dtv.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.ViewAgenda
import androidx.compose.material.icons.outlined.ViewAgenda
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dtv.mobile.model.Platform
import dtv.mobile.ui.components.CategoryPill

/**
 * The app's top bar: back, the title, then search, sync, the simple-mode toggle, day/night and
 * Bilibili login. Each button shows only where its flag allows it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RootScaffold(
    title: String,
    onBack: () -> Unit,
    onOpenSearch: () -> Unit,
    showBack: Boolean,
    onOpenSync: () -> Unit,
    showSearch: Boolean,
    showSync: Boolean,
    showSimpleMode: Boolean,
    onToggleSimpleMode: () -> Unit,
    onToggleDayNight: () -> Unit,
    isDark: Boolean,
    onBilibiliLogin: () -> Unit,
    bilibiliLoggedIn: Boolean,
    simpleModeEnabled: Boolean,
    modifier: Modifier = Modifier,
) {
    TopAppBar(
        title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        modifier = modifier,
        navigationIcon = {
            if (showBack) IconButton(onClick = onBack) { HubTopBarBackOrHomeIcon() }
        },
        actions = {
            if (showSearch) IconButton(onClick = onOpenSearch) { Icon(Icons.Filled.Search, contentDescription = "搜索") }
            if (showSync) IconButton(onClick = onOpenSync) { Icon(Icons.Filled.Sync, contentDescription = "局域网同步") }
            if (showSimpleMode) {
                SimpleModeToggleIcon(simpleModeEnabled = true, simpleModeForSelectedPlatform = simpleModeEnabled, onClick = onToggleSimpleMode)
            }
            IconButton(onClick = onToggleDayNight) { HubTopBarDarkModeIcon(isDark) }
            IconButton(onClick = onBilibiliLogin) { HubTopBarLoginIcon(bilibiliLoggedIn) }
        },
    )
}

@Composable
internal fun HubTopBarBackOrHomeIcon() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
}

/**
 * Simple mode of the selected platform: filled while on. simpleModeEnabled says whether the
 * toggle can be used at all.
 */
@Composable
internal fun SimpleModeToggleIcon(
    simpleModeEnabled: Boolean,
    simpleModeForSelectedPlatform: Boolean,
    onClick: () -> Unit,
) {
    IconButton(onClick = onClick, enabled = simpleModeEnabled) {
        Icon(
            imageVector = if (simpleModeForSelectedPlatform) Icons.Filled.ViewAgenda else Icons.Outlined.ViewAgenda,
            contentDescription = if (simpleModeForSelectedPlatform) "关闭简洁模式" else "开启简洁模式",
            tint = if (simpleModeForSelectedPlatform) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f)
            },
        )
    }
}

/** The four platforms as pills under the top bar; the one shown is selected. */
@Composable
internal fun PlatformChoiceRow(selected: Platform?, onSelect: (Platform) -> Unit, modifier: Modifier = Modifier) {
    LazyRow(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items(Platform.entries) { platform ->
            CategoryPill(label = platform.title, selected = platform == selected, onClick = { onSelect(platform) })
        }
    }
}
