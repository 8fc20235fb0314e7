/*
 * Renders one discovered LAN sync peer as a card row, with its name and address on the left and an
 * import button on the right. The button passes the peer's base URL and token to
 * syncScreenStartImport, along with the caller-owned busy, error and result states. The button
 * stays disabled while the busy flag is true.
 */
package dtv.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import dtv.mobile.state.AppState
import dtv.mobile.sync.LanSyncDiscoveredPeer

import kotlinx.coroutines.CoroutineScope

/**
 * The three MutableState holders belong to the caller. When several cards share them, one running
 * import disables every card's button.
 */
@Composable
internal fun ColumnScope.PeerCardContent(
    scope: CoroutineScope,
    appState: AppState,
    peer: LanSyncDiscoveredPeer,
    importBusy: MutableState<Boolean>,
    importError: MutableState<String>,
    importResult: MutableState<String>,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // Weight 1f gives the text column all width left over after the spacer and button, so long
        // names stay within that column instead of pushing the button out.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = peer.name,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = "${peer.host}:${peer.port}",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.width(10.dp))
        // The import targets peer.baseUrl, not the host and port shown above. Reading
        // importBusy.value here makes the button recompose as soon as the import flips that flag.
        FilledTonalButton(
            onClick = {
                syncScreenStartImport(
                    scope = scope,
                    importBusy = importBusy,
                    importError = importError,
                    importResult = importResult,
                    appState = appState,
                    baseUrl = peer.baseUrl,
                    // Peers without a token fall back to the default one
                    token = peer.token ?: "dtv",
                )
            },
            enabled = !importBusy.value,
        ) { Text("一键导入") }
    }
}
