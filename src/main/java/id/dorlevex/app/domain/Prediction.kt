package id.dorlevex.app.domain

import java.time.LocalDate

/** A predicted cycle start with simple uncertainty bounds. */
data class Prediction(
    val next: LocalDate,
    val from: LocalDate,
    val to: LocalDate,
    val basis: String,
    val sampleCount: Int,
    val meanDays: Int,
)
