/*
 * Posts a profile token, username and display name to the Google completion endpoint, without the
 * authenticated flag.
 */
package id.dorlevex.app.ui.auth

import id.dorlevex.app.data.api.ApiResult
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun AuthViewModel.completeGoogleProfileRequest(
    token: String,
    username: String,
    displayName: String,
): ApiResult<JsonObject> = api.post(
    "/auth/google/complete",
    buildJsonObject {
        // The token is sent unchanged; only the two name fields are trimmed.
        put("profileToken", token)
        put("username", username.trim())
        put("displayName", displayName.trim())
    },
)
