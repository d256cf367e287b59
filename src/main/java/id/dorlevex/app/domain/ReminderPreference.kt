/*
 * Serializable reminder setting for one type, defaulting to disabled at 19:00 Asia/Jakarta with no
 * day offset.
 */
package id.dorlevex.app.domain

import kotlinx.serialization.Serializable

@Serializable
data class ReminderPreference(
    val type: String,
    val enabled: Boolean = false,
    val localTime: String = "19:00",
    val timezone: String = "Asia/Jakarta",
    val offsetDays: Int? = null,
)
