/*
 * Three-way answer, serialized by constant name.
 */
package id.dorlevex.app.domain

import kotlinx.serialization.Serializable

@Serializable
enum class TriAnswer {
    YES,
    NO,
    UNSURE,
}
