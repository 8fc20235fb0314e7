/*
 * Callback that makes a partition current, writing it both to the screen's selected-partition
 * state and to the app state.
 */
package dtv.mobile.ui.screens

import androidx.compose.runtime.MutableState
import dtv.mobile.state.AppState
import dtv.mobile.state.SubscribedPartition

internal class SelectPartitionAction(
    val partition: SubscribedPartition,
    val appState: AppState,
    val selectedPartition: MutableState<SubscribedPartition?>,
) : Function0<Unit> {

    override fun invoke() {
        selectedPartition.value = partition
        appState.currentPartition = partition
    }
}
