package id.dorlevex.app.domain

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * One symptom entry per date: an optional pain score 0-10, tags and a note.
 */
@Serializable
data class SymptomRecord(
    val id: String = UUID.randomUUID().toString(),
    val date: String,
    val score: Int? = null,
    val tags: List<String> = emptyList(),
    val note: String = "",
    val updatedAt: String = Instant.now().toString(),
    val localVersion: Long = 1,
    val deletedAt: String? = null,
)
