/*
 * Represents a network call's outcome as one of three cases: a typed body, a described failure, or
 * offline.
 */
package id.dorlevex.app.data.api

import kotlinx.serialization.json.JsonObject

/**
 * Typed result from an network call.
 */
sealed interface ApiResult<out T> {
    data class Success<T>(val body: T) : ApiResult<T>
    data class Failure(
        val code: String,
        val message: String,
        val status: Int,
        val retryAfter: Int? = null,
        val body: JsonObject? = null,
    ) : ApiResult<Nothing>
    /**
     * A single shared instance that fits any ApiResult type through Nothing.
     */
    data object Offline : ApiResult<Nothing>
}
