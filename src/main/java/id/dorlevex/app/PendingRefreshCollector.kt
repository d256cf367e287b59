package id.dorlevex.app

import id.dorlevex.app.domain.VaultState
import kotlinx.coroutines.flow.FlowCollector

// Refreshes pending items on every emitted vault state.
internal class PendingRefreshCollector(
    private val model: MainViewModel,
) : FlowCollector<VaultState> {
    /**
     * The emitted state is ignored; every emission triggers a refresh.
     */
    override suspend fun emit(value: VaultState) {
        model.refreshPending()
    }
}
