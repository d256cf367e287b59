/*
 * Holds one serializable Tanner-stage entry for a local date; when not supplied, the id and the
 * ISO-8601 timestamps are generated.
 */
package id.dorlevex.app.domain

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Each default is evaluated per construction, so recordedAt and updatedAt come from separate clock
 * reads and may differ slightly.
 */
@Serializable
data class TannerRecord(
    val id: String = UUID.randomUUID().toString(),
    val recordedAt: String = Instant.now().toString(),
    val localDate: String,
    val breastStage: Int? = null,
    val pubicHairStage: Int? = null,
    val breastAnswer: String? = null,
    val pubicHairAnswer: String? = null,
    val updatedAt: String = Instant.now().toString(),
    val localVersion: Long = 1,
    val deletedAt: String? = null,
)
