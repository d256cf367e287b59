/*
 * Holds a request's display strings, with complete defaulting to false.
 */
package id.dorlevex.app.ui

data class RequestStatusPresentation(
    val number: String,
    val label: String,
    val receivedAt: String,
    val cloudDetail: String,
    val complete: Boolean = false
)
