package id.dorlevex.app.data

/** Runs a single sync pass and reports its [SyncPassResult]. */
interface SyncRunner {
    /**
     * Performs one pass. The result says whether another pass is needed.
     */
    suspend fun runPass(): SyncPassResult
}
