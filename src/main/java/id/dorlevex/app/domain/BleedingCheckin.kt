/*
 * Holds one flow entry for a date within a period, serializable with kotlinx.serialization.
 */
package id.dorlevex.app.domain

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Each new instance, or decoded one missing these fields, gets a fresh random id and the current
 * timestamp.
 */
@Serializable
data class BleedingCheckin(
    val id: String = UUID.randomUUID().toString(),
    val periodId: String,
    val date: String,
    val flow: FlowLevel,
    val soakedHourly: TriAnswer? = null,
    val dizzy: TriAnswer? = null,
    val pain: Int? = null,
    val note: String = "",
    val updatedAt: String = Instant.now().toString(),
    val localVersion: Long = 1,
    val deletedAt: String? = null,
)
