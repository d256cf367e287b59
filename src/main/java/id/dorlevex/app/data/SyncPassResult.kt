package id.dorlevex.app.data

/** Outcome of one sync pass. */
data class SyncPassResult(
    val uploaded: Boolean,
    val pending: Int,
    val needsAnotherPass: Boolean,
    val blocked: Boolean,
)
