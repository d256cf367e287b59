package id.dorlevex.app.ui.auth

/**
 * hasPassword and hasGoogle are separate flags, so both can be true.
 */
data class AccountSummary(
    val username: String?,
    val email: String?,
    val emailVerified: Boolean,
    val displayName: String?,
    val hasPassword: Boolean,
    val hasGoogle: Boolean,
    val sessions: List<SessionItem>,
)
