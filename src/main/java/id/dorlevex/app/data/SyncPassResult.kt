package id.dorlevex.app.data

/** Outcome of one sync pass. */
data class SyncPassResult(
    val attached: Boolean,
    val pending: Int,
    val moreWork: Boolean,
    val blocked: Boolean,
)
