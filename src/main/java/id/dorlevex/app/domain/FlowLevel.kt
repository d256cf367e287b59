/*
 * Defines serializable flow values, declared NONE through HEAVY and then UNSURE, so their ordinals
 * follow that order.
 */
package id.dorlevex.app.domain

import kotlinx.serialization.Serializable

@Serializable
enum class FlowLevel { NONE, SPOTTING, LIGHT, MEDIUM, HEAVY, UNSURE }
