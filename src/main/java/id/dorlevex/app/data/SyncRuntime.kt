package id.dorlevex.app.data

/** Process-wide holder of the current [SyncRunner], if any. */
object SyncRuntime {
    /**
     * Volatile so a runner set on one thread is seen on others. Null means no runner.
     */
    @Volatile
    var runner: SyncRunner? = null
}
