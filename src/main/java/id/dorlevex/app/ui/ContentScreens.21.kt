package id.dorlevex.app.ui

// Rethrows any throwable without the caller having to declare it.
private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException {
    // T is erased, so this cast never fails and nothing returns.
    throw thrown as T
}
