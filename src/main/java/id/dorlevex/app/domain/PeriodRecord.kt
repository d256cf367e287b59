/*
 * Stores one period as ISO date strings with soft deletion through deletedAt; helpers parse them
 * back into LocalDate.
 */
package id.dorlevex.app.domain

import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class PeriodRecord(
    val id: String = UUID.randomUUID().toString(),
    val start: String,
    val end: String? = null,
    val createdAt: String = Instant.now().toString(),
    val updatedAt: String = Instant.now().toString(),
    val localVersion: Long = 1,
    val deletedAt: String? = null,
) {
    fun startDate(): LocalDate = LocalDate.parse(start)
    /**
     * A null end yields null; malformed text makes parse throw.
     */
    fun endDate(): LocalDate? = end?.let(LocalDate::parse)
}
