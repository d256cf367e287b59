package id.dorlevex.app.domain

/** One locally captured, not-yet-confirmed write. */
data class SyncMutation(
    val id: String,
    val ownerId: String,
    val sequence: Long,
    val createdAt: String,
    val attempts: Int = 0,
    val state: MutationState = MutationState.Pending,
    val lastError: String? = null,
)
