package dtv.mobile.state

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import dtv.mobile.repo.DtvRepository
import dtv.mobile.repo.fake.FakeDtvRepository

@Composable
fun rememberAppState(
    repository: DtvRepository = FakeDtvRepository(),
    store: SubscriptionStore = InMemorySubscriptionStore,
): AppState {
    // Rebuilt only when repository or store changes; otherwise recompositions keep this AppState.
    return remember(repository, store) { AppState(repository, store) }
}
