/*
 * Posts one identifier, with surrounding whitespace trimmed, to the forgot-password endpoint,
 * leaving out the authenticated flag that the account calls pass.
 */
package id.dorlevex.app.ui.auth

import id.dorlevex.app.data.api.ApiResult
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun AuthViewModel.forgotPasswordRequest(identifier: String): ApiResult<JsonObject> = api.post(
    "/auth/password/forgot",
    buildJsonObject { put("identifier", identifier.trim()) },
)
