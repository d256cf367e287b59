/*
 * Serializable cloud sync state; every field has a default, so a fresh instance means sync off, no
 * owner and revision zero.
 */
package id.dorlevex.app.domain

import kotlinx.serialization.Serializable

@Serializable
data class CloudState(
    val enabled: Boolean = false,
    val ownerId: String? = null,
    val remoteRevision: Long = 0,
    val syncedAt: String? = null,
    val status: SyncStatus = SyncStatus.OFF,
    val restoreSuppressed: Boolean = false,
    val consentPushedDecisionId: String? = null,
    val email: String? = null,
)
