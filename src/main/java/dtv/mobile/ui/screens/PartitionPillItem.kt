/*
 * Draws one subscribed partition from a list as a pill, marking it selected when its id matches
 * the shared selection and attaching a remembered click action.
 */
package dtv.mobile.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import dtv.mobile.state.AppState
import dtv.mobile.state.SubscribedPartition
import dtv.mobile.ui.components.CategoryPill

@Composable
fun LazyItemScope.PartitionPillItem(
    index: Int,
    items: List<SubscribedPartition>,
    selectedPartitionState: MutableState<SubscribedPartition?>,
    appState: AppState,
) {
    val partition = items[index]
    val selectedPartition by selectedPartitionState
    // Matches by id, not instance, so a different object with the same id still shows as selected.
    val selected = partition.id == selectedPartition?.id
    // Keyed on the state holder rather than its value, so changing the selection does not rebuild
    // the action.
    val onClick = remember(partition, appState, selectedPartitionState) {
        SelectPartitionAction(
            partition = partition,
            appState = appState,
            selectedPartition = selectedPartitionState,
        )
    }
    CategoryPill(
        label = partition.name,
        selected = selected,
        onClick = onClick,
    )
}
