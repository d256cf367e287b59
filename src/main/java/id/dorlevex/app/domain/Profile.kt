/*
 * Holds a user's profile as a serializable value, with a fresh random UUID id unless one is given.
 */
package id.dorlevex.app.domain

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a Profile can be built, or decoded by kotlinx.serialization, with
 * any fields missing.
 */
@Serializable
data class Profile(
    val id: String = UUID.randomUUID().toString(),
    val nickname: String? = null,
    val ageBand: String? = null,
    val experience: Experience = Experience.UNSET,
    val timezone: String = "Asia/Jakarta",
    val cycleLength: Int? = null,
    val periodLength: Int? = null,
)
