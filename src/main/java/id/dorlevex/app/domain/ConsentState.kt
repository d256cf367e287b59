/*
 * Serializable, immutable record of consent: whether it is granted, when it was decided, earlier
 * decisions, and a pending server revocation flag.
 */
package id.dorlevex.app.domain

import kotlinx.serialization.Serializable

@Serializable
data class ConsentState(
    val version: String = "2026-10-11",
    val granted: Boolean = false,
    val decidedAt: String? = null,
    val history: List<ConsentDecision> = emptyList(),
    val pendingServerRevocation: Boolean = false,
    val decisionId: String? = null,
    val tannerSyncGranted: Boolean = false,
)
