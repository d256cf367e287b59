/*
 * Serializable consent choice; none of its three fields has a default.
 */
package id.dorlevex.app.domain

import kotlinx.serialization.Serializable

@Serializable
data class ConsentDecision(
    val version: String,
    val granted: Boolean,
    val decidedAt: String,
)
