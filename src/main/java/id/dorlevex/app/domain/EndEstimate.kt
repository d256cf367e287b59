package id.dorlevex.app.domain

import java.time.LocalDate

/** Estimated end date range, with the basis it rests on and the number of samples used. */
data class EndEstimate(
    val from: LocalDate,
    val to: LocalDate,
    val basis: String,
    val sampleCount: Int,
)
