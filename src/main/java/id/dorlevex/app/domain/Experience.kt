/*
 * Defines a serializable answer where UNSET is kept separate from an explicit YES or NO.
 */
package id.dorlevex.app.domain

import kotlinx.serialization.Serializable

@Serializable
enum class Experience { UNSET, YES, NO }
