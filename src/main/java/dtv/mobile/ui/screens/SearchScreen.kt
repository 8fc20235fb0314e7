/*
 * Searches one platform for rooms and shows the hits as a two-column grid of cards. Each card can
 * open the player or toggle following. The text field's IME search action and the button call the
 * same search lambda. That lambda clears the old results, sets a status line and starts a
 * coroutine that writes the results and the final message. keyword, results and message are
 * remembered state, so they survive recomposition and reset once the screen leaves composition.
 */
package dtv.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import dtv.mobile.model.Streamer
import dtv.mobile.state.AppState
import dtv.mobile.ui.components.StreamerCard
import kotlinx.coroutines.launch

/** Searches the selected platform's rooms by streamer name or room id. */
@Composable
fun SearchScreen(appState: AppState, modifier: Modifier = Modifier) {
    // Searches launched here are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    var keyword by remember { mutableStateOf("") }
    var results by remember { mutableStateOf(emptyList<Streamer>()) }
    // A null message hides the status line; any other value is shown above the grid.
    var message by remember { mutableStateOf<String?>(null) }
    // The lambda below captures this value, so a search uses the same platform that the field's
    // label names.
    val platform = appState.selectedPlatform
    // Old results are cleared before any check, so even a blank query empties the grid.
    val search: () -> Unit = {
        val word = keyword.trim()
        results = emptyList()
        if (word.isEmpty()) {
            // Input that trims to nothing, such as "   ", only shows a prompt and sends no
            // request.
            message = "请输入主播名或房间号"
        } else {
            // This progress text stays until the coroutine replaces it with the outcome.
            message = "搜索中…"
            scope.launch {
                // Each search runs in its own coroutine and a new search does not cancel an
                // earlier one, so whichever finishes last writes the grid.
                val found = runCatching { appState.repo.searchStreamers(platform, word) }
                // On failure getOrDefault gives an empty list, so the grid stays empty.
                results = found.getOrDefault(emptyList())
                // A thrown error shows its message, or a fixed fallback if it has none. Success
                // with no rooms shows a not-found text. Success with rooms gives null, which hides
                // the line; for example, two hits leave message null and show two cards.
                message = found.exceptionOrNull()?.let { it.message ?: "搜索失败" }
                    ?: if (results.isEmpty()) "没有找到相关主播" else null
            }
        }
    }
    Column(modifier = modifier.fillMaxSize().padding(horizontal = 14.dp, vertical = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = keyword,
                onValueChange = { keyword = it },
                modifier = Modifier.weight(1f),
                singleLine = true,
                label = { Text("在${platform.title}搜索主播名或房间号") },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { search() }),
            )
            // Passing the same lambda makes a tap behave exactly like the keyboard's search key.
            Button(onClick = search) { Text("搜索") }
        }
        Spacer(Modifier.height(10.dp))
        message?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Keys must be unique within results, because a lazy grid throws on duplicate keys.
            items(results, key = { it.key }) { streamer ->
                StreamerCard(
                    streamer = streamer,
                    onClick = { appState.openPlayer(streamer) },
                    isFollowed = appState.isFollowed(streamer),
                    onToggleFollow = { appState.toggleFollow(streamer) },
                )
            }
        }
    }
}
