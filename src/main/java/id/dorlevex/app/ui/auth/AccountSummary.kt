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

/** One signed-in device from the account's session list; only other devices can be revoked. */
data class SessionItem(
    val id: String,
    val device: String,
    val current: Boolean,
    val createdAt: String,
)

/** The guardian consent state; [status] is the request's own status ("pending", "approved", ...). */
data class GuardianStatus(
    val accountStatus: String?,
    val status: String?,
    val requestedAt: String?,
)
