/*
 * Posts a challenge id and code to confirm an email change, as an authenticated request.
 */
package id.dorlevex.app.ui.auth

import id.dorlevex.app.data.api.ApiResult
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun AuthViewModel.changeEmailVerifyRequest(
    id: String,
    code: String,
): ApiResult<JsonObject> = api.post(
    "/account/email/verify",
    buildJsonObject {
        // The caller's id is sent under the key challengeId.
        put("challengeId", id)
        put("code", code)
    },
    authenticated = true,
)
